/*
 * Keeps one registry shared by every caller through a static field, which loadRegistry and
 * clearRegistry replace as a whole and saveRegistry writes out. The add methods find their
 * application or patch through getApplication and getPatch, which throw InstallException when it
 * is absent. The remove methods instead do nothing for an unknown application or patch. The
 * version methods split dotted numbers and treat a missing segment as "0".
 */
package belvidor.realtime.sdk.installfw.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Holds the application registry the registry actions work on, and compares and splits version
 * numbers such as 6.6.3.
 */
public class ApplicationHelper
{
	/**
	 * Created eagerly; the private constructor keeps it the only instance.
	 */
	private static final ApplicationHelper instance = new ApplicationHelper();

	/**
	 * The current registry; empty until one is loaded, never null.
	 */
	private static ApplicationRegistry registry = new ApplicationRegistry();

	private ApplicationHelper()
	{
	}

	public static ApplicationHelper getInstance()
	{
		return instance;
	}

	/**
	 * Returns the registry current at call time; a caller that keeps this reference still holds
	 * the old object after loadRegistry or clearRegistry swaps in a new one.
	 */
	public static ApplicationRegistry getRegistryInstance()
	{
		return registry;
	}

	/**
	 * Reads a new registry from the stream (which is closed) and makes it the current one.
	 */
	public void loadRegistry(InputStream in) throws IOException
	{
		// The new registry is filled first and only then swapped in, so if load throws, the
		// current registry stays as it was.
		ApplicationRegistry loaded = new ApplicationRegistry();
		loaded.load(in);
		registry = loaded;
	}

	public void clearRegistry()
	{
		registry = new ApplicationRegistry();
	}

	public void saveRegistry(OutputStream out) throws IOException
	{
		registry.save(out);
	}

	/**
	 * Registers the application, replacing one of the same name. Null collections mean empty.
	 */
	public void addApplication(String name, String description, String version, String previousVersion,
		String installType, String edition, String locationDir, boolean licensed, List rollbackScripts,
		List rollbackClasspath, List uninstallScripts, List uninstallClasspath, Map dependencies, Map patches)
	{
		registry.addApplicationDefn(new ApplicationRegistry.ApplicationDefn(name, description, version,
			previousVersion, installType, edition, locationDir, licensed, rollbackScripts, rollbackClasspath,
			uninstallScripts, uninstallClasspath, dependencies, patches));
	}

	public void removeApplication(String name)
	{
		registry.removeApplicationDefn(name);
	}

	public void addPatch(String application, String number, String description)
	{
		// Throws for an unknown application; put replaces any patch already recorded under that
		// number with a new definition.
		getApplication(application).getPatches().put(number, new ApplicationRegistry.PatchDefn(number, description, null, null, null));
	}

	public void removePatch(String application, String number)
	{
		// Unlike the add methods, removal tolerates an unknown application and simply returns.
		ApplicationRegistry.ApplicationDefn app = registry.getApplicationDefn(application);

		if (app != null)
		{
			app.getPatches().remove(number);
		}
	}

	public void addPatchUninstallScript(String application, String number, String script)
	{
		// getPatch throws if either the application or the patch is missing; append skips a script
		// already listed.
		append(getPatch(application, number).getUninstallScripts(), script);
	}

	public void addPatchUninstallClasspath(String application, String number, String classpath)
	{
		append(getPatch(application, number).getUninstallClasspath(), classpath);
	}

	public void addPatchDependency(String application, String number, String dependsOn)
	{
		getPatch(application, number).getDependencies().put(dependsOn, new ApplicationRegistry.PatchDependencyDefn(dependsOn));
	}

	public void removePatchDependency(String application, String number, String dependsOn)
	{
		ApplicationRegistry.ApplicationDefn app = registry.getApplicationDefn(application);
		// The conditional avoids dereferencing a missing application; a missing patch then also
		// ends in doing nothing.
		ApplicationRegistry.PatchDefn patch = app == null ? null : app.getPatches().get(number);

		if (patch != null)
		{
			patch.getDependencies().remove(dependsOn);
		}
	}

	public void addApplicationDependency(String application, String dependsOnApp, String minVersion)
	{
		getApplication(application).getDependencies().put(dependsOnApp, new ApplicationRegistry.ApplicationDependencyDefn(dependsOnApp, minVersion));
	}

	public void removeApplicationDependency(String application, String dependsOnApp)
	{
		ApplicationRegistry.ApplicationDefn app = registry.getApplicationDefn(application);

		if (app != null)
		{
			app.getDependencies().remove(dependsOnApp);
		}
	}

	public void addRollbackScript(String application, String script)
	{
		append(getApplication(application).getRollbackScripts(), script);
	}

	public void addRollbackClasspath(String application, String classpath)
	{
		append(getApplication(application).getRollbackClasspath(), classpath);
	}

	public void addUninstallScript(String application, String script)
	{
		append(getApplication(application).getUninstallScripts(), script);
	}

	public void addUninstallClasspath(String application, String classpath)
	{
		append(getApplication(application).getUninstallClasspath(), classpath);
	}

	/**
	 * Pads the value with the character up to the width, on the left or (right == true) on the
	 * right. Null stays null; a value as long as the width or longer is returned unchanged.
	 */
	public String padString(String value, int width, char pad, boolean right)
	{
		// A width of zero or less also returns the value unchanged.
		if (value == null || value.length() >= width)
		{
			return value;
		}

		StringBuilder padding = new StringBuilder();

		// Adds width minus length characters, e.g. "7" with width 3 and pad '0' on the left gives
		// "007".
		for (int i = value.length(); i < width; i++)
		{
			padding.append(pad);
		}

		return right ? value + padding : padding + value;
	}

	/**
	 * Compares two versions segment by segment: -1, 0 or 1 as the first is lower, equal or
	 * higher. Missing segments count as "0"; numeric segments compare as numbers, others as text
	 * ignoring case. Null is below any version.
	 */
	public int compareVersions(String version1, String version2)
	{
		if (version1 == null || version2 == null)
		{
			// Both null compare equal here by reference.
			return version1 == version2 ? 0 : (version1 == null ? -1 : 1);
		}

		// split drops trailing empty strings, so "6.6." yields two segments and compares equal to
		// "6.6".
		String[] segments1 = version1.split("\\.");
		String[] segments2 = version2.split("\\.");

		for (int i = 0; i < Math.max(segments1.length, segments2.length); i++)
		{
			// Padding the shorter side with "0" makes "6.6" equal to "6.6.0".
			String segment1 = i < segments1.length ? segments1[i] : "0";
			String segment2 = i < segments2.length ? segments2[i] : "0";
			int result;

			// Numeric segments go through BigInteger so long digit runs cannot overflow and "10"
			// ranks above "9", e.g. 6.6.3 against 6.10 stops at the second segment with -1. A
			// segment such as "6a" falls back to text order.
			if (segment1.matches("[0-9]+") && segment2.matches("[0-9]+"))
			{
				result = new BigInteger(segment1).compareTo(new BigInteger(segment2));
			}
			else
			{
				result = segment1.compareToIgnoreCase(segment2);
			}

			if (result != 0)
			{
				// compareToIgnoreCase may return any magnitude, so signum narrows the result to -1
				// or 1.
				return Integer.signum(result);
			}
		}

		return 0;
	}

	public String getMajorVersion(String version)
	{
		return getSegment(version, 0);
	}

	public String getMinorVersion(String version)
	{
		return getSegment(version, 1);
	}

	public String getRealtimeMajorVersion(String version)
	{
		// Gives the same result as getMajorVersion.
		return getMajorVersion(version);
	}

	public String getRealtimeMinorVersion(String version)
	{
		return getMinorVersion(version);
	}

	private String getSegment(String version, int index)
	{
		// A null version or an index past the last segment gives "0"; for "6.6.3", index 1 gives
		// "6".
		String[] segments = version == null ? new String[0] : version.split("\\.");

		return index < segments.length ? segments[index] : "0";
	}

	private ApplicationRegistry.ApplicationDefn getApplication(String application)
	{
		ApplicationRegistry.ApplicationDefn app = registry.getApplicationDefn(application);

		if (app == null)
		{
			// The method declares no throws clause, so InstallException is unchecked and reaches
			// callers of every add method.
			throw new InstallException("Application \"" + application + "\" is not in the application registry.", Project.Severity.ERROR);
		}

		return app;
	}

	private ApplicationRegistry.PatchDefn getPatch(String application, String number)
	{
		ApplicationRegistry.PatchDefn patch = getApplication(application).getPatches().get(number);

		if (patch == null)
		{
			throw new InstallException("Patch \"" + number + "\" of application \"" + application + "\" is not in the application registry.", Project.Severity.ERROR);
		}

		return patch;
	}

	private void append(List<String> list, String entry)
	{
		// Keeps each list free of duplicates; the check scans the whole list.
		if (!list.contains(entry))
		{
			list.add(entry);
		}
	}
}
