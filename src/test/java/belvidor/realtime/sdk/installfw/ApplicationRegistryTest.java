/*
 * Tests the application registry block end to end. Each test writes a build file into a temporary
 * directory whose block points at reg/application_registry.xml. It runs that file through the
 * Install helper, then reloads the saved XML with ApplicationRegistry and checks its entries.
 * Successive run calls in one test share that file, so later runs act on what earlier ones saved.
 * Some cases instead run the installer in console or silent mode with scripted input and check the
 * exit code and printed output.
 */
package belvidor.realtime.sdk.installfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.env.ApplicationRegistry.ApplicationDefn;
import belvidor.realtime.sdk.env.ApplicationRegistry.PatchDefn;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * The application registry block and its actions, through the loader, read back from the file.
 */
public class ApplicationRegistryTest
{
	/**
	 * The location home/x/../app is relative and contains a .. step. Later it is expected as
	 * user.dir/home/app, so it is resolved and normalised when stored.
	 */
	private static final String APP = "<addapplication name=\"app\" description=\"App\" version=\"6.6.3\" installtype=\"new\""
		+ " locationdir=\"home/x/../app\" licensed=\"TRUE\" applicationedition=\"Visa\" previousversion=\"6.6.2\"/>\n";

	/**
	 * JUnit gives each test a fresh directory, so registry files never carry over between tests.
	 */
	@TempDir
	File dir;

	private File registry()
	{
		// The reg subdirectory does not exist at first; the first save creates it along with the
		// file.
		return new File(dir, "reg/application_registry.xml");
	}

	private String block(String actions)
	{
		return "<applicationregistry registry=\"" + registry() + "\">\n" + actions + "</applicationregistry>";
	}

	/**
	 * Runs the actions in a registry block in this JVM and reads the saved registry.
	 */
	private ApplicationRegistry run(String actions) throws Exception
	{
		// The registry is read back only after execution has saved it; a run that saves nothing
		// makes the load fail.
		Install.execute(Install.write(dir, block(actions)));
		ApplicationRegistry registry = new ApplicationRegistry();
		registry.load(new FileInputStream(registry()));
		return registry;
	}

	private static List<String> names(ApplicationRegistry registry)
	{
		List<String> names = new ArrayList<String>();
		// Names come in the registry's own iteration order, which the list assertions rely on.
		registry.getApplicationDefns().forEach(app -> names.add(app.getName()));
		return names;
	}

	@Test
	public void blockLoadsRunsWithRetryAndSaves() throws Exception
	{
		// The first run creates the registry. The second adds other beside app, which shows that
		// the saved file was loaded before the change rather than overwritten.
		run(APP);
		assertEquals(List.of("app", "other"), names(run(APP.replace("\"app\"", "\"other\""))));

		// The console answers are r, then i. The unknown application prompts Ignore, Retry or
		// Abort. Retry repeats the failing action, which prompts again, and Ignore moves on. That
		// gives exactly two prompts, and removeapplication still runs and saves.
		Install unknown = Install.run("r\ni\n", Install.write(dir, block(
			"<addrollbackscript application=\"none\" script=\"s\"/>\n<removeapplication name=\"other\"/>\n")).getPath(), "-mode", "console");
		assertEquals(0, unknown.exit, unknown.toString());
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
		// the number of occurrences even when the output ends with the prompt.
		assertEquals(2, unknown.out.split("Ignore, Retry or Abort", -1).length - 1, unknown.out);
		assertTrue(unknown.out.contains("Application \"none\" is not in the application registry."), unknown.out);
		assertTrue(Files.readString(registry().toPath()).contains("<application "), unknown.out);
		assertFalse(Files.readString(registry().toPath()).contains("other"), unknown.out);

		// A registry that cannot be parsed must be reported and left untouched, not replaced by a
		// fresh save.
		Files.writeString(registry().toPath(), "not xml");
		Install bad = Install.run(null, Install.write(dir, block(APP)).getPath(), "-mode", "console");
		assertTrue(bad.out.contains("Unable to load the application registry \"" + registry().getAbsolutePath() + "\"."), bad.toString());
		assertEquals("not xml", Files.readString(registry().toPath()));

		// Without the registry attribute, silent mode exits with code 2 and names the missing
		// attribute on stderr.
		Install unset = Install.run(null, Install.write(dir, "<applicationregistry>" + APP + "</applicationregistry>").getPath(), "-mode", "silent");
		assertEquals(2, unset.exit, unset.toString());
		assertTrue(unset.err.contains("\"registry\""), unset.toString());
	}

	@Test
	public void addApplicationStoresAndReplacesEntry() throws Exception
	{
		ApplicationDefn app = run(APP + "<addpatch application=\"app\" number=\"1\"/>\n").getApplicationDefn("app");
		// licensed=TRUE reads as true, and the location comes back absolute against user.dir.
		assertEquals("App|6.6.3|6.6.2|new|Visa|" + new File(System.getProperty("user.dir"), "home/app").getPath() + "|true",
			String.join("|", app.getDescription(), app.getVersion(), app.getPreviousVersion(), app.getInstallType(), app.getEdition(),
				app.getLocationDir(), String.valueOf(app.isLicensed())));
		assertTrue(app.isPatched());

		// A second add of the same name replaces the whole entry. licensed=yes reads as false, the
		// omitted edition reads as null, and the earlier patch is gone.
		app = run("<addapplication name=\"app\" description=\"App\" version=\"6.6.4\" installtype=\"upgrade\" locationdir=\"/opt/app\""
			+ " licensed=\"yes\"/>\n").getApplicationDefn("app");
		assertEquals("6.6.4|upgrade|/opt/app|false|null", String.join("|", app.getVersion(), app.getInstallType(),
			app.getLocationDir(), String.valueOf(app.isLicensed()), app.getEdition()));
		assertFalse(app.isPatched());
	}

	@Test
	public void removeApplicationRemovesEntry() throws Exception
	{
		run(APP + APP.replace("\"app\"", "\"other\""));
		// Removing a name that is not present leaves the remaining entry intact.
		assertEquals(List.of("other"), names(run("<removeapplication name=\"app\"/>\n<removeapplication name=\"none\"/>\n")));
	}

	@Test
	public void patchesAreStoredUnderPaddedNumbers() throws Exception
	{
		// Patch numbers are zero-padded to three digits: 3 becomes 003 and 12 becomes 012, while
		// 1234, already longer, stays as it is. Keys come back in that order, and the file stores
		// the padded form.
		ApplicationDefn app = run(APP + "<addpatch application=\"app\" number=\"3\" description=\"Three\"/>\n"
			+ "<addpatch application=\"app\" number=\"12\"/>\n<addpatch application=\"app\" number=\"1234\"/>\n").getApplicationDefn("app");
		assertEquals(List.of("003", "012", "1234"), new ArrayList<String>(app.getPatches().keySet()));
		assertEquals("Three", app.getPatches().get("003").getDescription());
		assertTrue(Files.readString(registry().toPath()).contains("number=\"003\""));

		// Removal pads its number too, so 3 removes 003, while the absent 99 leaves the other
		// patches as they were.
		app = run("<removepatch application=\"app\" number=\"3\"/>\n<removepatch application=\"app\" number=\"99\"/>\n").getApplicationDefn("app");
		assertEquals(List.of("012", "1234"), new ArrayList<String>(app.getPatches().keySet()));
	}

	@Test
	public void patchDependenciesAreAddedAndRemoved() throws Exception
	{
		// Both 3 and 003 name the same patch, and dependency numbers are padded as well, 1
		// becoming 001.
		PatchDefn patch = run(APP + "<addpatch application=\"app\" number=\"3\"/>\n"
			+ "<addpatchdependency application=\"app\" number=\"3\" dependency=\"1\"/>\n"
			+ "<addpatchdependency application=\"app\" number=\"003\" dependency=\"2\"/>\n")
			.getApplicationDefn("app").getPatches().get("003");
		assertEquals(List.of("001", "002"), new ArrayList<String>(patch.getDependencies().keySet()));
		// The stored dependency keeps the padded number, not the 1 written in the action.
		assertEquals("001", patch.getDependencies().get("001").getNumber());

		patch = run("<removepatchdependency application=\"app\" number=\"3\" dependency=\"1\"/>\n")
			.getApplicationDefn("app").getPatches().get("003");
		assertEquals(List.of("002"), new ArrayList<String>(patch.getDependencies().keySet()));
	}

	@Test
	public void applicationDependenciesAreAddedAndRemoved() throws Exception
	{
		ApplicationDefn app = run(APP + "<addappdependency name=\"app\" dependency=\"base\" version=\"6.1\"/>\n"
			+ "<addappdependency name=\"app\" dependency=\"core\"/>\n").getApplicationDefn("app");
		// The minimum version is optional; an unset one reads as null.
		assertEquals(List.of("base", "core"), new ArrayList<String>(app.getDependencies().keySet()));
		assertEquals("6.1", app.getDependencies().get("base").getMinimumVersion());
		assertNull(app.getDependencies().get("core").getMinimumVersion());

		app = run("<removeappdependency name=\"app\" dependency=\"base\"/>\n").getApplicationDefn("app");
		assertEquals(List.of("core"), new ArrayList<String>(app.getDependencies().keySet()));
	}

	@Test
	public void rollbackScriptsAndClasspathAreAppended() throws Exception
	{
		// r1.sql, given both as the attribute and in the list, is kept once, with the attribute's
		// entry first. The duplicated classpath likewise appears once.
		ApplicationDefn app = run(APP + "<addrollbackscript application=\"app\" script=\"r1.sql\">\n<list>\n r2.sql\n r1.sql\n</list>\n</addrollbackscript>\n"
			+ "<addrollbackclasspath application=\"app\" classpath=\"lib/a.jar\"/>\n"
			+ "<addrollbackclasspath application=\"app\" classpath=\"lib/a.jar\"/>\n").getApplicationDefn("app");
		assertEquals(List.of("r1.sql", "r2.sql"), app.getRollbackScripts());
		assertEquals(List.of("lib/a.jar"), app.getRollbackClasspath());
	}

	@Test
	public void uninstallEntriesGoToApplicationOrPatch() throws Exception
	{
		// The shared list must not carry one action's own entry into the next.
		Project project = Install.execute(Install.write(dir, "<list id=\"shared\">\n common.sql\n</list>\n" + block(APP
			+ "<addpatch application=\"app\" number=\"3\"/>\n"
			+ "<adduninstallscript application=\"app\" script=\"u.sql\"><list refid=\"shared\"/></adduninstallscript>\n"
			+ "<adduninstallscript application=\"app\" patch=\"3\" script=\"p.sql\"><list refid=\"shared\"/></adduninstallscript>\n"
			+ "<adduninstallclasspath application=\"app\" classpath=\"u.jar\"/>\n"
			+ "<adduninstallclasspath application=\"app\" patch=\"3\" classpath=\"p.jar\"/>\n")));
		// No status events means every action, including the patch-level ones, ran without a
		// warning or error.
		assertEquals(0, project.getStatusEvents().size());
		ApplicationRegistry registry = new ApplicationRegistry();
		registry.load(new FileInputStream(registry()));
		ApplicationDefn app = registry.getApplicationDefn("app");
		// Each action's own script comes first, followed by the shared list's entry, and neither
		// list picks up the other action's script.
		assertEquals(List.of("u.sql", "common.sql"), app.getUninstallScripts());
		assertEquals(List.of("p.sql", "common.sql"), app.getPatches().get("003").getUninstallScripts());
		assertEquals(List.of("u.jar"), app.getUninstallClasspath());
		assertEquals(List.of("p.jar"), app.getPatches().get("003").getUninstallClasspath());
	}

	@Test
	public void applicationDataTypeHoldsValuesForReferences() throws Exception
	{
		// ref is declared before app and still resolves to app's values. ${v} expands to 6.6
		// inside the version, giving 6.6.3.
		Project project = Install.execute(Install.write(dir, "<property name=\"v\" value=\"6.6\"/>\n"
			+ "<application id=\"ref\" refid=\"app\"/>\n"
			+ "<application id=\"app\" name=\"app\" version=\"${v}.3\" installtype=\"new\" licensed=\"true\"/>"));
		belvidor.realtime.sdk.installfw.typedefs.Application app = (belvidor.realtime.sdk.installfw.typedefs.Application)project.getReference("ref");
		// An unset location dir reads as null.
		assertEquals("app|6.6.3|new|true|null", String.join("|", app.getName(), app.getVersion(), app.getInstallType(),
			app.getLicensed(), app.getLocationDir()));
	}

	@Test
	public void registryAndVersionConditionsHoldOnTheRightContents() throws Exception
	{
		// Sets up what the conditions read: patches 001 and 003, with 003 depending on 001, and
		// app depending on base and on itself.
		run(APP + "<addpatch application=\"app\" number=\"1\"/>\n<addpatch application=\"app\" number=\"3\"/>\n"
			+ "<addpatchdependency application=\"app\" number=\"3\" dependency=\"1\"/>\n"
			+ "<addappdependency name=\"app\" dependency=\"base\"/>\n<addappdependency name=\"app\" dependency=\"app\"/>\n");
		// This is the opening of an application condition against the saved registry; each row
		// appends its own attributes and closes the tag.
		String app = "<application registry=\"" + registry() + "\" name=\"app\" ";
		String reg = " registry=\"" + registry() + "\" ";
		// Each row holds a condition that holds and one that does not.
		String[][] rows = {
			{ app + "/>", app.replace("\"app\"", "\"none\"") + "/>" },
			{ app + "version=\"6.6.3.0\"/>", app + "version=\"6.6\"/>" },
			{ app + "minimumversion=\"6.6.3\"/>", app + "minimumversion=\"6.10\"/>" },
			{ app + "maximumversion=\"6.10\"/>", app + "maximumversion=\"6.6.2\"/>" },
			{ app + "realtimeversion=\"6.6\"/>", app + "realtimeversion=\"6.7\"/>" },
			{ app + "installtype=\"NEW\" applicationedition=\"visa\"/>", app + "applicationedition=\"Other\"/>" },
			{ app + "patch=\"3\" patched=\"true\"/>", app + "patch=\"4\"/>" },
			{ "<not>" + app.replace(registry().getName(), "missing.xml") + "/></not>", app + "patched=\"false\"/>" },
			{ "<dependentapplications" + reg + "name=\"base\"/>", "<dependentapplications" + reg + "name=\"app\"/>" },
			{ "<dependentpatches" + reg + "application=\"app\" number=\"1\"/>", "<dependentpatches" + reg + "application=\"app\" number=\"3\"/>" },
			{ "<greaterthan value1=\"6.10\" value2=\"6.9\" type=\"version\"/>", "<greaterthan value1=\"6.6.3\" value2=\"6.6.3.0\" type=\"version\"/>" },
			{ "<lessthan value1=\"6.9\" value2=\"6.10\" type=\"version\"/>", "<lessthan value1=\"6.10\" value2=\"6.9\" type=\"version\"/>" },
			{ "<greaterthan value1=\"7.0\" value2=\"6.9\" type=\"version_major\"/>", "<greaterthan value1=\"10.0\" value2=\"9.0\" type=\"version_major\"/>" },
			{ "<lessthan value1=\"6.1\" value2=\"5.2\" type=\"version_minor\"/>", "<lessthan value1=\"6.2.9\" value2=\"6.2.1\" type=\"version_minor\"/>" },
			{ "<greaterthan value1=\"6.6.3\" value2=\"6.5.9\" type=\"version_realtime\"/>", "<greaterthan value1=\"6.6.9\" value2=\"6.6.1\" type=\"version_realtime\"/>" },
			{ "<lessthan value1=\"5.2\" value2=\"6\" type=\"version_realtime\"/>", "<lessthan value1=\"6\" value2=\"6.0.1\" type=\"version_realtime\"/>" },
		};
		// Each row becomes two dependency entries whose messages carry the row index. A condition
		// that holds prints nothing, and one that fails prints its message as an Error line.
		StringBuilder body = new StringBuilder("<dependencies>\n");
		for (int i = 0; i < rows.length; i++)
		{
			body.append("<dependency message=\"ok-" + i + ".\">" + rows[i][0] + "</dependency>\n");
			body.append("<dependency message=\"bad-" + i + ".\">" + rows[i][1] + "</dependency>\n");
		}
		// Exit code 0 is expected even though every bad row fails its dependency.
		Install run = Install.run(null, Install.write(dir, body + "</dependencies>").getPath(), "-mode", "console");
		assertEquals(0, run.exit, run.toString());
		for (int i = 0; i < rows.length; i++)
		{
			// The trailing period in ok-1. keeps it from matching inside ok-10. and later indices.
			assertFalse(run.out.contains("ok-" + i + "."), "holds: " + rows[i][0] + "\n" + run.out);
			assertTrue(run.out.contains("[Error] bad-" + i + "."), "fails: " + rows[i][1] + "\n" + run.out);
		}
	}
}
