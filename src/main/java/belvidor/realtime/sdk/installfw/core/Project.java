package belvidor.realtime.sdk.installfw.core;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;

import belvidor.realtime.sdk.installfw.actiondefs.AAction;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.helpers.PlatformHelper;
import belvidor.realtime.sdk.installfw.helpers.PropertyHelper;
import belvidor.realtime.sdk.installfw.helpers.WizardHelper;
import belvidor.realtime.sdk.installfw.loggers.DefaultLogger;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.NullProgressMonitor;
import belvidor.realtime.sdk.installfw.ui.dialogs.ErrorDialog;

/**
 * This class is the central class in all of the installer. It holds references
 * to the all the components of the installation.
 */

public class Project
{
	private String				  name									  = null;
	private String				  group									  = null;
	private String				  version								  = null;
	private String				  edition								  = null;
	private File				  base_dir								  = null;
	private File				  install_file							  = null;
	private ReferenceTable		  references							  = new ReferenceTable();
	private List				  listeners								  = new ArrayList();
	private Object				  listener_mutex						  = new Object();
	private List				  actions								  = new ArrayList();
	private LinkedHashSet<IStatus> status_events 		  = new LinkedHashSet<IStatus>();
	private Project				  parent_project						  = null;
	private IProgressMonitor	  progress_monitor						  = new NullProgressMonitor();
	private int					  project_mode;
	private String				  minimum_previous_version				  = null;
	private ProjectClassLoader	  class_loader							  = new ProjectClassLoader();

	public class Severity
	{
		/**
		 * Lower numbers are more severe. reportException ends Setup for CRITICAL (0).
		 */
		public static final int	DEBUG   = 5;
		public static final int VERBOSE = 4;
		public static final int INFO    = 3;
		public static final int WARNING = 2;
		public static final int ERROR   = 1;
		public static final int CRITICAL= 0;
	}

	/**
     * The category levels for status events.
	 */

    public class Category
    {
        /**
         * Category 0 is used by log(String, int) and by every Status constructor that takes no
         * category.
         */
        public static final int LOG           = 0;
        public static final int USER_FEEDBACK = 1;
    }

	/**
	 * An integer value that defines the mode of installation (i.e. {@link Project.InstallMode#GRAPHICAL}).
	 */

	public static class InstallMode
	{
		public static final int GRAPHICAL = 1;
		public static final int CONSOLE	  = 2;
		public static final int SILENT	  = 3;

		/**
		 * The method getModeDescription can be used to return a
		 * lowercase string description of the specified installation mode.
		 * The description is equivalent to the name of the mode in
		 * lowercase format. For example, the description for mode
		 * {@link #GRAPHICAL} will be "graphical".
		 *
		 * @param mode
		 *            The integer mode for which to return a description.
		 */

		public static String getModeDescription(int mode)
		{
			// Any other value, including the unset mode 0, yields "unknown".
			switch (mode)
			{
			case GRAPHICAL:
				return "graphical";

			case CONSOLE:
				return "console";

			case SILENT:
				return "silent";
			}

			return "unknown";
		}
	} // end public static class InstallMode

	/**
	 * Create a new Install project instance with the default settings.
	 */

	public Project()
	{
	} // end public Project()

	/**
	 * Create a new Install project instance with the default settings
	 * and the specified parent project instance.
	 *
	 * @param parent_project
	 *            A reference to the parent project of this project.
	 */

	public Project(Project parent_project)
	{
		// Create a new project with a NullProgressMonitor...

		this(parent_project, new NullProgressMonitor());
	} // end public Project(Project parent_project)

	/**
	 * Create a new Install projet instance with the default settings, the
	 * specified parent project instance and the specified progress monitor.
	 *
	 * @param parent_project
	 *            A reference to the parent project of this project.
	 * @param parent_progress_monitor
	 *            A reference to the parent progress monitor of this project.
	 *            The progress monitor is used to report the progress of actions
	 *            back to the GUI or console.
	 */

	public Project(Project parent_project, IProgressMonitor parent_progress_monitor)
	{
		// The given monitor replaces the NullProgressMonitor default. Passing null leaves the
		// project without a monitor: execute then throws NullPointerException, and executeAction
		// hands null to actions.
		this.parent_project  = parent_project;
		this.progress_monitor = parent_progress_monitor;
	} // end public Project(Project parent_project, IProgressMonitor parent_progress_monitor)

	/**
	 * Adds a new Action to the projects list of actions.
	 *  
	 * @param action The action to be added
	 */

	public void addAction(AAction action)
	{
	    actions.add(action);
	}

    /**
     * Add an install listener that will receive all notifations
     * about the installation progress. A child project registers it on
     * its parent, under the lock that the notifications hold.
     *
     * @param listener
     *            An install listerner that will receive all notifications
     *            about the installation progress.
     */

    public void addInstallListener(IListener listener)
    {
        if (hasParentProject())
        {
            getParentProject().addInstallListener(listener);

            return;
        }

        synchronized(listener_mutex)
        {
            listeners.add(listener);
        }
    } // end public void addInstallListener(IListener listener)

    /**
     * Adds a new object to the projects list of references.
     *  
     * @param name The name of the reference.
     * @param object The object to add.
     */

    public void addReference(String name, Object object)
    {
        // Locking the table makes the lookup, the override warning and the put one step for
        // concurrent addReference calls.
        synchronized (references)
        {
            Object current_object = references.getReferencedObject(name);

            // Nothing to do if the same object is already referenced...

            if (current_object == object)
            {
                // Adding the identical object again does nothing and logs nothing.
                return;
            }

            // Replacing an UnknownComponent placeholder is silent. Replacing any other stored
            // object logs a warning, and the new object wins.
            if (current_object != null && !(current_object instanceof UnknownComponent))
            {
                log("Overriding previous definition of reference to \"" + name + "\"", Project.Severity.WARNING);
            }

            log("Adding reference: \"" + name + "\"", Project.Severity.VERBOSE);
            references.put(name, object);
        } // end synchronized(references)
    }

    /**
     * Asks the user to confirm cancelling Setup and terminates
     * the Java VM if the user confirms.
     */
    public void confirmAbort()
    {
        // Declining returns and Setup carries on. Confirming notifies listeners and ends the VM
        // with exit code 0.
        boolean response = WizardHelper.getInstance(this).showQuestionDialog("Cancel Setup",
                                                                             "Are you sure you want to cancel Setup?");

        if (response)
        {
            log("Setup has been cancelled by the user.");
            notifyInstallFinished();
            System.exit(0);
        }
    } // end confirmAbort()

	/**
	 * Configures, initializes and then executes all actions that have
	 * been added to this project.
	 *
	 *  @see #executeAction(AAction)
	 */

    public void execute()
	{
	    // Configure all actions...
	    
	    Iterator action_iter = actions.iterator();
	    
	    // There are three separate passes. Every action is configured before any init() runs, and
	    // every init() finishes before the first action executes.
	    while(action_iter.hasNext())
	    {
	        ((AAction)action_iter.next()).configure();
	    }
	    
	    // Run all init methods...

	    action_iter = actions.iterator();
	    
	    while(action_iter.hasNext())
	    {
	        ((AAction)action_iter.next()).init();
	    }
	    
        action_iter = actions.iterator();
        
        // Actions execute in the order they were added. A failure that is neither retried nor
        // fatal does not stop the remaining actions.
        while(action_iter.hasNext())
        {
            AAction action = (AAction)action_iter.next();
            
            // Build a generic progress message if the action
            // does not define one...
            
            String progress = action.getProgress();
            
            if (progress == null)
            {
                progress = "Executing \"" + action.getElementName() + "\" action ...";
            }
            
            // Execute the action and report any exceptions that occur...

            getProgressMonitor().setTaskName(progress);
            executeAction(action);
        } // end while(action_iter.hasNext())
	} // end execute()

	/**
	 * Execute an action that is defined as a sub-element of this project
	 * with the currently active progress monitor used to report the progress
	 * of the action back to the console or GUI.
	 *
	 * @param action
	 *            The action to be executed.
	 */
    
	public void executeAction(AAction action)
	{
		executeAction(action, getProgressMonitor());
	} // end public void executeAction(AAction action)

	/**
	 * Execute an action that is defined as a sub-element of this project
	 * with the specified progress monitor.
	 *
	 * @param action
	 *            The action to be executed.
	 * @param progress_monitor
	 *            An instance of IProgressMonitor to be used to
	 *            report the progress of the task back to the GUI or console.
	 */

	public void executeAction(AAction action, IProgressMonitor progress_monitor)
	{
		int user_response = -1;

		// The loop runs the action at least once and repeats it only while reportException returns
		// 8. Every other response moves on to the next action, including 9 from silent mode and 0
		// when no dialog is shown. shouldExecute() is asked again on each pass, so a retried
		// action can still be skipped.
		do
		{
    		user_response = -1;

    		if (action.shouldExecute())
    		{
                try
                {
                    log("Executing component \"" + action.getElementName() + "\" at"
                            + " line " + action.getLocation().getLineNumber() + ".", Project.Severity.INFO);
                    action.execute(progress_monitor);
                } // end try 
                catch (InstallException e)
                {
                    user_response = reportException(e);
                } // end catch (InstallException e)
                catch (Throwable e)
                {
                    user_response = reportException(new InstallException("An error or runtime exception occured.", Project.Severity.CRITICAL, e));
                }
    		} // end if (action.shouldExecute())
    		else
    		{
    			log("Skipping action \"" + action.getElementName() + "\" at " + action.getLocation()
						+ " as it should not execute.");
    		} // end else action.shouldExecute()
		} // end do ... while (user_response == IDialogConstants.RETRY_ID);
		// Execute the action again while the reported response is RETRY_ID
		while(user_response == IDialogConstants.RETRY_ID);
	} // end public void executeAction(AAction action, IProgressMonitor progress_monitor)

	/**
	 * The getBaseDir method is used to return
	 * a reference to an object representation of the base directory
	 * active in the project.
	 *
	 */

	public File getBaseDir()
	{
		if (base_dir == null)
		{
			// The base directory defaults lazily to the working directory ".". setBaseDir makes it
			// absolute and normalized, and throws if it does not exist.
			setBaseDir(".");
		}

		return base_dir;
	} // end public File getBaseDir()

	/**
     * Returns the name of the project's edition
     */

    public String getEdition()
	{
		// Resolved at the root, as with getName.
		if (hasParentProject())
		{
			return getParentProject().getEdition();
		}

		return edition;
	} // end public getEdition()

	/**
     * Returns the progress monitor that is currently active
     * in the project that receives progress updates from
     * the actions that are executing.
     *
     */

    public IProgressMonitor getProgressMonitor()
	{
		return progress_monitor;
	} // end public IProgressMonitor getProgressMonitor()

	/**
	 * The getProjectDisplayName method is used to return the name, version
	 * and edition of the current project. The purpose of this method is as
	 * a convenience function that format the name, version and edition into
	 * a single string that can be easily displayed to the user.
	 *
	 */

	public String getProjectDisplayName()
	{
		return getProjectDisplayName(true, true);
	} // end public String getProjectDisplayName()

	/**
	 * The getProjectDisplayName method is used to return the name, version
	 * and edition of the current project. The purpose of this method is as
	 * a convenience function that format the name, version and edition into
	 * a single string that can be easily displayed to the user. The
	 * format of the returned string is "Name Version Edition Edition".
	 *
	 */

	public String getProjectDisplayName(boolean include_version, boolean include_edition)
	{
		// A "project.name" property, looked up through the parent chain, takes precedence over the
		// name field. Version and edition follow the same rule below.
		String name  = (getProperty("project.name") == null ? getName() : getProperty("project.name"));
		String version = null;
		String edition = null;

		if (include_version)
		{
			version = (getProperty("project.version") == null ? getVersion() : getProperty("project.version"));
		}

		if (include_edition)
		{
			edition = (getProperty("project.edition") == null ? getEdition() : getProperty("project.edition"));
		}

		// Blank values count as missing. With name "Demo", version " " and edition "Pro" the
		// result is "Demo Pro Edition".
		if (version != null && version.trim().length() == 0)
		{
			version = null;
		}

		if (edition != null && edition.trim().length() == 0)
		{
			edition	= null;
		}

		// A null or blank name gives null even when version and edition are set. With name "Demo",
		// version "2.1" and edition "Pro" the result is "Demo 2.1 Pro Edition".
		if (name != null && name.trim().length() > 0)
		{
			name = (version == null ? name : name + " " + version);
			name = (edition == null ? name : name + " " + edition + " Edition");

			return name;
		}

		return null;
	} // end public String getProjectDisplayName(boolean include_version, boolean include_edition)

	/**
	 * The getGroup method can be used to determine the name of the current
	 * active project group.
	 *
	 */

	public String getGroup()
	{
		if (hasParentProject())
		{
			return getParentProject().getGroup();
		}

		return group;
	} // end public String getGroup()

	/**
     * Returns a File representation of the install file
     * that is currently being processed by the installer.
     *
     */

    public File getInstallFile()
	{
		return install_file;
	} // end public File getInstallFile()

	/**
     * Returns a list of registered install listeners that will
     * receive notifications about events that occur in the
     * installer.
     *
     */

    public List getInstallListeners()
	{
		// Check for a parent project...

	    if (hasParentProject())
		{
			return getParentProject().getInstallListeners();
		}

		return listeners;
	} // end public List getInstallListeners()

	/**
	 * The getMode method returns an integer value that represents
	 * the mode of installation that is currently active. The possible
	 * values are:
	 *
	 * <ul>
	 * <li>{@link InstallMode#GRAPHICAL} - Graphical installation using a wizard interface.</li>
	 * <li>{@link InstallMode#CONSOLE} - Console installation using a text based interface.</li>
	 * <li>{@link InstallMode#SILENT} - Silent installation with no feedback to the user.</li>
	 * </ul>
	 *
	 */

	public int getMode()
	{
		if (hasParentProject())
		{
			// A child reports the root's mode, so silent handling in reportException follows the
			// root.
			return getParentProject().getMode();
		}

		return project_mode;
	} // end public int getMode()

	/**
	 * The getMinimumPreviousVersion method will return the minimum version
	 * of the project that needs to be already installed in order to successfully
	 * upgrade to this version.
	 *
	 */

	public String getMinimumPreviousVersion()
	{
		if (hasParentProject())
		{
			return getParentProject().getMinimumPreviousVersion();
		}

		return minimum_previous_version;
	} // end public String getMinimumPreviousVersion()

	/**
	 * The getName method is used to return a string representation
	 * of the name of the current project.
	 *
	 */

	public String getName()
	{
		// A child always returns the root's name. A name set on the child is stored in its field
		// but never returned. The same rule holds for version, edition, group, mode and minimum
		// previous version.
		if (hasParentProject())
		{
			return getParentProject().getName();
		}

		return name;
	} // end public String getName()

	/**
	 * The getParentProject method is used to return a reference to the
	 * parent project of this project instance. This method will
	 * always return null if this is the only project.
	 *
	 */

	public Project getParentProject()
	{
		return parent_project;
	} // end public Project getParentProject()

	/**
     * Returns a ProjectClassLoader instance that can be used
     * to load classes or resources dynamically using the
     * class path of this class loader. Child projects share
     * the class loader of their parent project.
     *
     */

    public ProjectClassLoader getProjectClassLoader()
	{		
		// Children share the root's loader, so files added through any project are visible to all
		// of them.
		if (hasParentProject())
		{
			return getParentProject().getProjectClassLoader();
		}

		return class_loader;
	} // end public ProjectClassLoader getProjectClassLoader()

	/**
     * Returns a map of all properties in the project.
     *
     */

    public Map getProperties()
	{
		Map properties  = null;

		// The root builds a new HashMap on each call, and each child copies its own properties
		// over its parent's. A child's value therefore wins for a shared name, and changes to the
		// returned map reach no project.
		if (hasParentProject())
		{
			properties = getParentProject().getProperties();
		} // end if (hasParentProject())
		else
		{
			properties = new HashMap();
		}

		properties.putAll(PropertyHelper.getInstance(this).getProperties());

		return properties;
	} // end public Map getProperties()

	/**
     * Returns the value of the given build property.
     * Implemented by calling the {@link PropertyHelper#getProperty(String name)} method.
     *
     */

    public String getProperty(String name)
	{
		// This project's value wins. The parent chain is asked only when the value here is null.
		String property = (String)PropertyHelper.getInstance(this).getProperty(name);

		// If the property could not be found in the current project instance
		// attempt to find the property from the parent project...

		if (property == null && hasParentProject())
		{
			property = getParentProject().getProperty(name);
		}

		return property;
	} // end public String getProperty(String name)

	/**
	 * The getReference method is used to return a previously stored reference.
	 * A reference can be any type of object that was previously stored using
	 * the addReference method. A referenced UnknownComponent is configured and
	 * replaced with its component.
	 *
	 * @param ref_id
	 *            The ID of the reference. This is the same value as that which was
	 *            used to save the reference in the first place.
	 */

	public Object getReference(String ref_id)
	{
		return references.get(ref_id);
	} // end public Object getReference(String ref_id)

	/**
	 * Get the status events stored by the project as it executes.
	 */

	public LinkedHashSet<IStatus> getStatusEvents()
	{
		// Returns the live set, so a caller's changes affect hasStatusEvents and later reports.
		return status_events;
	}

	/**
     * Returns a map of all user properties that have been set on the project.
     *
     */

    public Map getUserProperties()
	{
		Map properties = null;

		if (hasParentProject())
		{
			properties = getParentProject().getUserProperties();
		}
		else
		{
			properties = new HashMap();
		}

		properties.putAll(PropertyHelper.getInstance(this).getUserProperties());

		return properties;
	} // end public Map getUserProperties()

	/**
     * Returns a value of the specified user property
     * Implemented by calling the {@link PropertyHelper#getUserProperty(String name)} method.
     *
     */

    public String getUserProperty(String name)
	{
		// Same lookup order as getProperty: local first, then the parent chain.
		String property = (String)PropertyHelper.getInstance(this).getUserProperty(name);

		// If the property could not be found in the current project instance
		// attempt to find the property from the parent project...

		if (property == null && hasParentProject())
		{
			property = getParentProject().getUserProperty(name);
		}

		return property;
	} // end public String getUserProperty(String name)

	/**
	 * The getVersion method is used to return a string representation
	 * of the version of the current project.
	 *
	 */

	public String getVersion()
	{
	    if (hasParentProject())
		{
			return getParentProject().getVersion();
		}

		return version;
	} // end public String getVersion()

	/**
	 * Returns whether this project has a parent project.
	 */

	public boolean hasParentProject()
	{
		return parent_project != null;
	} // end public boolean hasParentProject()

	/**
     * Returns whether any status events have been stored.
     */

    public boolean hasStatusEvents()
    {
        return status_events.size() > 0;
    } // end public boolean hasStatusEvents()

	/**
	 * The init method sets various properties related to the project
	 * environment such as project.platform.name and project.platform.version
	 * as well as the current date.
	 */

	public void init() throws InstallException
	{
		// Only the top-level project sets these. A child returns at once and reads them through
		// the parent fallback of getProperty and getUserProperty.
		if (hasParentProject())
		{
			return;
		}

		setUserProperty("project.platform.name", PlatformHelper.OS_NAME);
		setUserProperty("project.platform.arch", PlatformHelper.OS_ARCH);
		setUserProperty("project.platform.version", PlatformHelper.OS_VERSION);
		
		// Set some more project runtime properties...

		setUserProperty("project.line.separator", System.getProperty("line.separator"));
		setUserProperty("project.working.dir", System.getProperty("user.dir"));
		setUserProperty("project.home.dir", System.getProperty("user.home"));

		// Set the properties "current.year" "current.month" "current.day"

		Date		     date = new Date();
		// The date parts use the default time zone and locale. Month and day are zero-padded to
		// two digits, so month 3 becomes "03". They are set as plain properties, not user
		// properties.
		SimpleDateFormat year_format = new SimpleDateFormat("yyyy");
		SimpleDateFormat month_format = new SimpleDateFormat("MM");
		SimpleDateFormat day_format = new SimpleDateFormat("dd");

		String current_year = year_format.format(date);
		String current_month = month_format.format(date);
		String current_day = day_format.format(date);

		setProperty("current.year", current_year);
		setProperty("current.month", current_month);
		setProperty("current.day", current_day);
	} // end public void init() throws InstallException

	/**
	 * Logs a message through all configured install listeners.
	 * Child projects pass the message on to their parent project.
	 *
	 * @param component
	 *            The component that is logging the message.
	 * @param message
	 *            The message to log through the installer listeners.
	 * @param severity
	 *            The severity level of the message. Refer to
	 *            Project.Severity for a list of valid values.
	 */

	public void log(AComponent component, String message, int severity)
	{
		if (hasParentProject())
		{
			// The component must not be null, because the Status constructor reads its project and
			// location.
			getParentProject().log(component, message, severity);

			return;
		}

		notifyMessageLogged(new Status(component, null, message, severity));
	} // end public void log(AComponent component, String message, int severity)

	/**
	 * This method logs the specified message with a severity of level of
	 * Project.Severity.INFO.
	 *
	 * @param message
	 *            The message to log.
	 */
	
	public void log(String message)
	{
	    log(message, Project.Severity.INFO);
	}

	/**
	 * Logs a message through all configured install listeners
	 * in the category Project.Category.LOG.
	 *
	 * @param message
	 *            The message to log through the installer listeners.
	 * @param severity
	 *            The severity level of the message. Refer to
	 *            Project.Severity for a list of valid values.
	 */

	public void log(String message, int severity)
	{
	    log(message, severity, Project.Category.LOG);
	}

	/**
	 * Logs a message through all configured install listeners.
	 * Child projects pass the message on to their parent project.
	 *
	 * @param message
	 *            The message to log through the installer listeners.
	 * @param severity
	 *            The severity level of the message. Refer to
	 *            Project.Severity for a list of valid values.
	 * @param category
	 *            The category of the log event.
	 */

	public void log(String message, int severity, int category)
	{
	    if (hasParentProject())
		{
			// Children forward to the root, so only the top-level project's listeners receive
			// messages.
			getParentProject().log(message, severity, category);

			return;
		}

		notifyMessageLogged(new Status(this, null, message, severity, category));
	} // end public void log(String message, int severity, int category)

	/**
	 * Log a Status directly.
	 */

	public void log(IStatus status)
	{
	    if (hasParentProject())
		{
			getParentProject().log(status);

			return;
		}

	    notifyMessageLogged(status);
	} // end public void log(IStatus status)

	/**
	 * Notify all configured listeners that Setup has finished.
	 */

	public void notifyInstallFinished()
	{
		// Only the top level project notifies listeners...

	    if (hasParentProject())
		{
			return;
		}

		Status status = new Status(this, null, null, Project.Severity.INFO);

		// Callbacks run while listener_mutex is held, so start, finish and log notifications from
		// different threads never interleave. A listener that logs from its own callback re-enters
		// the lock on the same thread.
		synchronized(listener_mutex)
		{
			Iterator listener_iter = getInstallListeners().iterator();

			while(listener_iter.hasNext())
			{
				IListener listener = (IListener)listener_iter.next();
				listener.projectFinished(status);
			}
		}
	} // end public void notifyInstallFinished()

	/**
	 * Notify all configured listeners that Setup has started.
	 */

	public void notifyInstallStarted()
	{
	    // Only the top level project notifies listeners...

	    if (hasParentProject())
		{
			return;
		}

		Status status = new Status(this, null, null, Project.Severity.INFO);

		synchronized(listener_mutex)
		{
			Iterator listener_iter = getInstallListeners().iterator();

			while(listener_iter.hasNext())
			{
				IListener listener = (IListener)listener_iter.next();
				listener.projectStarted(status);
			}
		}
	} // end public void notifyInstallStarted()

	/**
     * Remove a listener previously registered to receive
     * events from the installer. A child project removes it from its
     * parent, under the lock that the notifications hold.
     *
     * @param listener
     *            The listener to remove.
     */

    public void removeInstallListener(IListener listener)
    {
        if (hasParentProject())
        {
            getParentProject().removeInstallListener(listener);

            return;
        }

        synchronized(listener_mutex)
        {
            listeners.remove(listener);
        }
    } // end public void removeInstallListener(IListener listener)

    /**
     * Replace properties that are currently defined in the specified
     * string with their corresponding values.
     *
     * @param text
     *            The string in which property names should be replaced with their
     *            corresponding values.
     */

    public String replaceProperties(String text) throws InstallException
    {        
        // This project's properties are substituted first, and the parent then processes the
        // already substituted text. For a name both define, the child's value is the one used.
        text = PropertyHelper.getInstance(this).replaceProperties(text);

        // if the property could not be replaced in the current project
        // attempt to replace the property from the parent project's
        // settings...

        if (hasParentProject())
        {
            text = getParentProject().replaceProperties(text);
        }

        return text;
    } // end public String replaceProperties(String text)

	/**
     * Replace properties in the specified string array and return
     * the transformed array.
     *
     * @param text
     *            The string array for which properties, if any, should be
     *            replaced.
     */

    public String[] replaceProperties(String[] text) throws InstallException
    {
        // Same order as the String form: local substitution first, then the parent chain.
        text = PropertyHelper.getInstance(this).replaceProperties(text);

        // if the property could not be replaced in the current project
        // attempt to replace the property from the parent project's
        // settings...

        if (hasParentProject())
        {
            text = getParentProject().replaceProperties(text);
        }

        return text;
    } // end public String[] replaceProperties(String[] text)

    /**
     * Reports the specified exception and shows an error dialog
     * unless the project is running silently.
     *
     * @param exception
     *            The exception to report.
     *
     * @return The response to the reported exception.
     */

    public int reportException(InstallException exception)
	{
		return reportException(exception, false, true);
	} // end public int reportException(InstallException exception)

	/**
	 * Reports the specified exception and shows an error dialog
	 * unless the project is running silently.
	 *
	 * @param exception
	 *            The exception to report.
	 * @param informational
	 *            Passed on to the error dialog.
	 * @return The response to the reported exception.
	 */

	public int reportException(InstallException exception, boolean informational)
	{
		return reportException(exception, informational, true);
	} // end public int reportException(InstallException exception, boolean informational)

	/**
	 * Reports the specified exception. Setup is terminated if the exception
	 * is critical or the response is ABORT_ID.
	 *
	 * @param exception
	 *            The exception to report.
	 * @param informational
	 *            Passed on to the error dialog.
	 * @param show_error_dialog
	 *            Whether an error dialog is shown.
	 * @return The response to the reported exception.
	 */

	public int reportException(InstallException exception, boolean informational, boolean show_error_dialog)
	{
		if (hasParentProject())
		{
			// A child hands the report to the root, so the exit decision and status_events belong
			// only to the top-level project.
			return getParentProject().reportException(exception, informational, show_error_dialog);
		}

		// Outside silent mode with no dialog shown, 0 is returned, so only a CRITICAL severity can
		// end Setup.
		int response = IDialogConstants.OK_ID;

		// Report the exception, but only display it if the project is not
		// running silently...

		if (getMode() == InstallMode.SILENT)
		{
			// Silent mode never yields 7 or 8, so the failing action is not retried and Setup ends
			// only for a CRITICAL status.
			response = IDialogConstants.IGNORE_ID;
		} // end if (getMode() == InstallMode.SILENT)
		else
		{
			if (show_error_dialog)
			{
			    response = IDialogConstants.ABORT_ID;
                response = WizardHelper.getInstance(this).showErrorDialog(exception.getStatus(), informational);

				log("User responded \"" + ErrorDialog.getButtonLabel(response) +
						"\" to the \"" + exception.getStatus().getTitle() + "\" message: \"" + exception.getMessage() + "\".");
			} // end if (show_error_dialog)
		} // end else (getMode() == InstallMode.SILENT)

		// Log the event...

		log(exception.getStatus());

		// Determine if the exception is critical or
		// if the response ends Setup...

		if (exception.getStatus().getSeverity() == Project.Severity.CRITICAL || response == IDialogConstants.ABORT_ID)
		{
			// Listeners receive projectFinished before System.exit(1) stops the VM, and nothing
			// after this block runs.
			log("Setup has aborted the installation due to a critical error.");

            // Let all listeners know that Setup is finished...

			notifyInstallFinished();

            // Nothing else to do. Terminate the Java VM.

            System.exit(1);
		} // end if (exception.getStatus().getSeverity() == Project.Severity.CRITICAL || response == IDialogConstants.ABORT_ID)

		// Add the status event to the current project's
		// list of events that have occured.

		status_events.add(exception.getStatus());

		return response;
	} // end public int reportException(InstallException exception, boolean informational, boolean show_error_dialog)

	/**
     * Resolve a file path relative to the project's base directory.
     *
     */

	public File resolveFile(String filename)
	{
        return FileHelper.getInstance().resolveFile(getBaseDir(), filename);
	} // end public File resolveFile(String filename)

	/**
	 * Sets the base directory of the project to the specified
	 * directory.
	 *
	 * @param base_dir
	 *            The new base directory of the project.
	 */

	public void setBaseDir(File base_dir)
	{
		// The parameter shadows the field. The field is assigned only after both checks pass, so a
		// rejected directory leaves the previous base directory in place. A null argument throws
		// NullPointerException here.
		base_dir = FileHelper.getInstance().normalize(base_dir.getAbsolutePath());

		if (!base_dir.exists())
		{
			throw new RuntimeException("The specified base directory \"" + base_dir.getAbsolutePath() +
									   "\" does not exist.");
		}

		if (!base_dir.isDirectory())
		{
			throw new RuntimeException("The specified base directory \"" + base_dir.getAbsolutePath() +
				   					   "\" is not a directory.");
		}

		this.base_dir = base_dir;
	} // end public void setBaseDir(File base_dir)

	/**
	 * Sets the base directory of the project to the specified directory.
	 *
	 * @param filename
	 *            The new base directory of the project.
	 */

	public void setBaseDir(String filename)
	{
		setBaseDir(new File(filename));
	} // end public void setBaseDir(String filename)

	/**
     * Method setEdition.
     *
     * @param edition
     *            The edition of the project, such as Free or Professional
     */

    public void setEdition(String edition)
	{
    	setUserProperty("project.edition", edition);

		this.edition = edition;
	} // end public void setEdition(String edition)

	/**
	 * Method setGroup.
	 *
	 * @param group
	 *            The group that this project is associated with.
	 */

	public void setGroup(String group)
	{
		setUserProperty("project.group", group);

		this.group = group;
	} // end public void setGroup(String group)

	/**
     * Sets the location of file that was used to create this
     * installer.
     *
     * @param install_file
     *            The file from which this installer was created.
     */

    public void setInstallFile(File install_file)
	{
		// Only the top-level project publishes "install.file". Both the property and the field
		// hold the absolute, normalized path, and a null file throws NullPointerException.
		if (!hasParentProject())
		{
		    setUserProperty("install.file", FileHelper.getInstance().normalize(install_file.getAbsolutePath()).getAbsolutePath());
		}

		this.install_file = FileHelper.getInstance().normalize(install_file.getAbsolutePath());
	} // end public void setInstallFile(File install_file)

	/**
	 * Sets the mode of installation.
	 *
	 * @param mode
	 *            One of the InstallMode values.
	 */

	public void setMode(int mode)
	{
		// A value outside 1 to 3 is still stored but published as "unknown". Until setMode is
		// called the mode is 0, which is no InstallMode, so reportException treats the project as
		// not silent.
		setUserProperty("project.mode", InstallMode.getModeDescription(mode));
		project_mode = mode;
	} // end public void setMode(int mode)

	/**
	 * Method setMinimumPreviousVersion.
	 *
	 * @param version
	 *            The minimum version that must already be installed.
	 */

	public void setMinimumPreviousVersion(String version)
	{
		setUserProperty("project.minimum.previous.version", version);

		this.minimum_previous_version = version;
	} // end public void setMinimumPreviousVersion(String version)

	/**
	 * Defines the unique name of the project. This method is typically
	 * called from within the install file.
	 *
	 * @param name
	 *            The ID of the project against which all packages and other
	 *            services will be executed.
	 */

	public void setName(String name)
	{
		setUserProperty("project.name", name);
		// The hash property is recomputed on each call, so through this method it stays paired
		// with "project.name".
		setUserProperty("project.name.hash", new NameDigest(name).digest());
		
		this.name = name;
	} // end public void setName(String name)

	/**
	 * Sets a property value only if the property is currently not set.
	 * Child projects set the property on their parent project.
	 *
	 * @param name
	 *            The name of the property to set.
	 * @param value
	 *            The property value.
	 */

	public void setNewProperty(String name, String value)
	{
		if (hasParentProject())
		{
			// Children write to the root. Any project whose own value is unset then reads it
			// through the parent chain. setProperty, by contrast, writes only to this project.
			getParentProject().setNewProperty(name, value);

			return;
		}

		PropertyHelper.getInstance(this).setNewProperty(name, value);
	} // end public void setNewProperty(String name, String value)

	/**
     * Sets a new property that may or may not
     * be considered sensitive. Child projects set the
     * property on their parent project.
     *
     * @param name
     *            The name of the property to set.
     * @param value
     *            The value of the property.
     * @param sensitive
     *            Indicates whether or not the
     *            property is considered a sensitive
     *            value.
     */

    public void setNewProperty(String name, String value, boolean sensitive)
	{
		if (hasParentProject())
		{
			// Forwarded to the root, like the two-argument form.
			getParentProject().setNewProperty(name, value, sensitive);

			return;
		}

		PropertyHelper.getInstance(this).setNewProperty(name, value, sensitive);
	} // end public void setNewProperty(String name, String value, boolean sensitive)

	/**
	 * Sets a reference to the parent project instance.
	 *
	 * @param parent_project
	 *            A reference to the parent project instance.
	 */

	public void setParentProject(Project parent_project)
	{
	    // From here on, the delegating getters return the new parent's values. Values set earlier
	    // on this project stay in its fields but are hidden.
	    this.parent_project = parent_project;
	} // end public void setParentProject(Project parent_project)

	/**
	 * Sets this project on the specified object, either directly for
	 * components or through a public setProject(Project) method.
	 *
	 * @param object
	 *            The object that should reference this project.
	 */

	public void setProjectReference(Object object)
	{
		if (object instanceof AComponent)
		{
			((AComponent)object).setProject(this);
		}
		else
		{
		    // getMethod throws rather than returning null when there is no public
		    // setProject(Project). That exception, one thrown by setProject itself, and a
		    // NullPointerException for a null object are all swallowed, so such objects are left
		    // unchanged.
		    Method method = null;

			try
			{
			    method = object.getClass().getMethod("setProject", new Class[] { Project.class });

				if (method != null)
				{
					method.invoke(object, new Object[] { this });
				}
			} // end try
			catch (Exception e)
			{
				// Do nothing ...
			} // end catch (Exception e)
		} // end else
	} // end public void setProjectReference(Object object)

	/**
     * Sets a property or overrides an existing property value.
     * This method will not set a user property as seen in the
     * {@link #setUserProperty(String name, String value)} method.
     *
     * @param name
     *            The name of the property to set.
     * @param value
     *            The property value.
     */

    public void setProperty(String name, String value)
	{
		// Not forwarded to the parent, unlike setNewProperty.
		PropertyHelper.getInstance(this).setProperty(name, value);
	} // end public void setProperty(String name, String value)

	/**
     * Sets a property that may or may not
     * be considered sensitive. This method will not
     * set a user property as seen in the
     * {@link #setUserProperty(String name, String value, boolean sensitive)}
     * method.
     *
     * @param name
     *            The name of the property to set.
     * @param value
     *            The value of the property.
     * @param sensitive
     *            Indicates whether or not the
     *            property is considered a sensitive
     *            value.
     */

    public void setProperty(String name, String value, boolean sensitive)
	{
		PropertyHelper.getInstance(this).setProperty(name, value, sensitive);
	} // end public void setProperty(String name, String value, boolean sensitive)

	/**
     * Sets a user property.
     *
     * @param name
     *            The name of the property to set.
     * @param value
     *            The value of the property.
     */

    public void setUserProperty(String name, String value)
	{
		PropertyHelper.getInstance(this).setUserProperty(name, value);
	} // end public void setUserProperty(String name, String value)

	/**
     * Sets a user property that may or may not
     * be considered sensitive. This method will not
     * set a regular property as seen in the
     * {@link #setProperty(String name, String value, boolean sensitive)}
     * method.
     *
     * @param name
     *            The name of the property to set.
     * @param value
     *            The value of the property.
     * @param sensitive
     *            Indicates whether or not the
     *            property is considered a sensitive
     *            value.
     */

    public void setUserProperty(String name, String value, boolean sensitive)
	{
		PropertyHelper.getInstance(this).setUserProperty(name, value, sensitive);
	} // end public void setUserProperty(String name, String value, boolean sensitive)

	public void setVersion(String version)
	{
		setUserProperty("project.version", version);

		this.version = version;
	} // end public void setVersion(String version)

	/**
     * Print information about the current project instance.
     * The following information is returned:
     *
     * - project name & version
     * - base directory
     * - date
     *
     */

    public String toString()
	{
		StringBuffer buffer = new StringBuffer();

        buffer.append(" Project ...... : " + getName() + "\n");
		buffer.append(" Version ...... : " + getVersion() + "\n");
		// Printing can set the base directory to "." as a side effect of getBaseDir.
		buffer.append(" Base Directory : " + getBaseDir() + "\n");
		buffer.append(" Date ......... : " + DefaultLogger.getDate() + "\n");

		return buffer.toString();
	} // end public String toString()

	/**
	 * Passes the specified status to all registered install listeners.
	 *
	 * @param status
	 *            The status that has been logged.
	 */

	protected void notifyMessageLogged(IStatus status)
	{
		// Invoke any registered listeners...

		synchronized(listener_mutex)
		{
			// The log methods call this only on the top-level project. If called on a child,
			// getInstallListeners still resolves to the root's list.
			Iterator listener_iter = getInstallListeners().iterator();

			while(listener_iter.hasNext())
			{
				IListener listener = (IListener)listener_iter.next();

				listener.messageLogged(status);
			}
		}
	} // end protected void notifyMessageLogged(IStatus status)

	/**
     * The ProjectClassLoader is the internal
     * class loader used by the project to load
     * classes from the files and URLs added to it.
	 */

	public class ProjectClassLoader extends URLClassLoader
	{
		/**
		 * Constructor ProjectClassLoader.
		 */

		public ProjectClassLoader()
		{
			// The loader starts with an empty class path. This URLClassLoader constructor uses the
			// system class loader as parent, which is asked first, so classes it can find win over
			// the added files.
			super(new URL[0]);
		} // end public ProjectClassLoader()

		/**
         * Add a file to the classpath. The specified filename
         * is made absolute and normalized before it is added.
         *
         */

    	public void addFile(String file)
    	{
    	    // A relative name resolves against the JVM working directory, not the project's base
    	    // directory.
    	    addFile(FileHelper.getInstance().normalize(new File(file).getAbsolutePath()));
    	} // end public void addFile(String file)

    	/**
         * Add a file to the classpath.
         *
         */

    	public void addFile(File file)
    	{
    	    try
    	    {
    	        addURL(file.toURL());
    	    } // end try
    	    catch (MalformedURLException e)
    	    {
				// This throw has no throws clause, so InstallException is unchecked.
				throw new InstallException("An error occured while attempting to add \"" + file.getAbsolutePath() +
										   "\" to the class path of the project.", Project.Severity.ERROR);
    	    }
    	} // end public void addFile(File file)

    	/**
         * Makes addURL publicly accessible.
         *
         * @param url
         */

    	public void addURL(URL url)
        {
        	// Widens the protected addURL to public. URLs are searched in the order they were
        	// added.
        	super.addURL(url);
        } // end public void addURL(URL url)
	} // end public class ProjectClassLoader extends URLClassLoader

    /**
     * The ReferenceTable is a HashMap implementation
     * that stores the current references to objects created in an project file.
	 */

	private class ReferenceTable extends HashMap
	{
		public Object get(Object key)
		{
			// A missing key returns null. A stored UnknownComponent is resolved into its component
			// before it is returned.
			Object object = getReferencedObject(key);

			// Check if the object is an UnknownComponent ...

			if (object instanceof UnknownComponent)
			{
				// The table keeps the UnknownComponent itself, so configure() runs again on every
				// lookup of this key.
				UnknownComponent unknown_element = (UnknownComponent)object;

				// Configure the UnknownComponent ...

				try
				{
					unknown_element.configure();
				} // end try
				catch (InstallException e)
				{
					// A configure failure is logged as ERROR instead of thrown, so getReference
					// callers never see it.
					log(new Status(Project.this, null, "Failed to configure UnknownComponent", Project.Severity.ERROR, e));
				} // end catch (InstallException e)

				// Substitute the UnknownComponent with its configured
				// component (if an error occured, it may be null) ...

				object = unknown_element.getComponent();
			}

			return object;
		} // end public Object get(Object key)

		/**
         * Returns the stored object without configuring it.
         *
         * @param key
         * @return Object
         */

        public Object getReferencedObject(Object key)
		{
			// addReference uses this plain lookup to compare against a stored placeholder without
			// configuring it.
			return super.get(key);
		} // end public Object getReferencedObject(Object key)
	} // end private class ReferenceTable extends HashMap
}
