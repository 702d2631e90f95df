/*
 * Groups install actions under one progress display. init creates a ProgressScreen, registered
 * with the project's WizardHelper in graphical mode, or a NullProgressMonitor otherwise, and then
 * initialises each child. execute shows the screen in graphical mode and runs each child through
 * Project.executeAction with a SubProgressMonitor sized by that child's getProgressSize. init must
 * run before execute, because execute wraps the monitor that init creates. configure cascades to
 * every child, and nesting one progress block inside another is rejected.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.actiondefs.screens.AScreen;
import belvidor.realtime.sdk.installfw.actiondefs.screens.ProgressScreen;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.WizardHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.NullProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;

/**
 * Container for progress-tracking related commands.
 *
 */
public class Progress extends AAction implements IActionContainer {
    // General...
    private String description = null;
    /**
     * Like the other text attributes, this is stored raw and has properties replaced when read.
     */
    private String message = null;
    private String title = null;
    private String project_name = null;
    private IProgressMonitor progress_screen = null;
    /**
     * Created in execute as a 100-unit slice of progress_screen and shared out among the children.
     */
    private IProgressMonitor monitor = null; // The progress monitor used by the actions within this progress block.

    private List<AAction> actions = new ArrayList<AAction>();

    private String process = null;

    public void addAction(AAction action) {
        // Nested blocks are refused at the moment they are added, before any configuration runs.
        if(action instanceof Progress) {
            throw new InstallException(this, "Unable to define a nested \"progress\" action.", Project.Severity.ERROR);
        }

        actions.add(action);
    }

    public void configure() throws InstallException {
        super.configure();
        
        Iterator<AAction> action_iter = actions.iterator();

        while(action_iter.hasNext()) {
            action_iter.next().configure();
        }
    }

    public void execute(IProgressMonitor monitor) {
        // Takes 100 units of the screen. The inner task totals the children's sizes: children of
        // sizes 10 and 30 give a 40-unit task, with each child's sub-monitor covering its own
        // share.
        this.monitor = new SubProgressMonitor(progress_screen, 100);

        if(getProject().getMode() == Project.InstallMode.GRAPHICAL) {
            // The cast holds only because init created a ProgressScreen when the mode was
            // graphical.
            getWizardHelper().show((ProgressScreen)progress_screen);
        }

        this.monitor.startTask("", getProgressSize());
        Iterator<AAction> action_iter = actions.iterator();

        while (action_iter.hasNext()) {
            AAction action = action_iter.next();
            SubProgressMonitor sub_monitor = new SubProgressMonitor(this.monitor, action.getProgressSize());
            // Each child runs through the project, not by calling its execute directly.
            getProject().executeAction(action, sub_monitor);
            sub_monitor.done();
        }

        this.monitor.done();
    }

    /**
     * The sum of the children's sizes, which is 0 for an empty block.
     */
    public int getProgressSize() {
        int total_size = 0;
        Iterator action_iter = actions.iterator();

        while (action_iter.hasNext()) {
            AAction action = (AAction) action_iter.next();
            total_size += action.getProgressSize();
        }

        return total_size;
    }

    public String getDescription() {
        return replaceProperties(description);
    }

    public String getMessage() {
        return replaceProperties(message);
    }
    
    public String getProcess() {
    	return replaceProperties(process);
    }

    public String getProjectName() {
        return replaceProperties(project_name);
    }
    
    public String getTitle() {
        return replaceProperties(title);
    }

    public void init() {
        // In graphical mode the screen is registered with the wizard before init, and then
        // receives the process and project name after property replacement.
        if(getProject().getMode() == Project.InstallMode.GRAPHICAL) {
            progress_screen = new ProgressScreen(getProject());
            getWizardHelper().addScreen((AScreen)progress_screen);
            ((ProgressScreen)progress_screen).init();
            ((ProgressScreen)progress_screen).setProcess(getProcess());
            ((ProgressScreen)progress_screen).setProjectName(getProjectName());
        }
        else {
            // Outside graphical mode the null monitor lets execute run the same code path with no
            // display.
            progress_screen = new NullProgressMonitor();
        }

        Iterator<AAction> action_iter = actions.iterator();

        while(action_iter.hasNext()) {
            action_iter.next().init();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProcess(String process) {
    	this.process = process;
    }

    public void setProjectName(String name) {
        this.project_name = name;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Looked up for this action's project on each call.
     */
    protected WizardHelper getWizardHelper() {
        return WizardHelper.getInstance(getProject());
    }
}
