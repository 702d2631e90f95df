package belvidor.realtime.sdk.installfw.loggers;

import java.io.PrintStream;

import belvidor.realtime.sdk.installfw.core.IListener;
import belvidor.realtime.sdk.installfw.core.IStatus;

/**
 * A listener that writes the events of a project to print streams.
 */
public interface ILogger extends IListener
{
	void actionStarted(IStatus status);
	void actionFinished(IStatus status);
	void setOutputPrintStream(PrintStream output_stream);
	void setErrorPrintStream(PrintStream error_stream);
	void setSeverity(int severity);
}
