package belvidor.realtime.sdk.installfw.actiondefs.dependencies;

import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.Status;

/**
 * The status of a failed dependency: the given status's text, severity, category and exception,
 * with the project and location of the dependency.
 */
public class DependencyStatus extends Status implements IDependencyStatus
{
	public DependencyStatus(Dependency dependency, IStatus status)
	{
		super(dependency.getProject(), dependency, dependency.getLocation(), status.getTitle(), status.getMessage(),
			status.getSeverity(), status.getCategory(), status.getException());
	}
}
