package belvidor.realtime.sdk.installfw.helpers;

import java.io.File;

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
}
