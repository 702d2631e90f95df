package belvidor.realtime.sdk.installfw.actiondefs.sql;

import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * A child of an &lt;sql&gt; element, run with the name of the element's datasource.
 */
public interface ISqlAction
{
	/**
	 * Check the settings before anything executes.
	 */
	void init();

	/**
	 * Whether the action is to execute.
	 */
	boolean shouldExecute();

	/**
	 * Execute the action on the named datasource.
	 */
	void execute(IProgressMonitor monitor, String datasource);
}
