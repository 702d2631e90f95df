/*
 * Removes one application's entry from the application registry as an install action. The name is
 * set as an attribute and init rejects it when missing. execute then resolves the name, reports
 * the task to the progress monitor and hands the removal to ApplicationHelper.
 */
package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class RemoveApplication extends AComponent implements IApplicationRegistryAction
{
	private String name = null;
	
	// ===============================================================================================
	// IDirective interface methods
	// ===============================================================================================
	
	public void init()
	{
		if (this.name == null) throw new AttributeNotSetException(this, "name");
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return replaceProperties(name);
	}

	public void execute(IProgressMonitor monitor)
	{
		// Resolved once and reused for both the message and the removal, so both see the same
		// value.
		String name = getName();

		monitor.setTaskName("Removing \"" + name + "\" application information from application registry.");
		ApplicationHelper.getInstance().removeApplication(name);
		monitor.worked(1);
	}
}
