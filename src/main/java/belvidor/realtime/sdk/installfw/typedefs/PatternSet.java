package belvidor.realtime.sdk.installfw.typedefs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * A named set of include and exclude patterns. Patterns are taken literally; pattern files are
 * read, one pattern per non-blank line, each time the patterns are asked for.
 */
public class PatternSet extends ADataType
{
	private List<NameEntry> includes = new ArrayList<NameEntry>();
	private List<NameEntry> excludes = new ArrayList<NameEntry>();
	private List<NameEntry> includes_files = new ArrayList<NameEntry>();
	private List<NameEntry> excludes_files = new ArrayList<NameEntry>();

	/**
	 * One pattern, or the name of a file of patterns.
	 */
	public static class NameEntry extends AComponent
	{
		private String name = null;
		private File file = null;

		public void setName(String name)
		{
			this.name = name;
		}

		/**
		 * The pattern file this entry names, resolved against the file that defined it.
		 */
		private File getFile()
		{
			return file != null ? file : resolveFile(replaceProperties(name));
		}
	}

	public NameEntry createInclude()
	{
		return addEntry(includes, null);
	}

	public NameEntry createExclude()
	{
		return addEntry(excludes, null);
	}

	public NameEntry createIncludesFile()
	{
		return addEntry(includes_files, null);
	}

	public NameEntry createExcludesFile()
	{
		return addEntry(excludes_files, null);
	}

	/**
	 * @param includes Comma or whitespace separated patterns.
	 */
	public void setIncludes(String includes)
	{
		addPatterns(this.includes, includes);
	}

	/**
	 * @param excludes Comma or whitespace separated patterns.
	 */
	public void setExcludes(String excludes)
	{
		addPatterns(this.excludes, excludes);
	}

	public void setIncludesFile(File includes_file)
	{
		addEntry(includes_files, null).file = includes_file;
	}

	public void setExcludesFile(File excludes_file)
	{
		addEntry(excludes_files, null).file = excludes_file;
	}

	/**
	 * Adds the include and exclude patterns of the other set to this one.
	 */
	public void append(PatternSet other)
	{
		for (String pattern : other.getIncludePatterns())
		{
			addEntry(includes, pattern);
		}

		for (String pattern : other.getExcludePatterns())
		{
			addEntry(excludes, pattern);
		}
	}

	public boolean hasPatterns()
	{
		if (isReference())
		{
			return getReferenceObject().hasPatterns();
		}

		return !(includes.isEmpty() && excludes.isEmpty() && includes_files.isEmpty() && excludes_files.isEmpty());
	}

	/**
	 * @return The include patterns; an empty array when there are none.
	 */
	public String[] getIncludePatterns()
	{
		if (isReference())
		{
			return getReferenceObject().getIncludePatterns();
		}

		return getPatterns(includes, includes_files);
	}

	/**
	 * @return The exclude patterns; an empty array when there are none.
	 */
	public String[] getExcludePatterns()
	{
		if (isReference())
		{
			return getReferenceObject().getExcludePatterns();
		}

		return getPatterns(excludes, excludes_files);
	}

	public String toString()
	{
		return "patternSet{ includes: " + Arrays.toString(getIncludePatterns()) + " excludes: " + Arrays.toString(getExcludePatterns()) + " }";
	}

	private PatternSet getReferenceObject()
	{
		return (PatternSet)getCheckedReferenceObject(PatternSet.class, "patternset");
	}

	private NameEntry addEntry(List<NameEntry> list, String name)
	{
		NameEntry entry = new NameEntry();
		entry.setName(name);
		list.add(entry);
		return entry;
	}

	private void addPatterns(List<NameEntry> list, String patterns)
	{
		if (patterns == null)
		{
			return;
		}

		for (String pattern : patterns.split("[,\\s]+"))
		{
			if (pattern.length() > 0)
			{
				addEntry(list, pattern);
			}
		}
	}

	private String[] getPatterns(List<NameEntry> entries, List<NameEntry> files)
	{
		List<String> patterns = new ArrayList<String>();

		for (NameEntry entry : entries)
		{
			if (entry.name != null)
			{
				patterns.add(entry.name);
			}
		}

		for (NameEntry entry : files)
		{
			File file = entry.getFile();

			try
			{
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				{
					if (line.trim().length() > 0)
					{
						patterns.add(line.trim());
					}
				}
			}
			catch (IOException e)
			{
				throw new InstallException(this, "Unable to read the pattern file \"" + file.getPath() + "\".", Project.Severity.ERROR, e);
			}
		}

		return patterns.toArray(new String[patterns.size()]);
	}
}
