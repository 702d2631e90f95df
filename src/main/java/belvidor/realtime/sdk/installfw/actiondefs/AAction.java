package belvidor.realtime.sdk.installfw.actiondefs;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Base of every action. The project configures, initialises and then executes its actions; each
 * step does nothing unless a subclass overrides it.
 */
public abstract class AAction extends AComponent
{
	private String progress = null;

	public void configure()
	{
	}

	public void init()
	{
	}

	public void execute(IProgressMonitor monitor)
	{
	}

	public boolean shouldExecute()
	{
		return true;
	}

	public void setProgress(String progress)
	{
		this.progress = progress;
	}

	public String getProgress()
	{
		return replaceProperties(progress);
	}

	/**
	 * The number of units of work this action reports to its monitor.
	 */
	public int getProgressSize()
	{
		return 1;
	}
}
