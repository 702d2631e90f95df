package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes of an input stream to an output stream until the input ends or stop is called.
 * An I/O error ends the copy quietly.
 */
public class StreamInjector implements Runnable {
	private InputStream input_stream;
	private OutputStream output_stream;
	private boolean close_when_exhausted;
	private boolean auto_flush = false;
	private volatile boolean stopped = false;

	/**
	 * @param close_when_exhausted Whether the output is closed when the input ends.
	 */
	public StreamInjector(InputStream input_stream, OutputStream output_stream, boolean close_when_exhausted) {
		this.input_stream = input_stream;
		this.output_stream = output_stream;
		this.close_when_exhausted = close_when_exhausted;
	}

	/**
	 * @param auto_flush Whether the output is flushed after each write.
	 */
	public void setAutoFlush(boolean auto_flush) {
		this.auto_flush = auto_flush;
	}

	public void stop() {
		stopped = true;
	}

	public void run() {
		byte[] buffer = new byte[4096];

		try {
			int length;

			while(!stopped && (length = input_stream.read(buffer)) != -1) {
				output_stream.write(buffer, 0, length);

				if(auto_flush) {
					output_stream.flush();
				}
			}

			if(!stopped && close_when_exhausted) {
				output_stream.close();
			}
		}
		catch(IOException e) {
			
		}
	}
}
