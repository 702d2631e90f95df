/*
 * An immutable file, line and column triple; toString joins them with colons, such as
 * "setup.xml:12:5". The loader uses 0 and 0 when no position is known.
 */
package belvidor.realtime.sdk.installfw.core;

/**
 * A place in an install file.
 */
public class Location
{
	private final String file;
	private final int line;
	private final int column;

	public Location(String file, int line, int column)
	{
		this.file = file;
		this.line = line;
		this.column = column;
	}

	public String getFilename()
	{
		return file;
	}

	public int getLineNumber()
	{
		return line;
	}

	public int getColumnNumber()
	{
		return column;
	}

	public String toString()
	{
		return file + ":" + line + ":" + column;
	}
}
