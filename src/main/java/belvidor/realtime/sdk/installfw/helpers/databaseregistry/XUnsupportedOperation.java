package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Thrown when an operation is not supported on a database platform.
 */
public class XUnsupportedOperation extends RuntimeException
{
	public XUnsupportedOperation(String message)
	{
		super(message);
	}
}
