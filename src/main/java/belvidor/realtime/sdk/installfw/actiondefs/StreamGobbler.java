/*
 * Reads an input stream line by line on its own thread and collects the text in a buffer, with an
 * I/O error's stack trace appended in place of the rest. getBuffer can be read at any time and
 * returns the text read so far, while isComplete reports when reading has ended.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class StreamGobbler extends Thread {
	private String line_sep = System.getProperty("line.separator");
	private InputStream is;
	private StringBuffer buffer = new StringBuffer();
	private boolean is_complete = false;
	private Object is_complete_mutex = new Object();

	public StreamGobbler(InputStream is) {
		this.is = is;
		setName("StreamGobbler" + System.identityHashCode(this));
	}

	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;

			while((line = br.readLine()) != null) {
				// readLine drops each line terminator, so the platform separator is added back
				// after every line.
				buffer.append(line + line_sep);
			}
		}
		catch(IOException e) {
			// The stack trace becomes part of the output.
			ByteArrayOutputStream os = new ByteArrayOutputStream(512);
			e.printStackTrace(new PrintWriter(os, true));
			buffer.append(os.toString());
		}
		finally {
			// Set in finally so the flag turns true even after an I/O error.
			synchronized(is_complete_mutex) {
				is_complete = true;
			}
		}
	}

	public String getBuffer() {
		return buffer.toString();
	}

	public boolean isComplete() {
		synchronized(is_complete_mutex) {
			return is_complete;
		}
	}
}
