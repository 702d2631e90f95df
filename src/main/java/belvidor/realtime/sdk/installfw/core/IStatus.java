/*
 * Read-only view of one status event: its source component, project and location, its text,
 * severity and category, an optional exception, and child statuses when it groups several.
 */
package belvidor.realtime.sdk.installfw.core;

/**
 * A status event: what happened, where, and how severe it is.
 */
public interface IStatus
{
	IStatus[] getChildren();
	AComponent getComponent();
	Throwable getException();
	Location getLocation();
	String getMessage();
	Project getProject();
	int getSeverity();
	int getCategory();
	String getTitle();
	boolean hasException();
	boolean isCritical();
	boolean isDebug();
	boolean isError();
	boolean isMultiStatus();
	boolean isOK();
	boolean isVerbose();
	boolean isWarning();
	boolean isLog();
	boolean isUserFeedback();
	boolean matches(int severity_mask);
}
