/*
 * Runs an external program as an action. The command array is built from the image and the
 * argument values, with properties replaced when execute runs, and started with Runtime.exec,
 * which passes each element as one argument and uses no shell. A stream handler is attached to the
 * child's three streams and started before the wait, then stopped once the exit code is known.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.Argument;

/**
 * Element &lt;execute&gt;: runs the program named by the image with the nested &lt;arg&gt; values.
 * Its output goes to the console and its input is closed; a non-zero exit code is an error.
 */
public class Execute extends AAction {
    private String image = null;
    private List<Argument> args = new ArrayList<Argument>();

    public String getImage() {
        return replaceProperties(image);
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void addArg(Argument arg) {
        args.add(arg);
    }

    /**
     * @return The image followed by the argument values.
     */
    public String[] getCmdArray() {
        // For example, image "setup.sh" with args "-q" and "x" gives {"setup.sh", "-q", "x"}.
        String[] cmd_array = new String[1+args.size()];
        cmd_array[0] = getImage();

        for(int i=0; i<args.size(); i++) {
            cmd_array[i+1] = args.get(i).getValue();
        }

        return cmd_array;
    }

    public void init() {
        if(image == null) {
            throw new AttributeNotSetException(this, "image");
        }
    }

    public void execute(IProgressMonitor monitor) {
        String[] cmd_array = getCmdArray();
        // The joined text is only for the log; arguments that contain spaces are not quoted in it.
        log("Executing \""+String.join(" ", cmd_array)+"\"", Project.Severity.INFO);

        int result;
        try {
            Process process = Runtime.getRuntime().exec(cmd_array);
            IProcessStreamHandler handler = new ProcessStreamHandler();

            // Process.getOutputStream is the child's standard input, which is what setInputStream
            // takes; the next two are the child's output and error.
            handler.setInputStream(process.getOutputStream());
            handler.setOutputStream(process.getInputStream());
            handler.setErrorStream(process.getErrorStream());
            // Started before waitFor so the child's output is read while it runs.
            handler.start();
            result = process.waitFor();
            handler.stop();
        }
        catch(IOException e) {
            throw new InstallException(this, "Unable to execute the process \""+getImage()+"\".", Project.Severity.ERROR, e);
        }
        catch(InterruptedException e) {
            throw new InstallException(this, "Interrupted while waiting for process \""+getImage()+"\" to finish executing.", Project.Severity.ERROR, e);
        }

        // Any non-zero code, negative ones included, fails the action, and the code appears in the
        // message.
        if(result != 0) {
            throw new InstallException(this, "Process \""+getImage()+"\" ended with the exit code "+result+".", Project.Severity.ERROR);
        }
    }
}
