/*
 * Forwards a child task's progress to a parent monitor, capped at a fixed number of the parent's
 * ticks; task and subtask names pass straight through.
 */
package belvidor.realtime.sdk.installfw.progress;

/**
 * Passes a task's work on to its parent scaled to a fixed number of the parent's ticks.
 */
public class SubProgressMonitor implements IProgressMonitor
{
	private final IProgressMonitor parent;
	private final int ticks;
	private double scale = 0;
	private double sent = 0;
	private boolean done = false;

	public SubProgressMonitor(IProgressMonitor parent, int ticks)
	{
		this.parent = parent;
		this.ticks = ticks;
	}

	public void startTask(String name, int total_work)
	{
		// For example, 10 ticks over a total of 40 gives a scale of 0.25. A zero or negative total
		// leaves the scale at 0, so worked sends nothing and only done reports.
		scale = total_work <= 0 ? 0 : (double)ticks / total_work;

		if (name != null && name.length() > 0)
		{
			parent.setTaskName(name);
		}
	}

	public void worked(double work)
	{
		// Caps each report at the ticks not yet sent, so the parent never receives more than ticks
		// in all.
		double amount = Math.min(work * scale, ticks - sent);

		if (amount > 0)
		{
			sent += amount;
			parent.worked(amount);
		}
	}

	public void done()
	{
		// The flag keeps a second call from reporting again after the remainder has been topped
		// up.
		if (done)
		{
			return;
		}

		done = true;

		if (ticks - sent > 0)
		{
			parent.worked(ticks - sent);
			sent = ticks;
		}
	}

	public void setTaskName(String name)
	{
		parent.setTaskName(name);
	}

	public void subTask(String name)
	{
		parent.subTask(name);
	}
}
