package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects the standard streams of a child process while it runs.
 */
public interface IProcessStreamHandler {
	/**
	 * @param input_stream The process's standard input.
	 */
	public void setInputStream(OutputStream input_stream) throws IOException;

	/**
	 * @param output_stream The process's standard output.
	 */
	public void setOutputStream(InputStream output_stream) throws IOException;

	/**
	 * @param error_stream The process's standard error.
	 */
	public void setErrorStream(InputStream error_stream) throws IOException;

	public void start() throws IOException;

	public void stop();
}
