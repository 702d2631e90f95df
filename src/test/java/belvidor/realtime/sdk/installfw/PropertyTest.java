/*
 * Checks how property elements in an install file turn into project properties. The sources
 * covered are a properties file with a prefix, environment variables with defaults, file contents,
 * token picking, locations, a command-line override, masking of sensitive values, registry lookups
 * from a file, and references including cycles. Some tests read the Project returned by
 * Install.execute directly. Others run the whole program in console or silent mode and search its
 * output or log file.
 */
package belvidor.realtime.sdk.installfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * The property action's sources, expansion and references, through the loader.
 */
public class PropertyTest
{
	@TempDir
	File dir;

	@Test
	public void sourcesSetProperties() throws Exception
	{
		// The value of b refers to ${v}, which an earlier property element in the install file
		// sets, so by the time pre.b is read it expands to "one-2".
		Files.writeString(new File(dir, "p.properties").toPath(), "a=1\nb=${v}-2\n");
		Files.writeString(new File(dir, "cat.txt").toPath(), "catted\n");
		// The trailing pair "user", "from command line" sets user from outside the file; the check
		// on ${user} expects it to beat the file's own user element.
		Project project = Install.execute(Install.write(dir,
			"<property name=\"v\" value=\"one\"/>\n"
			+ "<property file=\"p.properties\" prefix=\"pre\"/>\n"
			+ "<property name=\"env\" environment=\"NO_SUCH_VARIABLE_HERE\" default=\"fallback\"/>\n"
			+ "<property name=\"path\" environment=\"PATH\"/>\n"
			+ "<property name=\"cat\" cat=\"" + new File(dir, "cat.txt").getPath() + "\"/>\n"
			+ "<property name=\"token\" value=\"a b c\" tokennumber=\"2\"/>\n"
			+ "<property name=\"ver\" value=\"5.1 build 77\"/>\n"
			+ "<property name=\"last\" value=\"${ver}\" tokennumber=\"LAST\"/>\n"
			+ "<property name=\"first\" value=\"${ver}\" tokennumber=\"0\"/>\n"
			+ "<property name=\"loc\" location=\"sub/dir\"/>\n"
			+ "<property name=\"user\" value=\"from file\"/>\n"
			+ "<property name=\"text\" value=\"line1&#10;${v} tail&#10;line3\"/>"),
			"user", "from command line");
		// Each key from p.properties gets the prefix "pre." in front, so key a becomes pre.a.
		assertEquals("1", project.getProperty("pre.a"));
		assertEquals("one-2", project.replaceProperties("${pre.b}"));
		// The variable is assumed to be unset, so the default is taken.
		assertEquals("fallback", project.getProperty("env"));
		assertEquals(System.getenv("PATH"), project.getProperty("path"));
		assertEquals("catted", project.getProperty("cat"));
		// tokennumber counts from zero over space-separated tokens: "a b c" with 2 gives "c", and
		// for "5.1 build 77" LAST gives "77" while 0 gives "5.1".
		assertEquals("c", project.getProperty("token"));
		assertEquals("77", project.getProperty("last"));
		assertEquals("5.1", project.getProperty("first"));
		// A relative location resolves against the JVM's working directory, user.dir, not against
		// dir.
		assertEquals(new File(System.getProperty("user.dir"), "sub/dir").getPath(), project.getProperty("loc"));
		assertEquals("from command line", project.replaceProperties("${user}"));
		// &#10; is the XML character reference for a newline, so the value holds real line breaks,
		// and ${v} inside it still expands to "one".
		assertEquals("line1\none tail\nline3", project.replaceProperties("${text}"));
	}

	@Test
	public void catFileKeepsSensitiveAndMayBeEmpty() throws Exception
	{
		File secret = new File(dir, "secret.txt");
		Files.writeString(secret.toPath(), "s3cret\n");
		Files.writeString(new File(dir, "empty.txt").toPath(), "");
		Install run = Install.run(null, Install.write(dir,
			"<property name=\"pw\" cat=\"" + secret.getPath() + "\" sensitive=\"true\"/>\n"
			+ "<property name=\"none\" cat=\"" + new File(dir, "empty.txt").getPath() + "\"/>").getPath(), "-mode", "console");
		assertEquals(0, run.exit, run.toString());
		// The console listing shows a sensitive value as asterisks, and the file's text must not
		// appear anywhere in the output.
		assertTrue(run.out.contains("\"pw\" -> \"******\"") && !run.out.contains("s3cret"), run.out);
		// An empty file gives an empty value, not an error or a missing property.
		assertTrue(run.out.contains("\"none\" -> \"\""), run.out);
	}

	@Test
	public void registryValueComesFromTheRegistryFile() throws Exception
	{
		File registry = new File(dir, "registry.properties");
		// In a properties file a doubled backslash reads as one, so the key is
		// HKEY_LOCAL_MACHINE\SOFTWARE\Test\Home and the value is C:\Test.
		Files.writeString(registry.toPath(), "HKEY_LOCAL_MACHINE\\\\SOFTWARE\\\\Test\\\\Home=C:\\\\Test\n");
		// The install file asks for the key in lower case, so a match shows that lookups ignore
		// case; the second key is absent, so its default "d" is used.
		Install run = Install.run(null, new String[] { "-Dbelvidor.registry.file=" + registry },
			Install.write(dir, "<property name=\"home\" registry=\"hkey_local_machine\\software\\test\\home\"/>\n"
				+ "<property name=\"none\" registry=\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Test\\Other\" default=\"d\"/>").getPath(),
			"-mode", "console");
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.out.contains("\"home\" -> \"C:\\Test\"") && run.out.contains("\"none\" -> \"d\""), run.out);
	}

	@Test
	public void referencesResolveAndCyclesAreReported() throws Exception
	{
		// items refers to list "later", which is defined after it, so the reference must resolve
		// whatever the order; copy reaches the same items through its own refid.
		Project project = Install.execute(Install.write(dir,
			"<property name=\"items\" refid=\"later\" attribute=\"list\"/>\n"
			+ "<list id=\"later\">\n  alpha\n  beta\n</list>\n"
			+ "<list id=\"copy\" refid=\"later\"/>\n"
			+ "<property name=\"copied\" refid=\"copy\" attribute=\"list\"/>"));
		assertEquals("[alpha, beta]", project.getProperty("items"));
		assertEquals("[alpha, beta]", project.getProperty("copied"));

		Install cycle = Install.run(null, Install.write(dir,
			"<list id=\"a\" refid=\"b\"/>\n<list id=\"b\" refid=\"a\"/>\n"
			+ "<property name=\"p\" refid=\"a\" attribute=\"list\"/>\n"
			+ "<list id=\"self\" refid=\"self\"/>\n<property name=\"d\" refid=\"self\" attribute=\"description\"/>").getPath(), "-mode", "silent", "-logfile", new File(dir, "log").getPath());
		assertEquals(0, cycle.exit, cycle.toString());
		// Splitting on the message gives one piece more than the number of occurrences, hence the
		// minus one: one report for the a/b cycle and one for self, with the run still ending 0.
		assertEquals(2, Files.readString(new File(dir, "log").toPath()).split("contains a circular reference").length - 1, cycle.toString());
	}
}
