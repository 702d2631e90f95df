package belvidor.realtime.sdk.installfw.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.FilterSetCollection;

/**
 * File name handling for the installer.
 */
public class FileHelper
{
	private static FileHelper instance = null;

	public static synchronized FileHelper getInstance()
	{
		if (instance == null)
		{
			instance = new FileHelper();
		}

		return instance;
	}

	/**
	 * Drops "." parts and doubled separators and folds "x/.."; a relative name stays relative.
	 */
	public File normalize(String filename)
	{
		if (filename == null)
		{
			return null;
		}

		String path = filename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		boolean absolute = path.startsWith(File.separator);
		java.util.LinkedList<String> parts = new java.util.LinkedList<String>();

		for (String part : path.split(java.util.regex.Pattern.quote(File.separator)))
		{
			if (part.length() == 0 || part.equals("."))
			{
				continue;
			}

			if (part.equals("..") && !parts.isEmpty() && !parts.getLast().equals(".."))
			{
				parts.removeLast();
			}
			else if (!(part.equals("..") && absolute))
			{
				parts.add(part);
			}
		}

		String result = String.join(File.separator, parts);

		if (absolute)
		{
			return new File(File.separator + result);
		}

		return new File(result.length() == 0 ? "." : result);
	}

	/**
	 * An absolute name is normalized as it is; a relative one is resolved against base, or the
	 * working directory when base is null.
	 */
	public File resolveFile(File base, String filename)
	{
		File file = new File(filename);

		if (file.isAbsolute())
		{
			return normalize(filename);
		}

		if (base == null)
		{
			base = new File(System.getProperty("user.dir"));
		}

		return normalize(new File(base.getAbsoluteFile(), filename).getPath());
	}

	public boolean doesFileExist(File file)
	{
		return file != null && file.isFile();
	}

	/**
	 * Copies a file, creating the destination's directories. Without overwrite, a destination that
	 * is not older than the source is left alone. With filters, the text is copied through them;
	 * otherwise the bytes are copied. The monitor may be null.
	 */
	public void copyFile(IProgressMonitor monitor, File source, File destination, FilterSetCollection filters,
		boolean overwrite, boolean preserve_last_modified) throws IOException
	{
		if (!overwrite && destination.exists() && destination.lastModified() >= source.lastModified())
		{
			return;
		}

		if (monitor != null)
		{
			monitor.startTask("Copying \"" + source.getPath() + "\"", 1);
		}

		File parent = destination.getAbsoluteFile().getParentFile();

		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			throw new IOException("Unable to create directory \"" + parent.getPath() + "\".");
		}

		if (filters != null && filters.hasFilters())
		{
			// UTF-8 text is read as such; any other file as Latin-1, a char a byte. Either way every
			// byte outside the tokens is written back as it was.
			byte[] bytes = Files.readAllBytes(source.toPath());
			Charset charset = StandardCharsets.ISO_8859_1;

			try
			{
				StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
				charset = StandardCharsets.UTF_8;
			}
			catch (CharacterCodingException e)
			{
			}

			Files.write(destination.toPath(), filters.replaceTokens(new String(bytes, charset)).getBytes(charset));
		}
		else
		{
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		if (preserve_last_modified)
		{
			destination.setLastModified(source.lastModified());
		}

		if (monitor != null)
		{
			monitor.done();
		}
	}
}
