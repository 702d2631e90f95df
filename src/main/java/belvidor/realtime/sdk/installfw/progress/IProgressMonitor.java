package belvidor.realtime.sdk.installfw.progress;

/**
 * Receives the progress of the running actions.
 */
public interface IProgressMonitor
{
	void startTask(String name, int total_work);
	void worked(double work);
	void done();
	void setTaskName(String name);
	void subTask(String name);
}
