package belvidor.realtime.sdk.installfw.core;

/**
 * Receives the notifications of a project.
 */
public interface IListener
{
	void projectStarted(IStatus status);
	void projectFinished(IStatus status);
	void messageLogged(IStatus status);
}
