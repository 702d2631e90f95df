package belvidor.realtime.sdk.installfw.actiondefs.sql;

import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * An action of a &lt;registry&gt; element: it changes the database of a datasource and records
 * the change in the database registry.
 */
public interface IRegistryAction
{
	/**
	 * Check the settings before anything executes.
	 */
	void init();

	/**
	 * Execute the action on the named datasource.
	 */
	void execute(IProgressMonitor monitor, String datasource);
}
