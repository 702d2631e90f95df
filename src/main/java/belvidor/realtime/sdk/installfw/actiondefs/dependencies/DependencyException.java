package belvidor.realtime.sdk.installfw.actiondefs.dependencies;

import belvidor.realtime.sdk.installfw.core.InstallException;

/**
 * Thrown by a dependency whose conditions do not hold.
 */
public class DependencyException extends InstallException
{
	public DependencyException(DependencyStatus status)
	{
		super(status);
	}

	public IDependencyStatus getDependencyStatus()
	{
		return (IDependencyStatus)getStatus();
	}
}
