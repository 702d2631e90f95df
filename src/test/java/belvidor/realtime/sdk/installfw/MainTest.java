package belvidor.realtime.sdk.installfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: modes, logging, the error prompt and load errors, through Main.
 */
public class MainTest
{
	/**
	 * A fresh directory for each test.
	 */
	@TempDir
	File dir;

	/**
	 * Returns the path of dir/install.xml holding the body.
	 */
	private String path(String body) throws Exception
	{
		return Install.write(dir, body).getPath();
	}

	@Test
	public void consoleRunsActionsInOrderAndLogsToFile() throws Exception
	{
		File log = new File(dir, "setup.log");
		// The mode is given in capitals, and the empty input closes standard input at once.
		Install run = Install.run("", path("<property name=\"a\" value=\"1\"/>\n<property name=\"b\" value=\"2\"/>"),
			"-mode", "CONSOLE", "-logfile", log.getPath());
		assertEquals(0, run.exit, run.toString());
		int first = run.out.indexOf("Executing component \"property\" at line 3.");
		assertTrue(first >= 0 && run.out.indexOf("Executing component \"property\" at line 4.") > first, run.out);
		assertTrue(run.out.contains("Completed."), run.out);
		String logged = Files.readString(log.toPath());
		// The log file also receives the property setting and the Completed line.
		assertTrue(logged.contains("Setting project property: \"b\" -> \"2\"") && logged.contains("Completed."), logged);
	}

	@Test
	public void silentRunLogsFailureAndGoesOn() throws Exception
	{
		// A missing properties file is not fatal here: silent mode counts it as a warning, never
		// prompts, and exits 0.
		Install run = Install.run(null, path("<property file=\"missing.properties\"/>\n<property name=\"b\" value=\"2\"/>"), "-mode", "silent");
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.out.contains("Error: 0 Warning: 1 Success:"), run.out);
		assertTrue(!run.out.contains("Ignore, Retry or Abort"), run.out);
	}

	@Test
	public void consolePromptRetriesIgnoresAndAborts() throws Exception
	{
		String file = path("<property file=\"missing.properties\"/>\n<property name=\"b\" value=\"2\"/>");
		Install retry = Install.run("r\ni\n", file, "-mode", "console");
		assertEquals(0, retry.exit, retry.toString());
		// The limit -1 keeps a trailing empty piece, so the piece count minus one equals the
		// occurrences even when the text ends with one.
		assertEquals(2, retry.out.split("Executing component \"property\" at line 3\\.", -1).length - 1, retry.out);
		assertTrue(retry.out.contains("Setting project property: \"b\""), retry.out);

		// "a" aborts with exit 1 before b is ever set.
		Install abort = Install.run("a\n", file, "-mode", "console");
		assertEquals(1, abort.exit, abort.toString());
		assertTrue(!abort.out.contains("Setting project property: \"b\""), abort.out);
	}

	@Test
	public void installFileErrorsExitTwoWithLocation() throws Exception
	{
		Install unknown = Install.run(null, path("<nosuchaction/>"), "-mode", "silent");
		assertEquals(2, unknown.exit, unknown.toString());
		assertTrue(unknown.err.contains("install.xml:3:") && unknown.err.contains("nosuchaction"), unknown.err);

		Install attribute = Install.run(null, path("\n<property value=\"x\"/>"), "-mode", "silent");
		assertEquals(2, attribute.exit, attribute.toString());
		assertTrue(attribute.err.contains("install.xml:4:") && attribute.err.contains("\"file\""), attribute.err);

		// An action whose init fails ends Setup before any action runs.
		Install init = Install.run(null, path("<property name=\"b\" value=\"2\"/>\n<property name=\"a\"/>"), "-mode", "console");
		assertEquals(2, init.exit, init.toString());
		assertTrue(init.err.startsWith(new File(dir, "install.xml") + ":4:") && !init.out.contains("Setting project property"), init.toString());

		// A condition's status has no location.
		Install condition = Install.run(null, path("<dependencies><dependency message=\"m\"><istrue/></dependency></dependencies>"), "-mode", "silent");
		assertEquals(2, condition.exit, condition.toString());
		assertTrue(condition.err.startsWith("Attribute \"value\" is required."), condition.err);

		Install unsupported = Install.run(null, path("<property name=\"a\" colour=\"red\"/>"), "-mode", "silent");
		assertEquals(2, unsupported.exit, unsupported.toString());
		assertTrue(unsupported.err.contains("colour"), unsupported.err);

		// An unclosed element is a parse error reported as file:line:column.
		Install malformed = Install.run(null, path("<property name=\"a\">"), "-mode", "silent");
		assertEquals(2, malformed.exit, malformed.toString());
		assertTrue(malformed.err.matches("(?s).*install\\.xml:\\d+:\\d+: .*"), malformed.err);

		// An unknown mode with no install file prints the usage text and exits 2.
		Install usage = Install.run(null, "-mode", "loud");
		assertEquals(2, usage.exit, usage.toString());
		assertTrue(usage.err.contains("usage:"), usage.err);
	}
}
