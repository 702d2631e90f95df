package belvidor.realtime.sdk.installfw.typedefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvidor.realtime.sdk.installfw.typedefs.scanners.IFileScanner;
import belvidor.realtime.sdk.installfw.typedefs.scanners.ISelectorScanner;
import belvidor.realtime.sdk.installfw.typedefs.selectors.IFileSelector;

/**
 * Walks the whole tree under a base directory, in sorted order, and keeps each file and directory
 * that matches an include pattern, no exclude pattern and every selector. Results are paths
 * relative to the base; the base itself is listed as "" among the directories when it is kept.
 * <p>
 * Patterns: "*" matches within one name, "?" one character, "**" any number of directory levels
 * (including none); "/" and "\" both separate names, and a trailing separator means "**".
 */
public class DirectoryScanner implements IFileScanner, ISelectorScanner
{
	/**
	 * Always excluded: CVS directories and editor backup files.
	 */
	private static final String[] DEFAULT_EXCLUDES = { "**/CVS", "**/CVS/**", "**/*~", "**/#*#", "**/.#*" };

	private File base_dir = null;
	private String[] includes = null;
	private String[] excludes = null;
	private IFileSelector[] selectors = null;
	private boolean case_sensitive = true;
	private List<String> included_files = new ArrayList<String>();
	private List<String> included_dirs = new ArrayList<String>();

	public void setBaseDir(File base_dir)
	{
		this.base_dir = base_dir;
	}

	public void setIncludes(String[] includes)
	{
		this.includes = includes;
	}

	public void setExcludes(String[] excludes)
	{
		this.excludes = excludes;
	}

	public void setCaseSensitive(boolean case_sensitive)
	{
		this.case_sensitive = case_sensitive;
	}

	public void setSelectors(IFileSelector[] selectors)
	{
		this.selectors = selectors;
	}

	/**
	 * Scans the base directory; the results replace those of an earlier scan.
	 */
	public void scan()
	{
		included_files.clear();
		included_dirs.clear();

		if (isIncluded("", base_dir))
		{
			included_dirs.add("");
		}

		walk(base_dir, "");
	}

	public String[] getIncludedFiles()
	{
		return included_files.toArray(new String[included_files.size()]);
	}

	public String[] getIncludedDirs()
	{
		return included_dirs.toArray(new String[included_dirs.size()]);
	}

	/**
	 * Matches a path against a pattern (see the class description).
	 */
	public static boolean match(String pattern, String path, boolean case_sensitive)
	{
		if (!case_sensitive)
		{
			pattern = pattern.toLowerCase();
			path = path.toLowerCase();
		}

		if (pattern.endsWith("/") || pattern.endsWith("\\"))
		{
			pattern += "**";
		}

		return matchNames(split(pattern), 0, split(path), 0);
	}

	private void walk(File dir, String prefix)
	{
		String[] names = dir.list();

		if (names == null)
		{
			return;
		}

		Arrays.sort(names);

		for (String name : names)
		{
			File file = new File(dir, name);
			String path = prefix + name;

			if (isIncluded(path, file))
			{
				(file.isDirectory() ? included_dirs : included_files).add(path);
			}

			if (file.isDirectory())
			{
				walk(file, path + File.separator);
			}
		}
	}

	private boolean isIncluded(String path, File file)
	{
		if (!matchesAny(includes == null || includes.length == 0 ? new String[] { "**" } : includes, path)
			|| matchesAny(DEFAULT_EXCLUDES, path) || (excludes != null && matchesAny(excludes, path)))
		{
			return false;
		}

		for (int i = 0; selectors != null && i < selectors.length; i++)
		{
			if (!selectors[i].isSelected(base_dir, path, file))
			{
				return false;
			}
		}

		return true;
	}

	private boolean matchesAny(String[] patterns, String path)
	{
		for (String pattern : patterns)
		{
			if (match(pattern, path, case_sensitive))
			{
				return true;
			}
		}

		return false;
	}

	private static String[] split(String path)
	{
		List<String> names = new ArrayList<String>();

		for (String name : path.split("[/\\\\]"))
		{
			if (name.length() > 0)
			{
				names.add(name);
			}
		}

		return names.toArray(new String[names.size()]);
	}

	private static boolean matchNames(String[] pattern, int p, String[] path, int s)
	{
		if (p == pattern.length)
		{
			return s == path.length;
		}

		if (pattern[p].equals("**"))
		{
			for (int k = s; k <= path.length; k++)
			{
				if (matchNames(pattern, p + 1, path, k))
				{
					return true;
				}
			}

			return false;
		}

		return s < path.length && matchName(pattern[p], 0, path[s], 0) && matchNames(pattern, p + 1, path, s + 1);
	}

	private static boolean matchName(String pattern, int p, String name, int s)
	{
		if (p == pattern.length())
		{
			return s == name.length();
		}

		char c = pattern.charAt(p);

		if (c == '*')
		{
			for (int k = s; k <= name.length(); k++)
			{
				if (matchName(pattern, p + 1, name, k))
				{
					return true;
				}
			}

			return false;
		}

		return s < name.length() && (c == '?' || c == name.charAt(s)) && matchName(pattern, p + 1, name, s + 1);
	}
}
