package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Thrown when a method is called that the class does not support; the message names the one to
 * use instead.
 */
public class XIncorrectMethodCall extends RuntimeException
{
	public XIncorrectMethodCall(String class_name, String called, String use_instead)
	{
		super(class_name + "." + called + " must not be called; use " + use_instead);
	}
}
