package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * An action of the application registry container: checked once before Setup runs, then executed
 * on the registry the container has loaded.
 */
public interface IApplicationRegistryAction
{
	void init();

	void execute(IProgressMonitor monitor);
}
