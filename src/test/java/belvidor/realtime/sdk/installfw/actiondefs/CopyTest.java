/*
 * Tests the copy, move, execute and java actions. Each test writes an install body into the
 * temporary dir, runs it in console mode, and then checks the files under dir, the exit code and
 * the captured output. The write and files helpers from FileSetTest create files and list a
 * directory's files as comma-separated relative paths. The input string given to run answers any
 * prompt that an error raises.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import static belvidor.realtime.sdk.installfw.typedefs.FileSetTest.files;
import static belvidor.realtime.sdk.installfw.typedefs.FileSetTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;

/**
 * The file and process actions: copy, move, execute and java.
 */
public class CopyTest
{
	@TempDir
	File dir;

	/**
	 * The input string goes to the installer's standard input. The returned Install carries exit,
	 * out and err, and its toString serves as the message of a failed assertion.
	 */
	private Install run(String input, String body) throws Exception
	{
		return Install.run(input, Install.write(dir, body).getPath(), "-mode", "console");
	}

	private String read(String name) throws Exception
	{
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	void copy() throws Exception
	{
		write(dir, "src/a.txt", "new");
		write(dir, "src/sub/b.txt", "b");
		write(dir, "src/c.log", "c");
		new File(dir, "src/empty").mkdirs();
		write(dir, "keep/a.txt", "newer");
		write(dir, "over/a.txt", "newer");
		// Dating both targets a minute ahead makes them newer than the source, so
		// overwrite="false" keeps "newer" while overwrite="true" replaces it with "new".
		new File(dir, "keep/a.txt").setLastModified(System.currentTimeMillis() + 60000);
		new File(dir, "over/a.txt").setLastModified(System.currentTimeMillis() + 60000);

		// "a" is the answer to the prompt raised by the copy whose fileset directory does not
		// exist.
		Install install = run("a\n",
			"<copy file=\"src/a.txt\" tofile=\"one/renamed.txt\"/>"
			+ "<copy file=\"src/a.txt\" todir=\"two\"/>"
			+ "<copy todir=\"three\"><fileset dir=\"src\" excludes=\"**/*.log\"/></copy>"
			+ "<copy file=\"src/a.txt\" todir=\"keep\" overwrite=\"false\"/>"
			+ "<copy file=\"src/a.txt\" todir=\"over\" overwrite=\"true\"/>"
			+ "<copy todir=\"four\"><fileset dir=\"nothere\"/></copy>"
			+ "<copy file=\"src/a.txt\" todir=\"five\"/>");

		assertEquals("new", read("one/renamed.txt"), install.toString());
		assertEquals("a.txt", files(dir, "two"));
		// The fileset excludes c.log; the empty directory src/empty is still carried over, as the
		// next check on three/empty shows.
		assertEquals("a.txt,sub/b.txt", files(dir, "three"));
		assertTrue(new File(dir, "three/empty").isDirectory());
		assertEquals("newer", read("keep/a.txt"));
		assertEquals("new", read("over/a.txt"));
		// The missing directory is an error; Abort ends the run before the last copy.
		assertEquals(1, install.exit);
		assertTrue(install.out.contains("nothere\" not found."), install.toString());
		assertFalse(new File(dir, "five").exists());
	}

	@Test
	void copyAttributeRules() throws Exception
	{
		write(dir, "src/a.txt", "a");

		// Each entry is an install body and the expected message fragment, joined by "|". Every
		// case must end with a nonzero exit and that fragment in out or err.
		for (String body : new String[] {
			"<copy file=\"src/a.txt\" tofile=\"x\" todir=\"y\"/>|Only one of",
			"<copy todir=\"y\"/>|nested fileset is required",
			"<copy tofile=\"x\"><fileset dir=\"src\"/></copy>|single file",
			"<copy todir=\"y\"><fileset dir=\"src\"/><mapper/><mapper/></copy>|Only one mapper" })
		{
			String[] parts = body.split("\\|");
			Install install = run("", parts[0]);
			assertTrue(install.exit != 0 && (install.out + install.err).contains(parts[1]), parts[0] + "\n" + install);
		}
	}

	@Test
	void move() throws Exception
	{
		write(dir, "f/one.txt", "1");
		write(dir, "d/x/y.txt", "y");
		write(dir, "dest/other.txt", "o");
		write(dir, "full/d2/old.txt", "old");
		write(dir, "d2/z/w.txt", "w");
		write(dir, "set/a/b.txt", "b");
		write(dir, "set/c.txt", "c");
		// set/e/f is an empty nested directory; it must arrive under setout, and set itself must
		// be removed.
		new File(dir, "set/e/f").mkdirs();

		Install install = run("",
			"<move file=\"f/one.txt\" tofile=\"moved/one.txt\"/>"
			+ "<move file=\"d\" tofile=\"" + new File(dir, "dest/d").getPath() + "\"/>"
			+ "<move file=\"d2\" todir=\"" + new File(dir, "full").getPath() + "\"/>"
			+ "<move todir=\"setout\"><fileset dir=\"set\"/></move>");

		assertEquals("1", read("moved/one.txt"), install.toString());
		assertFalse(new File(dir, "f/one.txt").exists());
		// A directory given as tofile is renamed onto that path, beside the parent's other entries.
		assertEquals("d/x/y.txt,other.txt", files(dir, "dest"));
		assertFalse(new File(dir, "d").exists());
		// The target exists and is not empty: the contents are moved and the source removed.
		assertEquals("d2/old.txt,d2/z/w.txt", files(dir, "full"));
		assertFalse(new File(dir, "d2").exists());
		assertEquals("a/b.txt,c.txt", files(dir, "setout"));
		assertTrue(new File(dir, "setout/e/f").isDirectory());
		assertFalse(new File(dir, "set").exists(), install.toString());
	}

	@Test
	void pathsFromProperties() throws Exception
	{
		write(dir, "src/a.txt", "a");
		write(dir, "src/y.txt", "y");
		write(dir, "src/dirE/e.txt", "e");
		write(dir, "src/dirG/g.txt", "g");

		// Properties set by earlier actions count; whole directories are chosen at init, so their
		// paths come from the command line.
		Install install = Install.run("", Install.write(dir,
			"<property name=\"dest\" value=\"" + new File(dir, "out") + "\"/><property name=\"d\" value=\"${src}\"/>"
			+ "<copy file=\"${d}/a.txt\" todir=\"${dest}\"/>"
			+ "<copy file=\"${d}/a.txt\" tofile=\"${dest}/b.txt\"/>"
			+ "<move file=\"${d}/y.txt\" todir=\"${dest}\"/>"
			+ "<move file=\"${src}/dirE\" tofile=\"${out}/dirF\"/>"
			+ "<move file=\"${src}/dirG\" todir=\"${out}\"/>").getPath(),
			"-mode", "console", "-Dsrc=" + new File(dir, "src"), "-Dout=" + new File(dir, "out"));

		assertEquals("a.txt,b.txt,dirF/e.txt,dirG/g.txt,y.txt", files(dir, "out"), install.toString());
		// Only a.txt stays in src, because it was copied; y.txt, dirE and dirG were moved out.
		assertEquals("a.txt", files(dir, "src"));
	}

	@Test
	void execute() throws Exception
	{
		// The third command exits 3, and the "a" answer to the prompt that follows ends the run,
		// so the fourth never prints and exit is 1.
		Install install = run("a\n",
			"<property name=\"p\" value=\"A\"/>"
			+ "<execute image=\"sh\"><arg value=\"-c\"/><arg value=\"echo run $0-$1\"/><arg value=\"${p}\"/><arg value=\"B\"/></execute>"
			+ "<execute image=\"sh\"><arg value=\"-c\"/><arg value=\"echo err 1>&amp;2; exit 3\"/></execute>"
			+ "<execute image=\"sh\"><arg value=\"-c\"/><arg value=\"echo never\"/></execute>");

		assertTrue(install.out.contains("run A-B"), install.toString());
		assertTrue(install.err.contains("err"), install.toString());
		assertTrue(install.out.contains("exit code 3"), install.toString());
		assertFalse(install.out.contains("never"));
		assertEquals(1, install.exit);
	}

	@Test
	void java() throws Exception
	{
		File classes = new File(dir, "classes");
		// Hello prints "hi", its arguments joined by commas, and system property p. Given more
		// than one argument, it writes "bad" to stderr and exits 4.
		write(dir, "Hello.java", "public class Hello { public static void main(String[] a) {"
			+ " System.out.println(\"hi \" + String.join(\",\", a) + \" \" + System.getProperty(\"p\"));"
			+ " if (a.length > 1) { System.err.println(\"bad\"); System.exit(4); } } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), new File(dir, "Hello.java").getPath()));
		// The class path file mixes a comment line, a blank line and a padded ${classes} line. The
		// test expects the first two to be skipped, the third trimmed, and ${classes} expanded
		// from -Dclasses.
		write(dir, "cp.txt", "# class path\n\n  ${classes}  \n");
		String home = System.getProperty("java.home");

		Install install = Install.run("", new String[0], Install.write(dir,
			"<java class=\"Hello\" javahome=\"" + home + "\" classpathfile=\"" + new File(dir, "cp.txt") + "\"><option value=\"-Dp=opt\"/><arg value=\"x\"/></java>"
			+ "<java class=\"Hello\" classpath=\"" + classes + ";" + dir + "\"><arg value=\"y\"/><arg value=\"z\"/></java>"
			+ "<java class=\"Hello\" classpathfile=\"" + new File(dir, "none.txt") + "\"/>").getPath(),
			"-mode", "console", "-Dclasses=" + classes);

		assertTrue(install.out.contains("Standard Output: hi x opt"), install.toString());
		assertTrue(install.out.contains("Standard Output: hi y,z null"), install.toString());
		assertTrue(install.out.contains("Standard Error: bad"), install.toString());
		assertTrue(install.out.contains("Unable to load classpath information"), install.toString());
	}
}
