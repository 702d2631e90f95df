/*
 * Builds and runs a java command line for an install step. getCmdArray puts the pieces in this
 * order: the executable, then the added options, then an optional -classpath pair, then the
 * command array from the Execute parent. The executable is JAVA_HOME's bin/java when java_home
 * resolves to a directory, and plain "java" otherwise. The class path comes from the first source
 * that is set, in this order: the launcher's own java.class.path, the entries read from a
 * class-path file, then the semicolon-separated classpath attribute. execute launches the array
 * and drains stderr and stdout on two StreamGobbler threads while it waits. init rejects the
 * action unless an image (class or jar) has been set.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.env.Shell;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.Argument;
import belvidor.realtime.sdk.util.ClassPathFile;

/**
 * Implementation of the Execute command-set that executes Java class.
 *
 */
public class Java extends Execute {
    /**
     * Stored raw; getJavaHome replaces properties only when the value is read.
     */
    private String java_home = null;
    private String classpath_file = null;
    private String classpath = null;
    /**
     * When true, this overrides both classpath_file and classpath in getCmdArray.
     */
    private boolean use_launcher_classpath = false;

    /**
     * Option values go in order straight after the executable, ahead of -classpath and the class
     * or jar.
     */
    private List<Argument> options = new ArrayList<Argument>();

    public void addOption(Argument option) {
        this.options.add(option);
    }

    public void execute(IProgressMonitor monitor) {
        getProject().log(this, "Executing Java process \""+getImage()+"\"...", Project.Severity.INFO);

        // The array is built once, so the logged command is exactly the one passed to exec.
        String[] cmd_array = getCmdArray();
        Process process = null;
        try {
            getProject().log(this, "Command: "+getCmdString(cmd_array), Project.Severity.INFO);
            process = Runtime.getRuntime().exec(cmd_array);
        }
        catch(IOException e) {
            throw new InstallException(this, "Unable to execute the Java process \""+getImage()+"\".", Project.Severity.ERROR, e);
        }

        // Both pipes are read concurrently, because a child whose output pipe fills and is never
        // read can block, and waitFor would then never return.
        StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream());
        StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());

        errorGobbler.start();
        outputGobbler.start();

        int result = -1;

        try {
            result = process.waitFor();
        }
        catch(InterruptedException e) {
            // On interrupt the method returns without reading the buffers or checking the exit
            // code, so nothing from the process is logged.
            getProject().log("Interrupted while waiting for process \""+getImage()+"\" to finish executing.", Project.Severity.WARNING);
            return;
        }

        // Busy-waits for each gobbler after the process exits, so the buffers hold all the output
        // before they are read.
        while(!errorGobbler.isComplete()) {;}
        while(!outputGobbler.isComplete()) {;}

        String std_err = errorGobbler.getBuffer();
        String std_out = outputGobbler.getBuffer();

        // Standard output is logged whenever it is non-empty, whatever the exit code.
        if(std_out.length() > 0) {
            getProject().log("["+getImage()+"] Standard Output: "+std_out, Project.Severity.WARNING);
        }

        // A non-zero exit is only logged and never thrown, and standard error is reported only in
        // this case.
        if(result != 0) {
            getProject().log("Non-zero exit-code for process \""+getImage()+"\".", Project.Severity.WARNING);

            if(std_err.length() > 0) {
                getProject().log("["+getImage()+"] Standard Error: "+std_err, Project.Severity.WARNING);
            }
        }
    }

    public String getClassPath() {
        if(classpath != null) {
            // Entries are split on ';' on every platform and rejoined with File.pathSeparatorChar.
            // For example, "a.jar;b.jar" gives two entries, each passed through replaceProperties
            // and normalizeFile, joined by ':' on Unix or ';' on Windows.
            String[] list = classpath.split(";");
            StringBuffer sb = new StringBuffer();

            for(int i=0; i<list.length; i++) {
                File file = normalizeFile(replaceProperties(list[i]));
                sb.append(file.getPath());

                if(i < list.length-1) {
                    sb.append(File.pathSeparatorChar);
                }
            }
            return sb.toString();
        }

        return null;
    }

    public String getClassPathFile() {
        return normalizeFile(replaceProperties(classpath_file)).getPath();
    }

    public boolean shouldUseLauncherClassPath() {
        return use_launcher_classpath;
    }

    public String getJavaHome() {
        return replaceProperties(java_home);
    }

    public String[] getCmdArray() {
        ArrayList<String> params = new ArrayList<String>();

        for(int i=0; i<options.size(); i++) {
            params.add(options.get(i).getValue());
        }
        
        // This local shadows the classpath field, which getClassPath still reads.
        String classpath = null;
        if(shouldUseLauncherClassPath()) {
            classpath = System.getProperty("java.class.path");

            getProject().log(this, "Using class path used to launch installation", Project.Severity.INFO);
        }
        else if(this.classpath_file != null) {
            classpath = parseClassPathFile();

            getProject().log(this, "Using class path from file located at \""+getClassPathFile()+"\"", Project.Severity.INFO);
        }
        else if(getClassPath() != null) {
            classpath = getClassPath();

            getProject().log(this, "Using specified class path", Project.Severity.INFO);
        }

        // When none of the three sources yields a value, no -classpath is passed and java applies
        // its own default.
        if(classpath != null) {
            params.add("-classpath");
            params.add(classpath);
        }

        String[] java_cmd = super.getCmdArray();
        // One slot for the executable, plus the options and class-path pair, plus the parent's
        // array. For example, 2 options, a class path (2 slots) and a parent array of 3 give 1+4+3
        // = 8 slots.
        String[] cmd_array = new String[1+params.size()+java_cmd.length];
        cmd_array[0] = "java";

        String java_home_path = getJavaHome();
        // Plain "java" is kept when java_home is unset or does not resolve to a directory.
        if(java_home_path != null) {
            File java_home = normalizeFile(java_home_path);

            if(java_home.isDirectory()) {
                cmd_array[0] = Shell.joinPaths(new String[] {java_home.getPath(), "bin", "java"});
            }
        }

        int i=1;

        for(int j=0; j<params.size(); j++) {
            cmd_array[i++] = params.get(j);
        }

        for(int j=0; j<java_cmd.length; j++) {
            cmd_array[i++] = java_cmd[j];
        }

        return cmd_array;
    }

    public void init() {
        if(getImage() == null) {
            throw new AttributeNotSetException(this, "class or jar");
        }
    }

    public void setClass(String class_name) {
        setImage(class_name);
    }

    public void setClassPath(String classpath) {
        this.classpath = classpath;
    }

    public void setClassPathFile(String classpath_file) {
        this.classpath_file = classpath_file;
    }

    public void setJavaHome(String java_home) {
        this.java_home = java_home;
    }

    public void setUseLauncherClassPath(boolean use_launcher_classpath) {
        this.use_launcher_classpath = use_launcher_classpath;
    }

    /**
     * Used only for the log line; exec receives the array itself.
     */
    private String getCmdString(String[] cmd_array) {
        StringBuffer sb = new StringBuffer();

        for(int i=0; i<cmd_array.length; i++) {
            sb.append(cmd_array[i]+" ");
        }

        return sb.toString().trim();
    }

    private String parseClassPathFile() {
        if(getClassPathFile() == null) {
            return null;
        }
        
        File[] list = null;
        try {
        	// ClassPathFile supplies the entries, and an IOException while reading is rethrown as
        	// an InstallException.
        	list = new ClassPathFile(new File(getClassPathFile())).getClassPathEntries();
        }
        catch(IOException e) {
            throw new InstallException(this, "Unable to load classpath information from \""+getClassPathFile()+"\".", Project.Severity.ERROR, e);
        }

        StringBuffer sb = new StringBuffer();

        for(int i=0; i<list.length; i++) {
        	// Properties are replaced in each entry before the entries are joined with the
        	// platform path separator.
        	sb.append(replaceProperties(list[i].getPath()));

			if(i < list.length-1) {
                sb.append(File.pathSeparatorChar);
            }
        }

        return sb.toString();
    }
}
