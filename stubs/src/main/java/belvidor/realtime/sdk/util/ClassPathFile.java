/*
 * Stand-in for the class path file reader of the host software.
 */
package belvidor.realtime.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A text file (UTF-8) listing class path entries, one per line; blank lines and lines starting
 * with "#" are skipped.
 */
public class ClassPathFile
{
	private File file;

	public ClassPathFile(File file)
	{
		this.file = file;
	}

	/**
	 * @return The entries as given, unresolved.
	 * @throws IOException The file cannot be read.
	 */
	public File[] getClassPathEntries() throws IOException
	{
		List<File> entries = new ArrayList<File>();

		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			line = line.trim();

			if (line.length() > 0 && !line.startsWith("#"))
			{
				entries.add(new File(line));
			}
		}

		return entries.toArray(new File[entries.size()]);
	}
}
