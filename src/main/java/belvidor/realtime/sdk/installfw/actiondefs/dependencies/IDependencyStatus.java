package belvidor.realtime.sdk.installfw.actiondefs.dependencies;

import belvidor.realtime.sdk.installfw.core.IStatus;

/**
 * The status of a failed dependency, as the dependency viewer shows it.
 */
public interface IDependencyStatus extends IStatus
{
	boolean isCritical();

	boolean isError();

	boolean isWarning();
}
