/*
 * Splits a path such as HKEY_LOCAL_MACHINE\a\b\v at its first and last backslash into root, key
 * and value name, opens the key and reads the value as a string; exists asks for it with a null
 * default.
 */
package belvidor.realtime.sdk.installfw.helpers;

import belvidor.realtime.sdk.util.win32.RegistryException;
import belvidor.realtime.sdk.util.win32.RegistryKey;

/**
 * Reads Windows registry values given as ROOT\key\value.
 */
public class RegistryHelper
{
	private static final String[] ROOTS = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS" };

	private static RegistryHelper instance = null;

	public static synchronized RegistryHelper getInstance()
	{
		if (instance == null)
		{
			instance = new RegistryHelper();
		}

		return instance;
	}

	public boolean exists(String path)
	{
		return getValue(path, null) != null;
	}

	/**
	 * The value, or the default when the root is unknown or the value cannot be read.
	 */
	public String getValue(String path, String default_value)
	{
		int first = path.indexOf('\\');
		int last = path.lastIndexOf('\\');

		// At least two backslashes are needed: "HKEY_USERS\v" has no key part and gives the
		// default.
		if (first < 0 || last <= first)
		{
			return default_value;
		}

		// The root's index in ROOTS is what RegistryKey receives, so the order of ROOTS matters.
		int root = java.util.Arrays.asList(ROOTS).indexOf(path.substring(0, first).toUpperCase());

		if (root < 0)
		{
			return default_value;
		}

		RegistryKey key = null;

		try
		{
			key = new RegistryKey(root, path.substring(first + 1, last), 1);

			return key.getStringValue(path.substring(last + 1));
		}
		catch (RegistryException e)
		{
			return default_value;
		}
		finally
		{
			if (key != null)
			{
				key.close();
			}
		}
	}
}
