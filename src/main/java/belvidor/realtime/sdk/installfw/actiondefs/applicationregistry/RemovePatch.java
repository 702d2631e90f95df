/*
 * Removes a single patch record for an application from the application registry. init requires
 * both the application and the patch number. execute resolves them through the getters, names the
 * task on the progress monitor, delegates the removal to ApplicationHelper and reports one unit of
 * work.
 */
package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class RemovePatch extends AComponent implements IApplicationRegistryAction
{
	private String application = null;
	private String number      = null;
	
	// ===============================================================================================
	// IDirective interface methods
	// ===============================================================================================
	
	public void init()
	{
		if (this.application == null) throw new AttributeNotSetException(this, "application");
		if (this.number     == null) throw new AttributeNotSetException(this, "number");
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getApplication()
	{
		return replaceProperties(this.application);
	}
	
	public String getNumber()
	{
		// The number goes through padString with length 3 and fill '0'. RemovePatchDependency and
		// the Application condition use the same call, so patch numbers are normalized alike
		// wherever they are looked up.
		return ApplicationHelper.getInstance().padString(replaceProperties(this.number), 3, '0', false);
	}
	
	public void execute(IProgressMonitor monitor)
	{
		String application = getApplication();
		String number      = getNumber();
		
		monitor.setTaskName("Removing information for patch \"" + number +
				  				  "\"  for application " + "\"" + application + "\" from application registry.");		
		ApplicationHelper.getInstance().removePatch(application, number);
		monitor.worked(1);		
	}
}
