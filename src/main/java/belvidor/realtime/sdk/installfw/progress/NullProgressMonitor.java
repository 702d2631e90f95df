/*
 * Serves where a monitor is required but no progress is wanted; every method returns at once
 * without effect.
 */
package belvidor.realtime.sdk.installfw.progress;

/**
 * A monitor that ignores all progress.
 */
public class NullProgressMonitor implements IProgressMonitor
{
	public void startTask(String name, int total_work)
	{
	}

	public void worked(double work)
	{
	}

	public void done()
	{
	}

	public void setTaskName(String name)
	{
	}

	public void subTask(String name)
	{
	}
}
