/*
 * Stand-in for the Windows service manager and account rights, kept in the registry stand-in's
 * properties file (see RegistryKey): a service's state (started, stopped or paused) is the value
 * HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Services\<name>\State. An account is known when it
 * has the value HKEY_LOCAL_MACHINE\SECURITY\Accounts\<domain>\<user>\Password; its rights are the
 * comma-separated value Rights beside it. A granted right is appended to the file as a new Rights
 * line, which overrides the old one.
 */
package belvidor.realtime.sdk.util.win32;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class ServiceManager
{
	private static final String SERVICES = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\";
	private static final String ACCOUNTS = "HKEY_LOCAL_MACHINE\\SECURITY\\Accounts\\";

	/**
	 * The service's state, null when it has none.
	 */
	public static String getServiceState(String name) throws RegistryException
	{
		Properties registry = RegistryKey.load();
		String key = find(registry, SERVICES + name + "\\State");

		return key == null ? null : registry.getProperty(key);
	}

	/**
	 * Whether the account ("DOM\svc") holds the right; an unknown account throws.
	 */
	public static boolean hasAccountRight(String account, String right) throws RegistryException
	{
		Properties registry = RegistryKey.load();

		for (String held : registry.getProperty(rightsKey(registry, account), "").split(","))
		{
			if (held.trim().equalsIgnoreCase(right))
			{
				return true;
			}
		}

		return false;
	}

	public static void grantAccountRight(String account, String right) throws RegistryException
	{
		if (hasAccountRight(account, right))
		{
			return;
		}

		Properties registry = RegistryKey.load();
		String key = rightsKey(registry, account);
		String rights = registry.getProperty(key, "").trim();
		Properties line = new Properties();
		line.setProperty(key, rights.isEmpty() ? right : rights + "," + right);

		try (OutputStream out = new FileOutputStream(System.getProperty("belvidor.registry.file"), true))
		{
			out.write('\n');
			line.store(out, null);
		}
		catch (IOException e)
		{
			throw new RegistryException("Unable to write the registry file: " + e.getMessage());
		}
	}

	/**
	 * Logs the account on as a service would; an unknown account or a wrong password throws.
	 */
	public static void logonAsService(String user, String domain, String password) throws RegistryException
	{
		Properties registry = RegistryKey.load();

		if (!registry.getProperty(passwordKey(registry, domain + "\\" + user)).equals(password))
		{
			throw new RegistryException("Logon failure: unknown user name or bad password.");
		}
	}

	private static String passwordKey(Properties registry, String account) throws RegistryException
	{
		String key = find(registry, ACCOUNTS + account + "\\Password");

		if (key == null)
		{
			throw new RegistryException("The account \"" + account + "\" does not exist.");
		}

		return key;
	}

	/**
	 * The Rights key as the file spells it, so that an appended line overrides it.
	 */
	private static String rightsKey(Properties registry, String account) throws RegistryException
	{
		passwordKey(registry, account);
		String key = find(registry, ACCOUNTS + account + "\\Rights");

		return key == null ? ACCOUNTS + account + "\\Rights" : key;
	}

	private static String find(Properties registry, String key)
	{
		for (String name : registry.stringPropertyNames())
		{
			if (name.equalsIgnoreCase(key))
			{
				return name;
			}
		}

		return null;
	}
}
