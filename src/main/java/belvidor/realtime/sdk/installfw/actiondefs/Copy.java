package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.DirectoryScanner;
import belvidor.realtime.sdk.installfw.typedefs.FileSet;
import belvidor.realtime.sdk.installfw.typedefs.FilterSet;
import belvidor.realtime.sdk.installfw.typedefs.FilterSetCollection;
import belvidor.realtime.sdk.installfw.typedefs.Mapper;
import belvidor.realtime.sdk.installfw.typedefs.mappers.IFileMapper;
import belvidor.realtime.sdk.installfw.typedefs.mappers.IdentityFileMapper;

/**
 * Element &lt;copy&gt;: copies a file, or the files of nested file sets, to a file or into a
 * directory. Existing destinations are replaced only when older than the source, unless
 * overwrite is on. With filtering on, the tokens of the nested filter sets are replaced.
 */
public class Copy extends AAction
{
	/**
	 * The attributes as given.
	 */
	protected String filename = null;
	protected String to_filename = null;
	protected String to_dirname = null;
	/**
	 * The resolved source and destinations, set by execute; to_dir is the parent of to_file when
	 * only tofile is given.
	 */
	protected File file = null;
	protected File to_file = null;
	protected File to_dir = null;
	/**
	 * Whole directories to move (used by Move).
	 */
	protected Map<File, File> complete_dir_map = new LinkedHashMap<File, File>();
	/**
	 * Source path to destination paths, filled on each execute.
	 */
	protected Map<String, String[]> file_map = new LinkedHashMap<String, String[]>();
	protected Map<String, String[]> dir_map = new LinkedHashMap<String, String[]>();
	protected List<FilterSet> filtersets = new ArrayList<FilterSet>();
	protected boolean overwrite = false;
	protected boolean filtering = false;
	protected boolean preserve_last_modified = false;
	protected boolean include_empty_dirs = true;

	private List<FileSet> filesets = new ArrayList<FileSet>();
	private Mapper mapper = null;

	public Copy()
	{
	}

	public void setFile(String filename)
	{
		this.filename = filename;
	}

	public void setToFile(String to_filename)
	{
		this.to_filename = to_filename;
		this.to_file = new File(to_filename);
	}

	public void setToDir(String to_dirname)
	{
		this.to_dirname = to_dirname;
		this.to_dir = new File(to_dirname);
	}

	public void setOverwrite(boolean overwrite)
	{
		this.overwrite = overwrite;
	}

	public void setFiltering(boolean filtering)
	{
		this.filtering = filtering;
	}

	public void setPreserveLastModified(boolean preserve_last_modified)
	{
		this.preserve_last_modified = preserve_last_modified;
	}

	public void setIncludeEmptyDirs(boolean include_empty_dirs)
	{
		this.include_empty_dirs = include_empty_dirs;
	}

	public void addFileSet(FileSet fileset)
	{
		filesets.add(fileset);
	}

	public void addFilterSet(FilterSet filterset)
	{
		filtersets.add(filterset);
	}

	public void addMapper(Mapper mapper)
	{
		if (this.mapper != null)
		{
			throw new InstallException(this, "Only one mapper may be set.", Project.Severity.ERROR);
		}

		this.mapper = mapper;
	}

	/**
	 * @return The source file, resolved, or null when none is set.
	 */
	public File getFile()
	{
		return filename == null ? null : resolveFile(replaceProperties(filename));
	}

	public List<FilterSet> getFilterSets()
	{
		return filtersets;
	}

	public void init()
	{
		if ((to_filename == null) == (to_dirname == null))
		{
			throw new InstallException(this, "Only one of the \"to_file\" or \"to_dir\" may be set.", Project.Severity.ERROR);
		}

		if (filename == null && filesets.isEmpty())
		{
			throw new InstallException(this, "The \"file\" attribute or a nested fileset is required.", Project.Severity.ERROR);
		}

		if (to_filename != null && (filename == null || !filesets.isEmpty()))
		{
			throw new InstallException(this, "The \"to_file\" attribute may only be used with a single file.", Project.Severity.ERROR);
		}
	}

	public void execute(IProgressMonitor monitor)
	{
		file_map.clear();
		dir_map.clear();

		// The paths are resolved when the action runs, so the properties set by earlier actions
		// count; a directory that Move recorded at init is moved whole instead.
		file = complete_dir_map.isEmpty() ? getFile() : null;

		if (to_filename != null)
		{
			to_file = resolveFile(replaceProperties(to_filename));
			to_dir = to_file.getParentFile();
		}
		else
		{
			to_dir = resolveFile(replaceProperties(to_dirname));
		}

		if (file != null)
		{
			if (to_filename != null)
			{
				addFile(file, new String[] { to_file.getPath() });
			}
			else
			{
				scan(file.getParentFile(), to_dir, new String[0], new String[] { file.getName() });
			}
		}

		for (FileSet fileset : filesets)
		{
			DirectoryScanner scanner = fileset.getDirectoryScanner();
			scan(fileset.getDir(), to_dir, scanner.getIncludedDirs(), scanner.getIncludedFiles());
		}

		performFileOperations(monitor);
	}

	/**
	 * Maps the names relative to from_dir to destinations in to_dir: files into file_map (when a
	 * copy is due), directories into dir_map.
	 */
	protected void scan(File from_dir, File to_dir, String[] dirs, String[] files)
	{
		IFileMapper file_mapper = mapper == null ? new IdentityFileMapper() : mapper.getImplementation();

		for (String name : files)
		{
			String[] names = file_mapper.map(name);

			if (names != null && names.length > 0)
			{
				addFile(new File(from_dir, name), toFiles(to_dir, names));
			}
		}

		for (String name : dirs)
		{
			String[] names = file_mapper.map(name);

			if (names != null && names.length > 0)
			{
				dir_map.put(new File(from_dir, name).getPath(), toFiles(to_dir, names));
			}
		}
	}

	protected void performFileOperations(IProgressMonitor monitor)
	{
		String progress = getProgress();
		int count = 0;

		for (String[] destinations : file_map.values())
		{
			count += destinations.length;
		}

		monitor.startTask(progress == null ? "Copying file(s) ..." : progress, count);

		if (count > 0)
		{
			log("Copying " + count + " file(s) to \"" + to_dir.getPath() + "\".");
		}

		for (Map.Entry<String, String[]> entry : file_map.entrySet())
		{
			for (String destination : entry.getValue())
			{
				SubProgressMonitor sub_monitor = new SubProgressMonitor(monitor, 1);
				copyFile(sub_monitor, new File(entry.getKey()), new File(destination), filtering, overwrite);
				sub_monitor.done();
			}
		}

		if (include_empty_dirs)
		{
			for (String[] destinations : dir_map.values())
			{
				for (String destination : destinations)
				{
					File dir = new File(destination);

					if (!dir.isDirectory() && !dir.mkdirs())
					{
						log("Unable to create directory \"" + dir.getPath() + "\".", Project.Severity.ERROR);
					}
				}
			}
		}
	}

	protected void copyFile(IProgressMonitor monitor, File source_file, File destination_file, boolean filtering, boolean overwrite)
	{
		FilterSetCollection filters = new FilterSetCollection(getProject());

		if (filtering)
		{
			for (FilterSet filterset : filtersets)
			{
				filters.addFilterSet(filterset);
			}
		}

		try
		{
			log("Copying: \"" + source_file.getPath() + "\" -> \"" + destination_file.getPath() + "\"", Project.Severity.VERBOSE);
			FileHelper.getInstance().copyFile(monitor, source_file, destination_file, filters, overwrite, preserve_last_modified);
		}
		catch (IOException e)
		{
			throw new InstallException(this, "Error occurred while copying file \"" + source_file.getPath() + "\" to \"" + destination_file.getPath() + "\".", Project.Severity.ERROR, e);
		}
	}

	private String[] toFiles(File dir, String[] names)
	{
		List<String> files = new ArrayList<String>();

		for (String name : names)
		{
			if (name != null)
			{
				files.add(new File(dir, name).getPath());
			}
		}

		return files.toArray(new String[files.size()]);
	}

	/**
	 * Keeps the destinations that are due: all with overwrite, else those missing or older than
	 * the source.
	 */
	private void addFile(File source, String[] destinations)
	{
		List<String> due = new ArrayList<String>();

		for (String destination : destinations)
		{
			File target = new File(destination);

			if (overwrite || !target.exists() || source.lastModified() > target.lastModified())
			{
				due.add(destination);
			}
		}

		if (!due.isEmpty())
		{
			file_map.put(source.getPath(), due.toArray(new String[due.size()]));
		}
	}
}
