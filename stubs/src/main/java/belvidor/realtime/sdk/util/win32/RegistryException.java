/*
 * Stand-in: part of the file-backed replacement for the Windows registry (see RegistryKey and the
 * README). It is not the real registry library.
 */
package belvidor.realtime.sdk.util.win32;

public class RegistryException extends Exception
{
	public RegistryException(String message)
	{
		super(message);
	}
}
