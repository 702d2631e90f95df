package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;

/**
 * Decides whether a scanned file is kept.
 */
public interface IFileSelector {
    
    /**
     * @param base_directory - base directory of the scan.
     * @param filename - name of the file relative to the base directory.
     * @param file - the file itself.
     * @return True if the file is kept.
     */
    public boolean isSelected( File base_directory, String filename, File file );
    
}
