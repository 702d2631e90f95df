package belvidor.realtime.sdk.installfw.core;

/**
 * An implementation of a status notification. Status programming logic
 * gerneraly consists of creating a Status object and passing it back
 * to the Setup program. The meaning of the status, such as the severity
 * of the status event is described by the severity argument passed along
 * to the Status constructor.
 */

public class Status implements IStatus
{
	private Project				project   = null;
	private AComponent          component = null;
	private Location			location  = null;
	private int					severity  = 0;
	private int                 category  = 0;
	private String				title     = null;
	private String              message   = null;
	private Throwable           exception = null;

    public Status(String title, String message, int severity)
	{
		this(null, null, null, title, message, severity, null);
	} // end public Status(String title, String message, int severity)

	public Status(String title, String message, int severity, int category)
    {
        this(null, null, null, title, message, severity, category, null);
    } // end public Status(String title, String message, int severity, int category)

	public Status(String title, String message, int severity, Throwable exception)
	{
		this(null, null, null, title, message, severity, exception);
	} // end public Status(String title, String message, int severity, Throwable exception)

	public Status(String title, String message, int severity, int category, Throwable exception)
    {
        this(null, null, null, title, message, severity, category, exception);
    } // end public Status(String title, String message, int severity, int category, Throwable exception)

	public Status(Project project, String title, String message, int severity)
	{
		this(project, null, null, title, message, severity, null);
	} // end public Status(Project project, String title, String message, int severity)

	public Status(Project project, String title, String message, int severity, int category)
    {
        this(project, null, null, title, message, severity, category, null);
    } // end public Status(Project project, String title, String message, int severity, int category)

	public Status(Project project, String title, String message, int severity, Throwable exception)
	{
		this(project, null, null, title, message, severity, exception);
	} // end public Status(Project project, String title, String message, int severity, Throwable exception)

	public Status(Project project, String title, String message, int severity, int category, Throwable exception)
    {
        this(project, null, null, title, message, severity, category, exception);
    } // end public Status(Project project, String title, String message, int severity, int category, Throwable exception)

	public Status(AComponent component, String title, String message, int severity)
	{
		// The component forms take project and location from the component, so a null component
		// throws NullPointerException. An untyped null first argument does not compile, since it
		// fits both the Project and AComponent forms.
		this(component.getProject(), component, component.getLocation(), title, message, severity, null);
	} // end public Status(AComponent component, String title, String message, int severity)
	
	public Status(AComponent component, String title, String message, int severity, int category)
    {
        this(component.getProject(), component, component.getLocation(), title, message, severity, category, null);
    } // end public Status(AComponent component, String title, String message, int severity, int category)

	public Status(AComponent component, String title, String message, int severity, Throwable exception)
	{
		this(component.getProject(), component, component.getLocation(), title, message, severity, exception);
	} // end public Status(AComponent component, String title, String message, int severity, Throwable exception)
	
	public Status(AComponent component, String title, String message, int severity, int category, Throwable exception)
    {
        this(component.getProject(), component, component.getLocation(), title, message, severity, category, exception);
    } // end public Status(AComponent component, String title, String message, int severity, int category, Throwable exception)

	public Status(Project project, AComponent component, Location location, String title, String message, int severity)
	{
		this(project, component, location, title, message, severity, null);
	} // end public Status(Project project, AComponent component, Location location, String title, String message, int severity)
	
	public Status(Project project, AComponent component, Location location, String title, String message, int severity, int category)
    {
        this(project, component, location, title, message, severity, category, null);
    } // end public Status(Project project, AComponent component, Location location, String title, String message, int severity, int category)

	public Status(Project project, AComponent component, Location location, String title, String message, int severity, Throwable exception)
	{
        // Constructors without a category use 0, Project.Category.LOG.
        this(project, component, location, title, message, severity, Project.Category.LOG, exception);
	} // end public Status(Project project, AComponent component, Location location, String title, String message, int severity, Throwable exception)
	
	public Status(Project project, AComponent component, Location location, String title, String message, int severity, int category, Throwable exception)
    {
        this.project 		= project;
        this.component    	= component;
        this.location    	= location;
        this.title 			= title;
        this.message 		= message;
        this.severity 		= severity;
        this.category      	= category;
        this.exception		= exception;
    } // end public Status(Project project, AComponent component, Location location, String title, String message, int severity, int category, Throwable exception)

	public IStatus[] getChildren()
	{
		// Always return an empty array. Unsupported
		// feature.

		return new IStatus[0];
	} // end public IStatus[] getChildren()

	public AComponent getComponent()
	{
	    return component;
	}

	public Throwable getException()
	{
		return exception;
	} // end public Throwable getException()

	public Location getLocation()
	{
	    return location;
	}

	public String getMessage()
	{
		return message;
	} // end public String getMessage()

	public Project getProject()
	{
	    return project;
	}

	public int getSeverity()
	{
		return severity;
	} // end public int getSeverity()

	public int getCategory()
	{
		return category;
	} // end public int getCategory()

    public String getTitle()
	{
		if (title == null)
		{
			// Without an explicit title, one is derived from the severity, and INFO and VERBOSE
			// both read "Information". An explicit title is returned as is, even when empty.
			if (isDebug())
		    {
		        return "Debug";
		    } // end if (isDebug())
		    else
		    if (isError())
		    {
		        return "Error";
		    } // end if (isError())
		    else
		    if (isWarning())
		    {
		        return "Warning";
		    } // end if (isWarning())
			else
			if (isCritical())
			{
				return "Critical";
			} // end if (isCritical())

            return "Information";
		} // end if (title == null)

		return title;
	} // end public String getTitle()

	public boolean hasException()
	{
		return exception != null;
	} // end public boolean hasException()

	public boolean isCritical()
	{
	    return severity == Project.Severity.CRITICAL;
	}

	public boolean isDebug()
	{
	    return severity == Project.Severity.DEBUG;
	}

    public boolean isError()
	{
		return severity == Project.Severity.ERROR;
	} // end public boolean isError()

	public boolean isMultiStatus()
	{
		// Multi-Status is not supported.

	    return false;
	} // end public boolean isMultiStatus()

    public boolean isOK()
	{
		return severity != Project.Severity.CRITICAL;
	} // end public boolean isOK()

    public boolean isVerbose()
	{
		return severity == Project.Severity.VERBOSE;
	} // end public boolean isVerbose()

    public boolean isWarning()
	{
		return severity == Project.Severity.WARNING;
	} // end public boolean isWarning()

    public boolean matches(int severity_mask)
	{
		// Severities 0 to 5 are not single bits, so this tests shared bits. DEBUG (5) matches
		// masks 1 and 4, and CRITICAL (0) matches no mask.
		return (severity & severity_mask) != 0;
	} // end public boolean matches(int severity_mask)

    public boolean isLog()
    {
        return category == Project.Category.LOG;
    }
    
    public boolean isUserFeedback()
    {
        return category == Project.Category.USER_FEEDBACK;
    }

	/**
	 * This method can be used to store a reference to the
	 * component that created the status event.
	 * 	
	 * @param component The component that created the event being logged.
	 */

	public void setComponent(AComponent component)
	{
	    this.component = component;
	}

	/**
	 * Stores a reference to the runtime exception that occured
	 * for the current status event. The setException() method
	 * can be used to associate an exception with the event
	 * for later reporting use.
	 *
	 * @param exception
	 *            A reference to the run-time exception
	 *            that occured for the current event.
	 */

	public void setException(Throwable exception)
	{
		this.exception = exception;
	} // end public void setException(Throwable exception)

	public void setLocation(Location location)
	{
	    this.location = location;
	}
	
	/**
	 * Stores the message to be logged in the status event.
	 *
	 * @param message
	 *            The message to be logged in the status event.
	 */

	public void setMessage(String message)
	{
		this.message = message;
	} // end public void setMessage(String message)

	/**
	 * Stores the message to be logged in the status event and
	 * updates the severity accordingly.
	 *
	 * @param message
	 *            The message to be logged in the status event.
	 * @param severity
	 *            The severity of the status event.
	 */

	public void setMessage(String message, int severity)
	{
		this.message = message;
		// Changing the severity also changes the derived title when none was set.
		this.severity = severity;
	} // end public void setMessage(String message, int severity)

	public void setProject(Project project)
	{
	    this.project = project;
	}

	/**
	 * Stores the title of the status event. If no title is set,
	 * a title is derived from the severity.
     * 
     * @param title The title of the status event.
	 */

	public void setTitle(String title)
	{
		this.title = title;
	} // end public void setTitle(String title)

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
        {
            return false;
        }

        // Classes must match exactly, so a subclass instance never equals a Status.
        if (obj.getClass() != getClass())
        {
            return false;
        }

        // Equality and hash follow toString, which reads every mutable field. Do not change a
        // Status after storing it in a hashed set such as the project's status events, because its
        // hash would no longer match.
        return toString().equals(obj.toString());
	} // end public boolean equals(Object obj)

	public int hashCode()
	{
		return toString().hashCode();
	} // end public int hashCode()

	public String toString()
	{
		String project_name = null;
		
		if (project != null)
		{
			// The project's text is part of the result. Statuses from different projects, or from
			// one project whose name, version or base directory changed in between, are therefore
			// not equal.
			project_name = project.toString();
		}
		
		String component_name = null;
		
		if (component != null)
		{
			component_name = component.getElementName();
		}
		
		String location = null;
		
		if (this.location != null)
		{
			location = this.location.toString();
		}
		
		String exception = null;
		
		if (this.exception != null)
		{
			exception = this.exception.toString();
		} 
		
		// Null parts print as "null". A status with only message "x" and severity 3 gives "null,
		// null, null, null, 3, 0, null, x".
		return project_name + ", " + component_name + ", " + location + ", " + exception + ", " +
				severity + ", " + category + ", " + title + ", " + message;
	} // end public String toString()
} // end public class Status implements IStatus
