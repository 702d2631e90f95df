/*
 * Stand-in for the environment's shell helper: joins path elements and names the installation
 * directory (system property belvidor.dir, else environment variable BELVIDOR_DIR).
 */
package belvidor.realtime.sdk.env;

import java.io.File;

public class Shell
{
	/**
	 * Joins the elements with the file separator, never doubling it. Null and empty elements are
	 * skipped; the first element keeps its root, and the text is not expanded.
	 */
	public static String joinPaths(String[] paths)
	{
		StringBuilder result = new StringBuilder();

		for (String path : paths)
		{
			if (path == null || path.length() == 0)
			{
				continue;
			}

			if (result.length() > 0)
			{
				while (path.length() > 0 && isSeparator(path.charAt(0)))
				{
					path = path.substring(1);
				}

				if (!isSeparator(result.charAt(result.length() - 1)))
				{
					result.append(File.separatorChar);
				}
			}

			result.append(path);
		}

		return result.toString();
	}

	/**
	 * The installation directory, or null when neither the property nor the variable is set.
	 */
	public static String getBelvidorDirectory()
	{
		String directory = System.getProperty("belvidor.dir");

		if (directory == null)
		{
			directory = System.getenv("BELVIDOR_DIR");
		}

		return directory;
	}

	private static boolean isSeparator(char c)
	{
		return c == File.separatorChar || c == '/';
	}
}
