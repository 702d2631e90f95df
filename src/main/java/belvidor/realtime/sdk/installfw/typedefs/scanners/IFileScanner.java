package belvidor.realtime.sdk.installfw.typedefs.scanners;

import java.io.File;

/**
 * A scanner that lists the files under a base directory matching include and exclude patterns.
 */
public interface IFileScanner
{
	void setBaseDir(File base_dir);

	void setIncludes(String[] includes);

	void setExcludes(String[] excludes);

	void setCaseSensitive(boolean case_sensitive);
}
