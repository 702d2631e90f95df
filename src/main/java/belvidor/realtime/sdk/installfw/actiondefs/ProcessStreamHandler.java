package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Default implementation of the {@link IProcessStreamHandler} interface.
 * 
 */
public class ProcessStreamHandler implements IProcessStreamHandler {
	private Thread		   output_thread = null;
	private Thread		   error_thread = null;
	private StreamInjector stream_injector = null;
	
	private OutputStream   output_stream = null;
	private OutputStream   error_stream = null;
	private InputStream	   input_stream = null;
	
	/**
	 * Creates a new stream handler such that the output stream and error stream are
	 * redirected to <code>System.out</code> and <code>System.err</code> respectively.
	 * There will be no input stream of this process.
	 */
	public ProcessStreamHandler() {
		this(System.out, System.err);
	}
	
	/**
	 * Creates a new stream handler with the specified output stream, which also receives
	 * the error stream. The input stream is closed.
	 * 
	 * @param output_stream The output stream.
	 */
	public ProcessStreamHandler(OutputStream output_stream) {
		this(output_stream, output_stream);
	}
	
	/**
	 * Creates a new stream handler with the specified output stream and error stream. The input stream
	 * is closed.
	 * 
	 * @param output_stream
	 * @param error_stream
	 */
	public ProcessStreamHandler(OutputStream output_stream, OutputStream error_stream) {
		this(output_stream, error_stream, null);
	}

	/**
	 * Creates a new stream handler with the specified output stream, error stream and input stream.
	 * 
	 * @param output_stream
	 * @param error_stream
	 * @param intput_stream
	 */
	public ProcessStreamHandler(OutputStream output_stream, OutputStream error_stream, InputStream intput_stream) {
		this.output_stream = output_stream;
		this.error_stream = error_stream;
		this.input_stream = intput_stream;
	}
	
	/**
	 * The argument is the process's stdin. Without configured input it is closed at once so the
	 * process sees end of input, and close errors are ignored.
	 */
	public void setInputStream(OutputStream input_stream) throws IOException {
		if(this.input_stream == null) {
			// No input provided to us.
			try {
				if(input_stream != null) {
					input_stream.close(); // No input will be provided.
				}
			}
			catch(IOException e) {
				
			}
			
			return;
		}
		
		// true closes the process's stdin once the source is exhausted. Auto-flush pushes each
		// chunk through so the process gets it without waiting for a buffer to fill.
		stream_injector = createInputStreamInjector(this.input_stream, input_stream, true);
	}
	
	public void setOutputStream(InputStream output_stream) throws IOException {
		// false leaves the target open, which keeps System.out usable after the process ends.
		output_thread = createStreamInjector(output_stream, this.output_stream, false);
	}

	public void setErrorStream(InputStream error_stream) throws IOException {
		// With no error target, no error thread is created.
		if(this.error_stream == null) {
			return;
		}
		
		error_thread = createStreamInjector(error_stream, this.error_stream, false);
	}

	/**
	 * The set*Stream methods must run first, because they create the threads started here.
	 */
	public void start() throws IOException {
		output_thread.start();
		if(error_thread != null) {
			error_thread.start();
		}
		
		// Input stream injection must be done in the background as the process
		// might not consume all of the input.
		if(stream_injector != null) {
			Thread input_thread = new Thread(stream_injector);
			input_thread.setDaemon(true); // Must not keep the JVM alive.
			input_thread.start();
		}
	}

	public void stop() {
		try {
			// Both copier threads are joined before flushing, so all process output reaches the
			// targets first. Interrupts while joining are ignored.
			output_thread.join();
		}
		catch(InterruptedException e) {
			
		}
		
		try {
			if(error_thread != null) {
				error_thread.join();
			}
		}
		catch(InterruptedException e) {
			
		}
		
		if(stream_injector != null) {
			stream_injector.stop();
		}
		
		try {
			output_stream.flush();
		}
		catch(IOException e) {
			
		}

		try {
			if(error_stream != null) {
				error_stream.flush();
			}
		}
		catch(IOException e) {
			
		}
	}
	
	/**
	 * Constructs and returns a thread (associated with a {@link StreamInjector}) that injects
	 * data from the specified input stream to the specified output stream.
	 * 
	 * @param input_stream
	 * @param output_stream
	 * @param close_when_exhausted
	 * @return the stream injector thread.
	 */
	protected Thread createStreamInjector(InputStream input_stream, OutputStream output_stream, boolean close_when_exhausted) {
		Thread stream_injector = new Thread(new StreamInjector(input_stream, output_stream, close_when_exhausted));
		// Daemon threads, so a copier blocked on a stream never keeps the JVM alive.
		stream_injector.setDaemon(true);
		return stream_injector;
	}
	
	/**
	 * Constructs and returns a {@link StreamInjector} that injects data from the specified input stream
	 * to the specified output stream.
	 * 
	 * @param input_stream
	 * @param output_stream
	 * @param close_when_exhausted
	 * @return the stream injector.
	 */
	protected StreamInjector createInputStreamInjector(InputStream input_stream, OutputStream output_stream, boolean close_when_exhausted) {
		StreamInjector stream_injector = new StreamInjector(input_stream, output_stream, close_when_exhausted);
		
		stream_injector.setAutoFlush(true);
		
		return stream_injector;
	}
}
