package belvidor.realtime.sdk.installfw.typedefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import belvidor.realtime.sdk.installfw.core.AComponent;

/**
 * A command line split into arguments, while respecting quotation marks.
 */
public class CommandLine {	
	
	/**
	 * The executable to run, with path separators normalised for the platform.
	 */
	private String executable = null;
	
	/** The Argument class represents an argument on an external program command line. The value attribute contains the actual command-line argument.
	 * <br><b>Usage example:</b>
	 * <pre>
	 * &lt;arg value=&quot;a&quot; /&gt;
	 * </pre>
	 * <br>
	 */
	public static class Argument extends AComponent {
		/**
		 * Null until a setter runs. Each setter replaces the whole array and never appends to it.
		 */
		private String[] parts = null;

		/**
		 * Set a literal value for the argument. A single argument is created regardless of spaces contained within the value.
		 * 
		 * @param value a single literal argument
		 */
		public void setValue(String value)
		{
			// Kept as one element even when the value holds spaces or quotes, unlike
			// setCommandLine.
			parts = new String[] { value };
		}

		/**
		 * Set the line to tokenize and add to the argument info.
		 */
		public void setCommandLine(String command_line)
		{
			// A null line leaves any earlier parts unchanged.
			if (command_line == null)
				return;
			
			parts = CommandLine.parseCommandLine(command_line);
		}
	}
	
	/**
	 * Split the command line into arguments, respecting single and double quotes.
	 */
	public static String[] parseCommandLine(String command_line) {
		// Null and empty input both give an empty array, never null.
		if (command_line == null || command_line.length() == 0)
			return new String[0];

		StringTokenizer tokenizer;
		String next_token;
		final int normal = 0;
		final int in_quote = 1;
		final int in_double_quote = 2;
		int state = normal;
		
		/* tokenize the line for quoting and white space breaks */
		tokenizer = new StringTokenizer(command_line, "\"' ", true);

		List arg_list = new ArrayList();
		StringBuffer token_buffer = new StringBuffer();
		// Marks that a quoted section has just closed, so an empty pair still produces an empty
		// argument.
		boolean last_token_quoted = false;
		// Example: a 'b c' "" gives three arguments: a, then b c, then an empty string. Text glued
		// to a quote joins it, so ab'c d' gives abc d.
		while (tokenizer.hasMoreTokens()) {
			next_token = tokenizer.nextToken();

			switch (state) {
			case in_quote:
				if ("'".equals(next_token)) {
					last_token_quoted = true;
					state = normal;
				} else {
					token_buffer.append(next_token);
				}
				break;

			case in_double_quote:
				if ("\"".equals(next_token)) {
					last_token_quoted = true;
					state = normal;
				} else {
					token_buffer.append(next_token);
				}
				break;

			default:
				/* normal */
				if ("'".equals(next_token))
					state = in_quote;
				else if ("\"".equals(next_token))
					state = in_double_quote;
				else if (" ".equals(next_token)) {
					// Runs of spaces add nothing, because an empty buffer without a preceding
					// quote is skipped.
					if (last_token_quoted || token_buffer.length() != 0) {
						arg_list.add(token_buffer.toString());
						token_buffer = new StringBuffer();
					}
				} else
					token_buffer.append(next_token);

				// Any token read outside quotes clears the flag, so a closed quote only counts
				// until the next token.
				last_token_quoted = false;
				break;
			}
		}

		// An unclosed quote keeps its text, and the rest of the line ends up in the final
		// argument.
		if (last_token_quoted || token_buffer.length() != 0)
			arg_list.add(token_buffer.toString());

		return (String[]) arg_list.toArray(new String[arg_list.size()]);
	}
	
	public CommandLine(String command_line) {
		String command_line_array[] = CommandLine.parseCommandLine(command_line);
		
		// A null or empty line leaves the executable null.
		if (command_line_array != null && command_line_array.length > 0) {
			setExecutable(command_line_array[0]);
			
			for (int i = 1; i < command_line_array.length; i ++) {
				
			}
		}
	}
	
	/**
	 * Set the executable to run. Path separators are normalised to {@link File#separatorChar}; null or empty input is ignored.
	 * 
	 * @param executable the executable to run on the platform.
	 */
	public void setExecutable(String executable) {
		// Null or empty input keeps any executable already set.
		if (executable == null || executable.length() == 0)
			return;
		
		/* normalise */
		executable = executable.replace('/', File.separatorChar);
		// Both separators map to the platform's. On a platform using '/', a\b/c becomes a/b/c.
		executable = executable.replace('\\', File.separatorChar);
		this.executable = executable;
	}
}
