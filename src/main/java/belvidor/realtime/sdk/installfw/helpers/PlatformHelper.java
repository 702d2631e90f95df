/*
 * Reads the OS name, architecture and version once, lower-cased, when the class loads and matches
 * them on request; isFamily tells windows and netware apart by name but dos and unix by path
 * separator, and isPlatform joins those checks.
 */
package belvidor.realtime.sdk.installfw.helpers;

import java.io.File;

/**
 * Facts about the operating system the installer runs on.
 */
public class PlatformHelper
{
	public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	public static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();
	public static final String OS_VERSION = System.getProperty("os.version").toLowerCase();

	private static PlatformHelper instance = null;

	public static synchronized PlatformHelper getInstance()
	{
		if (instance == null)
		{
			instance = new PlatformHelper();
		}

		return instance;
	}

	/**
	 * Families: windows, dos, netware and unix.
	 */
	public boolean isFamily(String family)
	{
		family = family.toLowerCase();

		if (family.equals("windows"))
		{
			return OS_NAME.contains("windows");
		}
		else if (family.equals("dos"))
		{
			// Any system whose path separator is ";" counts, so a Windows machine is in both the
			// windows and the dos families.
			return File.pathSeparator.equals(";");
		}
		else if (family.equals("netware"))
		{
			return OS_NAME.contains("netware");
		}
		else if (family.equals("unix"))
		{
			return File.pathSeparator.equals(":") && !OS_NAME.contains("openvms");
		}

		return false;
	}

	/**
	 * Every argument that is not null must match, ignoring case.
	 */
	public boolean isPlatform(String family, String name, String arch, String version)
	{
		// Names are compared whole, so "Linux" matches but "Lin" does not.
		return (family == null || isFamily(family))
			&& (name == null || name.equalsIgnoreCase(OS_NAME))
			&& (arch == null || arch.equalsIgnoreCase(OS_ARCH))
			&& (version == null || version.equalsIgnoreCase(OS_VERSION));
	}
}
