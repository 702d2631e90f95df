/*
 * Stand-in for a Windows registry key. The registry is a properties file named by the system
 * property belvidor.registry.file, whose keys are ROOT\key\value (backslashes doubled in the file,
 * ROOT one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS), matched
 * ignoring case. Without the file every key is absent. It only reads.
 */
package belvidor.realtime.sdk.util.win32;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RegistryKey
{
	private static final String[] ROOTS = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS" };

	private final Map<String, String> values = new HashMap<String, String>();

	public RegistryKey(int root, String key, int access) throws RegistryException
	{
		if (root < 0 || root >= ROOTS.length)
		{
			throw new RegistryException("Unknown registry root " + root + ".");
		}

		String prefix = (ROOTS[root] + "\\" + key + "\\").toLowerCase();

		for (Map.Entry<Object, Object> entry : load().entrySet())
		{
			String name = ((String)entry.getKey()).toLowerCase();

			if (name.startsWith(prefix) && name.indexOf('\\', prefix.length()) < 0)
			{
				values.put(name.substring(prefix.length()), (String)entry.getValue());
			}
		}

		if (values.isEmpty())
		{
			throw new RegistryException("Registry key \"" + ROOTS[root] + "\\" + key + "\" does not exist.");
		}
	}

	public String getStringValue(String name) throws RegistryException
	{
		String value = values.get(name.toLowerCase());

		if (value == null)
		{
			throw new RegistryException("Registry value \"" + name + "\" does not exist.");
		}

		return value;
	}

	public void close()
	{
	}

	static Properties load() throws RegistryException
	{
		Properties properties = new Properties();
		String file = System.getProperty("belvidor.registry.file");

		if (file != null)
		{
			try (InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
			catch (IOException e)
			{
				throw new RegistryException("Unable to read the registry file \"" + file + "\": " + e.getMessage());
			}
		}

		return properties;
	}
}
