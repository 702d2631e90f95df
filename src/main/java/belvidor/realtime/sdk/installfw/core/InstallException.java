package belvidor.realtime.sdk.installfw.core;

/**
 * The unchecked exception of the installer. It carries the status that describes the failure;
 * its message and cause are the status message and exception.
 */
public class InstallException extends RuntimeException
{
	private IStatus status;

	public InstallException(IStatus status)
	{
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	public InstallException(String message, int severity)
	{
		this(new Status((String)null, message, severity));
	}

	public InstallException(String message, int severity, Throwable exception)
	{
		this(new Status((String)null, message, severity, exception));
	}

	public InstallException(AComponent component, String message, int severity)
	{
		this(component, message, severity, null);
	}

	public InstallException(AComponent component, String message, int severity, Throwable exception)
	{
		// Status(AComponent, ...) reads the component, so a null one takes the plain form.
		this(component == null ? new Status((String)null, message, severity, exception)
							   : new Status(component, null, message, severity, exception));
	}

	public IStatus getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return status.getMessage();
	}

	public Throwable getCause()
	{
		return status.getException();
	}
}
