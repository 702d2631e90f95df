package belvidor.realtime.sdk.installfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dependencies screen in console and silent mode, its conditions, services and the registry
 * conditions, through Main.
 */
public class ConditionsTest
{
	/**
	 * Each row holds a condition that holds and one that does not.
	 */
	private static final String[][] CONDITIONS = {
		{ "<and><istrue value=\"true\"/><isset property=\"p\"/></and>", "<and><istrue value=\"true\"/><istrue value=\"no\"/></and>" },
		{ "<or><istrue value=\"no\"/><istrue value=\"true\"/></or>", "<or/>" },
		{ "<not><istrue value=\"no\"/></not>", "<not><istrue value=\"TRUE\"/></not>" },
		{ "<istrue value=\"${t}\"/>", "<istrue value=\"yes\"/>" },
		{ "<isfalse value=\"no\"/>", "<isfalse value=\"${t}\"/>" },
		{ "<isnumeric value=\"0123\"/>", "<isnumeric value=\"12.5\"/>" },
		{ "<isset property=\"empty\"/>", "<isset property=\"q\"/>" },
		{ "<contains string=\"${p}\" substring=\"B\" casesensitive=\"false\"/>", "<contains string=\"${p}\" substring=\"B\"/>" },
		{ "<startswith string=\"${p}\" substring=\"AB\" casesensitive=\"false\"/>", "<startswith string=\"${p}\" substring=\"bc\"/>" },
		{ "<equals value1=\"${p}\" value2=\"abc\"/>", "<equals value1=\"${p}\" value2=\"ABC\"/>" },
		{ "<equals value1=\"1.0\" value2=\"1\" type=\"numeric\"/>", "<equals value1=\"1.0\" value2=\"1\"/>" },
		{ "<equals value1=\"5.2\" value2=\"5.2.0\" type=\"version\"/>", "<equals value1=\"5.2\" value2=\"5.3\" type=\"version_minor\"/>" },
		{ "<greaterthan value1=\"b\" value2=\"a\"/>", "<greaterthan value1=\"10\" value2=\"9\"/>" },
		{ "<greaterthan value1=\"10\" value2=\"9\" type=\"numeric\"/>", "<greaterthan value1=\"9\" value2=\"10\" type=\"numeric\"/>" },
		{ "<lessthan value1=\"10\" value2=\"9\"/>", "<lessthan value1=\"b\" value2=\"a\"/>" },
		{ "<lessthan value1=\"9\" value2=\"10\" type=\"numeric\"/>", "<lessthan value1=\"10\" value2=\"9\" type=\"numeric\"/>" },
		{ "<attribute attribute=\"username\" refid=\"acct\" equals=\"BOB\"/>", "<attribute attribute=\"username\" refid=\"acct\" equals=\"BOB\" match_case=\"true\"/>" },
		{ "<attribute attribute=\"progress\" refid=\"pr\" equals=\"working\"/>", "<attribute attribute=\"progress\" refid=\"pr\" equals=\"0\"/>" },
		{ "<os family=\"unix\" name=\"" + System.getProperty("os.name") + "\"/>", "<os family=\"windows\"/>" },
		{ "<exists file=\"install.xml\"/>", "<exists file=\"${p}.txt\"/>" },
	};

	/**
	 * A new directory for each test, so every install.xml and script set starts from nothing.
	 */
	@TempDir
	File dir;

	private String path(String body) throws Exception
	{
		return Install.write(dir, body).getPath();
	}

	/**
	 * The attributes are spliced in as they are, so an empty string leaves only the message. The
	 * trailing newline pushes the next element down one line, which the expected install.xml:N
	 * locations count on.
	 */
	private static String dependency(String message, String attributes, String conditions)
	{
		return "<dependency message=\"" + message + "\" " + attributes + ">" + conditions + "</dependency>\n";
	}

	@Test
	public void consoleReportsExactlyTheFailingDependencies() throws Exception
	{
		// Sets what the rows read: p is "abc" for contains, startswith, equals and the ${p}.txt
		// file, t is "true", and empty is set to an empty value, so isset still holds. acct and pr
		// are the elements that the attribute rows find by refid.
		StringBuilder body = new StringBuilder("<property name=\"p\" value=\"abc\"/><property name=\"t\" value=\"true\"/>"
			+ "<property name=\"empty\" value=\"\"/><serviceaccount id=\"acct\" username=\"bob\"/>\n"
			+ "<progress id=\"pr\" progress=\"working\"/>\n<dependencies>\n");
		// Each row becomes two warnings named by its index, so a mismatch points at one condition;
		// row 5, for example, gives ok-5. (isnumeric 0123 holds) and bad-5. (12.5 fails).
		for (int i = 0; i < CONDITIONS.length; i++)
		{
			body.append(dependency("ok-" + i + ".", "severity=\"warning\"", CONDITIONS[i][0]));
			body.append(dependency("bad-" + i + ".", "severity=\"warning\"", CONDITIONS[i][1]));
		}
		// An error with a title, using row 0's failing and, checks that the title replaces the
		// severity label.
		body.append(dependency("an error", "title=\"Check\"", CONDITIONS[0][1]));
		// An empty or never holds, so this critical dependency must end Setup before the second
		// dependencies element that follows.
		body.append(dependency("the end", "severity=\"critical\"", CONDITIONS[1][1]));
		body.append("</dependencies>\n<dependencies>" + dependency("after", "severity=\"warning\"", CONDITIONS[1][1]) + "</dependencies>");

		// No input is given, yet the expected output still shows every failing dependency with its
		// prompt before the critical one aborts.
		Install run = Install.run(null, path(body.toString()), "-mode", "console");
		// Exit 1 is the abort caused by the critical dependency.
		assertEquals(1, run.exit, run.toString());
		for (int i = 0; i < CONDITIONS.length; i++)
		{
			assertFalse(run.out.contains("ok-" + i + "."), "holds: " + CONDITIONS[i][0] + "\n" + run.out);
			// A failing warning shows under the label [Information], directly followed by the
			// prompt.
			assertTrue(run.out.contains("[Information] bad-" + i + ".\nIgnore, Retry or Abort?"), "fails: " + CONDITIONS[i][1] + "\n" + run.out);
		}
		assertTrue(run.out.contains("[Check] an error\nIgnore, Retry or Abort?"), run.out);
		assertTrue(run.out.contains("[Critical] the end") && run.out.contains("Setup has aborted"), run.out);
		// "after" appears only in the second dependencies screen, so its absence shows that the
		// abort stopped Setup there.
		assertFalse(run.out.contains("after"), run.out);
	}

	@Test
	public void silentWarningsAndErrorsDoNotEndSetup() throws Exception
	{
		// In silent mode nothing is prompted: the run still exits 0, and the summary counts the
		// failing error but not the failing warning.
		Install run = Install.run(null, path("<dependencies>" + dependency("w", "severity=\"warning\"", "<or/>")
			+ dependency("e", "", "<or/>") + "</dependencies>\n<property name=\"b\" value=\"2\"/>"), "-mode", "silent");
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.out.contains("Error: 1 Warning: 0"), run.out);
	}

	@Test
	public void badConditionsAreReported() throws Exception
	{
		// A missing required attribute, at init: an error of the install file.
		Install missing = Install.run(null, path("<dependencies>\n" + dependency("m", "", "<startswith string=\"a\"/>") + "</dependencies>"), "-mode", "silent");
		assertEquals(2, missing.exit, missing.toString());
		assertTrue(missing.err.contains("install.xml:4:") && missing.err.contains("\"substring\""), missing.err);
		// A dependency with no message attribute is also rejected at load, naming that attribute.
		Install message = Install.run(null, path("<dependencies><dependency><or/></dependency></dependencies>"), "-mode", "silent");
		assertEquals(2, message.exit, message.toString());
		assertTrue(message.err.contains("\"message\""), message.err);
		// exists needs exactly one of its source attributes, and with none it is rejected at load.
		Install exists = Install.run(null, path("<dependencies>" + dependency("m", "", "<exists/>") + "</dependencies>"), "-mode", "silent");
		assertEquals(2, exists.exit, exists.toString());
		assertTrue(exists.err.contains("Exactly one of the attributes"), exists.toString());

		// A failure while evaluating is reported as an error and ends its screen, not Setup;
		// top-level conditions are accepted and do nothing, though a bad not fails its init.
		Install run = Install.run(null, path("<not><istrue value=\"true\"/></not><and/><or><istrue value=\"x\"/></or><dependencies>"
			+ dependency("m", "", "<equals value1=\"x1\" value2=\"1\" type=\"NUMERIC\"/>") + dependency("next", "", "<or/>") + "</dependencies><dependencies>"
			+ dependency("attr", "", "<attribute attribute=\"none\" refid=\"nothing\" equals=\"x\"/>") + "</dependencies>"), "-mode", "console");
		// Exit 0 although every dependency fails. Type NUMERIC in capitals still converts, so "x1"
		// fails as an [Error] that ends the first screen, and "next" on that screen is never
		// shown. The second screen still runs and reports the unknown refid.
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.out.contains("[Error] Unable to convert \"x1\" to a numeric value.\nIgnore") && !run.out.contains("[Error] next"), run.out);
		assertTrue(run.out.contains("[Error] Unable to evaluate because no existing reference ${nothing} was found."), run.out);
		// Two children in a not fail its init with exit 2, even at top level.
		Install not = Install.run(null, path("<not><istrue value=\"true\"/><istrue value=\"true\"/></not>"), "-mode", "silent");
		assertEquals(2, not.exit, not.toString());
		assertTrue(not.err.contains("Only a single condition"), not.toString());
	}

	@Test
	public void serviceStatesComeFromTheServiceScripts() throws Exception
	{
		// The installer finds these scripts through the belvidor.dir property passed to the child
		// JVM below.
		File services = new File(dir, "services");
		services.mkdirs();
		// File names differ from the service names the scripts report, so name="alpha" can only
		// reach script one through its name answer.
		script(services, "one", "alpha", "alpha is running.");
		script(services, "two", "beta", "beta is stopped.");
		script(services, "three", "gamma", "gamma is running.");
		// Only one and two get pid files. In the expected results, gamma (reports running, no pid
		// file) and delta (no script at all) both count as not started.
		Files.writeString(new File(services, "one.pid").toPath(), "1");
		Files.writeString(new File(services, "two.pid").toPath(), "2");

		// failuresproperty collects the services that miss the state. With ${s} resolving to
		// delta, the expected "delta, beta, gamma" puts the name first, then the list entries in
		// order, joined by a comma and a space. The next dependency's message reads the property
		// set by this one.
		String body = "<dependencies>"
			+ dependency("ok-started", "", "<service name=\"alpha\" state=\"STARTED\"/>")
			+ dependency("ok-stopped", "", "<service state=\"stopped\"><list>beta\ngamma\ndelta</list></service>")
			+ dependency("bad-started", "", "<service name=\"${s}\" state=\"started\" failuresproperty=\"failed\"><list>alpha\nbeta\ngamma</list></service>")
			+ dependency("failed: ${failed}.", "", "<or/>")
			+ dependency("bad-stopped", "", "<service name=\"alpha\" state=\"stopped\"/>") + "</dependencies>";
		// belvidor.dir goes to the JVM, while -Ds=delta after the mode sets the user property s.
		Install run = Install.run(null, new String[] { "-Dbelvidor.dir=" + dir }, path(body), "-mode", "console", "-Ds=delta");
		assertEquals(0, run.exit, run.toString());
		assertFalse(run.out.contains("ok-"), run.out);
		// alpha reads as started, so requiring it stopped fails.
		assertTrue(run.out.contains("[Error] bad-started") && run.out.contains("[Error] bad-stopped"), run.out);
		assertTrue(run.out.contains("failed: delta, beta, gamma."), run.out);
	}

	/**
	 * The status answer comes after more error output than a pipe holds.
	 */
	private static void script(File services, String file, String name, String status) throws Exception
	{
		File script = new File(services, file);
		// The name answer carries leading spaces, which the expected matches show are ignored. The
		// status line comes after 40000 lines on standard error, so it only arrives once that
		// error output has been drained.
		Files.writeString(script.toPath(), "#!/bin/sh\ncase \"$1\" in\n  name) echo \"  " + name + "\";;\n  status) seq 40000 >&2; echo \"" + status + "\";;\nesac\n");
		// Executable, so each script runs directly through its #!/bin/sh line.
		script.setExecutable(true);
	}

	@Test
	public void registryConditionsReadTheRegistryFile() throws Exception
	{
		// Backslashes are doubled once for Java and once more for the properties format, so the
		// keys read with single backslashes, as the registry attribute below writes them.
		String client = "HKEY_LOCAL_MACHINE\\\\SOFTWARE\\\\Microsoft\\\\MSSQLServer\\\\Client\\\\";
		File registry = new File(dir, "registry.properties");
		// SNI10.0 lists tcp among sm and np, SNI9.0 lists np and tcp, and the server list gives NP
		// TCP in capitals. With these values only the clients check is expected to fail.
		Files.writeString(registry.toPath(), client + "SNI10.0\\\\ProtocolOrder=sm tcp np\n" + client + "SNI9.0\\\\ProtocolOrder=np tcp\n"
			+ "HKEY_LOCAL_MACHINE\\\\SOFTWARE\\\\Microsoft\\\\MSSQLServer\\\\MSSQLServer\\\\SuperSocketNetLib\\\\ProtocolList=NP TCP\n");
		String body = "<dependencies>"
			+ dependency("clients", "", "<sqlserver2000and2005clients/>")
			+ dependency("client-tcp", "", "<sqlserverclienttcpenabled/>")
			+ dependency("server-tcp", "", "<sqlservertcpenabled/>")
			+ dependency("exists", "", "<exists registry=\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\MSSQLServer\\Client\\SNI9.0\\ProtocolOrder\"/>")
			+ "</dependencies>";
		Install with = Install.run(null, new String[] { "-Dbelvidor.registry.file=" + registry }, path(body), "-mode", "console");
		assertEquals(0, with.exit, with.toString());
		assertTrue(with.out.contains("[Error] clients") && !with.out.contains("client-tcp") && !with.out.contains("server-tcp")
			&& !with.out.contains("exists"), with.out);

		// Without the registry file no values are read, so each registry condition fails as an
		// [Error], and the run still exits 0.
		Install without = Install.run(null, path(body), "-mode", "console");
		assertEquals(0, without.exit, without.toString());
		for (String name : new String[] { "clients", "client-tcp", "server-tcp", "exists" })
		{
			// The newline makes each match cover the whole message line.
			assertTrue(without.out.contains("[Error] " + name + "\n"), without.out);
		}
	}
}
