/*
 * Moves files and directories by reusing the maps that Copy collects (file_map, dir_map,
 * complete_dir_map). It tries File.renameTo first and falls back to copying and then deleting the
 * source. init treats a single source directory specially by mapping it whole into
 * complete_dir_map. performFileOperations works in three phases. First it renames whole
 * directories, scanning their contents through a new FileSet when a rename fails. Next it moves
 * files, where the last destination of each source is a real move and any earlier ones are copies.
 * Last, when include_empty_dirs is set, it creates destination directories and deletes source
 * directories that hold no files. A rename is attempted only when no filter sets are configured
 * and content filtering is off or the destination is a directory.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.DirectoryScanner;
import belvidor.realtime.sdk.installfw.typedefs.FileSet;
import belvidor.realtime.sdk.installfw.typedefs.FilterSet;
import belvidor.realtime.sdk.installfw.typedefs.FilterSetCollection;

/**
 * Implementation of the Move command-set that moves files and directories
 * to a specified location.
 *
 */
public class Move extends Copy {
    public Move() {
        // Overwriting is on by default, unlike the setting inherited from Copy.
        setOverwrite(true);
    }

    public void init() throws InstallException {
        // Copy's validation applies unless the source is an existing directory, which is handled
        // below as a single unit.
        if(filename == null || !getFile().isDirectory()) {
            super.init();
        }
        else {
            // Exactly one destination form is accepted: setting both or neither is an error.
            if((to_filename != null && to_dirname != null) || (to_filename == null && to_dirname == null)) {
                throw new InstallException(this, "Only one of the \"to_file\" or \"to_dir\" may be set.", Project.Severity.ERROR);
            }

            // The destination is named after the source. For example, filename "lib" with to_dir
            // "/opt/x" maps to "/opt/x/lib". Both are resolved as Copy resolves them.
            if(to_filename == null) {
                to_file = new File(resolveFile(replaceProperties(to_dirname)), getFile().getName());
                complete_dir_map.put(getFile(), to_file);
            }

            // With to_file, the destination is exactly that path and its parent becomes to_dir.
            // For example, to_file "/opt/newlib" moves "lib" to /opt/newlib with to_dir /opt.
            if(to_dirname == null) {
                to_file = resolveFile(replaceProperties(to_filename));
                to_dir = to_file.getParentFile();
                complete_dir_map.put(getFile(), to_file);
            }
            
            file = null;
        }
    }

    /**
     * Builds a FilterSetCollection from every configured filter set. It passes this.overwrite, not
     * the parameter, and no monitor to FileHelper.
     */
    protected void copyFile(IProgressMonitor monitor, File source_file, File destination_file, boolean filtering, boolean overwrite) {
        try {
            log("Copying: \""+source_file.getPath()+"\" -> \""+destination_file.getPath()+"\"", Project.Severity.VERBOSE);
            FilterSetCollection filter_collection = new FilterSetCollection(getProject());
            Iterator<FilterSet> filterset_iter = this.filtersets.iterator();

            while(filterset_iter.hasNext()) {
                filter_collection.addFilterSet(filterset_iter.next());
            }

            FileHelper.getInstance().copyFile(null, source_file, destination_file, filter_collection, this.overwrite, preserve_last_modified);
        }
        catch(IOException e) {
            throw new InstallException(this, "Error occurred while copying file \""+source_file.getPath()+"\" to \""+to_dir.getPath()+"\".", Project.Severity.ERROR, e);
        }
    }

    /**
     * Tries a rename first, then falls back to copying and deleting the source. A failed delete
     * throws, so a copy that leaves its source behind is reported rather than passed over.
     */
    protected void moveFile(IProgressMonitor monitor, File source_file, File destination_file, boolean filtering, boolean overwrite) {
        boolean moved = false;

        // Each file counts as one unit of the sub-monitor the caller passes in.
        monitor.startTask("Moving \""+source_file.getPath()+"\"", 1);

        try {
            log("Renaming: \""+source_file.getPath()+"\" -> \""+destination_file.getPath()+"\"", Project.Severity.VERBOSE);
            moved = renameFile(source_file, destination_file, filtering, overwrite);
        }
        catch(IOException e) {
            throw new InstallException(this, "Error occurred while renaming file from \""+source_file.getPath()+"\" to \""+to_dir.getPath()+"\".", Project.Severity.ERROR, e);
        }

        // The rename reports false when filter sets are configured or renameTo itself fails, for
        // example across file systems.
        if(!moved) {
            copyFile(monitor, source_file, destination_file, filtering, overwrite);

            if(!source_file.delete()) {
                throw new InstallException(this, "Unable to delete file \""+source_file.getPath()+"\"", Project.Severity.ERROR);
            }
        }

        monitor.done();
    }

    protected void performFileOperations(IProgressMonitor monitor) {
        String progress = getProgress();

        if(progress == null) {
            progress = "Moving file(s) ...";
        }

        monitor.setTaskName(progress);

        // One unit per mapped file plus one per whole directory. For example, 3 files and 1
        // directory give a 4-unit task.
        monitor.startTask("", file_map.size()+complete_dir_map.size());

        // Handle any directory renaming first.
        if(complete_dir_map.size() > 0) {
            Iterator<File> dir_iter = complete_dir_map.keySet().iterator();

            while(dir_iter.hasNext()) {
                File source_dir = dir_iter.next();
                File destination_dir = complete_dir_map.get(source_dir);
                boolean renamed = false;

                try {
                    log("Renaming directory: \""+source_dir.getPath()+"\" -> \""+destination_dir.getPath()+"\".", Project.Severity.VERBOSE);
                    renamed = renameFile(source_dir, destination_dir, filtering, overwrite);
                }
                catch(IOException e) {
                    throw new InstallException(this, "Error occurred while renaming directory \""+source_dir.getPath()+"\" to \""+destination_dir.getPath()+"\".", Project.Severity.ERROR, e);
                }

                // The directory could not be renamed as a whole, so its contents are scanned and
                // handed to Copy's scan. The file phase reads file_map only after this loop, so
                // anything scan records there is handled below.
                if(!renamed) {
                    // Create file-set and just use the directory scanner to scan over everything.
                    FileSet fileset = new FileSet();
                    fileset.setProject(getProject());
                    fileset.setLocation(getLocation());
                    fileset.setDir(source_dir.getPath());
                    // Registers the new file set with this action.
                    addFileSet(fileset);

                    DirectoryScanner scanner = fileset.getDirectoryScanner();
                    String[] source_dirs = scanner.getIncludedDirs();
                    String[] source_files = scanner.getIncludedFiles();
                    scan(source_dir, destination_dir, source_dirs, source_files);
                }
            }
        }

        int count = file_map.size();

        if(count > 0) {
            log("Moving "+count+" file(s) to \""+to_dir.getPath()+"\".");

            Iterator<String> source_file_iter = file_map.keySet().iterator();

            while(source_file_iter.hasNext()) {
                String source_filename = source_file_iter.next();
                File source_file = new File(source_filename);
                boolean self_move = false;

                // Sources that have vanished since the mapping was built are skipped without a
                // message.
                if(source_file.exists()) {
                    String[] destination_files = file_map.get(source_filename);

                    for(int i=0; i<destination_files.length; i++) {
                        String destination_filename = destination_files[i];

                        if(source_filename.equals(destination_filename)) {
                            log("Skipping self-move of \""+source_filename+"\".", Project.Severity.VERBOSE);
                        }
                        else {
                            File destination_file = new File(destination_filename);
                            SubProgressMonitor sub_monitor = new SubProgressMonitor(monitor, 1);

                            // Only the last destination is a true move, because the source must
                            // still exist for the earlier copies. For example, destinations [A, B,
                            // C] give copy to A, copy to B, move to C. With [A, source] it copies
                            // to A and skips the self-move.
                            if(i+1 == destination_files.length && !self_move) {
                                moveFile(sub_monitor, source_file, destination_file, filtering, overwrite);
                            }
                            else {
                                copyFile(sub_monitor, source_file, destination_file, filtering, overwrite);
                            }

                            sub_monitor.done();
                        }
                    }
                }
            }
        }

        // Only in this mode are mapped directories created and emptied source directories removed.
        if(include_empty_dirs) {
            Iterator<String> dir_iter = dir_map.keySet().iterator();

            while(dir_iter.hasNext()) {
                String source_dirname = dir_iter.next();
                String[] destination_dirs = dir_map.get(source_dirname);
                boolean self_move = false;

                for(int i = 0; i < destination_dirs.length; i++) {
                    String destination_dirname = destination_dirs[i];

                    if(source_dirname.equals(destination_dirname)) {
                        log("Skipping self-move of \"" + source_dirname + "\".", Project.Severity.VERBOSE);
                        self_move = true;
                    }
                    else {
                        File destination_dir = new File(destination_dirname);

                        // A failed mkdirs is logged as an error but does not stop the move.
                        if(!destination_dir.exists()) {
                            if(!destination_dir.mkdirs()) {
                                log("Unable to create directory \""+destination_dir.getAbsolutePath()+"\".", Project.Severity.ERROR);
                            }
                        }
                    }
                }

                File source_dir = new File(source_dirname);

                // The source directory is removed only if none of its destinations is itself and
                // it holds nothing but nested directories.
                if(!self_move && canDelete(source_dir)) {
                    deleteDir(source_dir);
                }
            }
        }
    }

    /**
     * Recursive check that a directory contains no regular files at any depth. An unreadable or
     * non-directory path (null listing) gives false, and an empty directory gives true. For
     * example, a/b/ with no files gives true, while a/b/x.txt gives false.
     */
    protected boolean canDelete(File directory) {
        String[] list = directory.list();

        if(list == null) {
            return false;
        }

        for(int i = 0; i < list.length; i++) {
            File file = new File(directory, list[i]);

            if(!file.isDirectory()) {
                return false;
            }

            if(!canDelete(file)) {
                return false;
            }
        }

        return true;
    }

    protected void deleteDir(File directory) {
        deleteDir(directory, false);
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. A null listing returns without deleting anything.
     */
    protected void deleteDir(File directory, boolean delete_files) {
        String[] list = directory.list();

        if(list == null) {
            return;
        }

        for(int i = 0; i < list.length; i++) {
            File file = new File(directory, list[i]);

            if(file.isDirectory()) {
                deleteDir(file);
            }
            else {
                if(delete_files) {
                    if(!file.delete()) {
                        throw new InstallException(this, "Unable to delete file \""+file.getPath()+"\"", Project.Severity.WARNING);
                    }
                }
                else {
                    // With delete_files false, any regular file makes the whole deletion an error.
                    throw new InstallException(this, "Unable to delete directory \""+directory.getPath()+"\" as it contains file \""+file.getPath()+"\".", Project.Severity.ERROR);
                }
            }
        }

        log("Deleting directory \""+directory.getPath()+"\"", Project.Severity.VERBOSE);

        if(!directory.delete()) {
            throw new InstallException(this, "Unable to delete directory \""+directory.getPath()+"\".", Project.Severity.ERROR);
        }
    }

    /**
     * Checks the filtering field, not the parameter. Returns false without touching the disk when
     * filtering would require a content copy, so callers fall back to copying.
     */
    protected boolean renameFile(File source_file, File destination_file, boolean filtering, boolean overwrite) throws IOException {
        boolean renamed = false;

        if(getFilterSets().size() == 0 && (!this.filtering || destination_file.isDirectory())) {
            File parent = destination_file.getParentFile();

            // Creates missing parent directories so renameTo has a place to land.
            if(parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // An existing regular file at the destination is removed first, since renameTo may
            // refuse to replace one on some platforms.
            if(destination_file.isFile()) {
                if(!destination_file.delete()) {
                    throw new InstallException("Unable to remove existing file \""+destination_file.getPath()+"\".", Project.Severity.ERROR);
                }
            }

            // renameTo signals failure by returning false rather than throwing.
            renamed = source_file.renameTo(destination_file);
        }

        return renamed;
    }
}
