/*
 * Removes, from the application registry, the record that one patch of an application depends on
 * another patch. init requires all three attributes before execute runs. execute resolves them
 * through the getters, names the task on the progress monitor, delegates to ApplicationHelper and
 * reports one unit of work.
 */
package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class RemovePatchDependency extends AComponent implements IApplicationRegistryAction
{
	private String application = null;
	private String number      = null;
	private String dependency  = null;

	// ===============================================================================================
	// IDirective interface methods
	// ===============================================================================================
	
	public void init()
	{
		if (this.application == null) throw new AttributeNotSetException(this, "application");
		if (this.number     == null) throw new AttributeNotSetException(this, "number");
		if (this.dependency == null) throw new AttributeNotSetException(this, "dependency");
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public void setDependency(String dependency)
	{
		this.dependency = dependency;
	}

	public String getApplication()
	{
		return replaceProperties(this.application);
	}
	
	public String getNumber()
	{
		return ApplicationHelper.getInstance().padString(replaceProperties(this.number), 3, '0', false);
	}

	public String getDependency()
	{
		// The dependency is normalized with the same padString call as the patch number, so both
		// patch identifiers are passed to the registry in the same form.
		return ApplicationHelper.getInstance().padString(replaceProperties(this.dependency), 3, '0', false);
	}
	
	/**
	 * Relies on init having run first, since execute itself does not check for unset attributes.
	 */
	public void execute(IProgressMonitor monitor)
	{
		String application = getApplication();
		String number      = getNumber();
		String dependency  = getDependency();
		
		monitor.setTaskName("Removing patch dependency information for patch \"" + number +
				                  "\" for application " + "\"" + application + "\" to application registry.");		
				
		// Arguments go in the order application, patch, dependency.
		ApplicationHelper.getInstance().removePatchDependency(application, number, dependency);
		monitor.worked(1);
	}
}
