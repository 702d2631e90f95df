/*
 * Each test writes a source tree into the temporary directory and runs an install config of copy
 * tasks through run. It then compares the files each target directory received, using files, and
 * checks the messages in the captured out and err streams. write and files are public and static,
 * so they depend on no test instance.
 */
package belvidor.realtime.sdk.installfw.typedefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;

/**
 * File sets, pattern sets, selectors, mappers and filter sets, run through copy.
 */
public class FileSetTest
{
	@TempDir
	File dir;

	public static void write(File dir, String name, String text) throws IOException
	{
		File file = new File(dir, name);
		// Parent directories are created first, so nested names such as sub/deep/d.txt can be
		// written directly.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/**
	 * The files under dir/name, relative, with "/" separators, sorted.
	 */
	public static String files(File dir, String name) throws IOException
	{
		Path root = new File(dir, name).toPath();

		// A target that the copy never created gives "", the same answer as an empty selection.
		if (!Files.isDirectory(root))
		{
			return "";
		}

		try (Stream<Path> paths = Files.walk(root))
		{
			// Backslashes become "/" and the list is sorted, so expected strings match on any
			// platform and in any walk order.
			List<String> list = paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
			return String.join(",", list);
		}
	}

	private Install run(String body, String... args) throws Exception
	{
		// The config path and console mode come first, and extra arguments such as -Dwho=World go
		// after them.
		String[] all = new String[args.length + 3];
		all[0] = Install.write(dir, body).getPath();
		all[1] = "-mode";
		all[2] = "console";
		System.arraycopy(args, 0, all, 3, args.length);
		return Install.run("", all);
	}

	@Test
	void filesetPatterns() throws Exception
	{
		for (String name : new String[] { "a.txt", "b.TXT", "ab.txt", "sub/c.txt", "sub/deep/d.txt", "sub/e.log", "CVS/f.txt", "g.txt~", "skip/h.txt" })
		{
			write(dir, "src/" + name, "x");
		}
		// The includes file has a blank line and a padded pattern. In o4 the pattern ?.txt picks
		// a.txt but not ab.txt or b.TXT, and sub/deep/ picks everything below it.
		write(dir, "list.txt", "sub/deep/\n\n  ?.txt  \n");
		write(dir, "notdir", "x");

		Install install = run(
			"<copy todir=\"o1\"><fileset dir=\"src\"/></copy>"
			+ "<copy todir=\"o2\"><fileset dir=\"src\" includes=\"?.txt, **/c.txt\" excludes=\"sub\\deep/**\"/></copy>"
			+ "<copy todir=\"o3\"><fileset dir=\"src\" casesensitive=\"false\"><include name=\"*.txt\"/><exclude name=\"a*\"/></fileset></copy>"
			+ "<copy todir=\"o4\"><fileset dir=\"src\" includesfile=\"list.txt\" excludes=\"skip/\"/></copy>"
			+ "<copy todir=\"o5\"><fileset dir=\"src\"><includesfile name=\"list.txt\"/><excludesfile name=\"missing.txt\"/></fileset></copy>"
			+ "<copy todir=\"o6\"><fileset dir=\"notdir\"/></copy>");

		// Default excludes drop CVS and backup files; ** matches no directory level too.
		assertEquals("a.txt,ab.txt,b.TXT,skip/h.txt,sub/c.txt,sub/deep/d.txt,sub/e.log", files(dir, "o1"), install.toString());
		assertEquals("a.txt,sub/c.txt", files(dir, "o2"));
		// With case ignored, *.txt matches a.txt, ab.txt and b.TXT at the top level only.
		// Excluding a* then leaves b.TXT.
		assertEquals("b.TXT", files(dir, "o3"));
		assertEquals("a.txt,sub/deep/d.txt", files(dir, "o4"));
		assertEquals("", files(dir, "o5"));
		assertTrue(install.out.contains("missing.txt"), install.toString());
		// The file notdir used as a fileset dir is reported, and o6 is not checked, so the run
		// still continues.
		assertTrue(install.out.contains("is not a directory"), install.toString());
	}

	@Test
	void patternsetByRefid() throws Exception
	{
		write(dir, "src/a.txt", "x");
		write(dir, "src/b.log", "x");
		write(dir, "src/sub/c.txt", "x");

		// The patternset and fileset are referenced before they are defined. The fileset loop
		// refers to itself, which gives the circular reference message.
		Install install = run(
			"<copy todir=\"out\"><fileset dir=\"src\"><patternset refid=\"ps\"/></fileset></copy>"
			+ "<patternset id=\"ps\" includes=\"**/*.txt\"><exclude name=\"sub/**\"/></patternset>"
			+ "<fileset id=\"fs\" dir=\"src\" includes=\"**/*.log\"/>"
			+ "<copy todir=\"out2\"><fileset refid=\"fs\"/></copy>"
			+ "<fileset id=\"loop\" refid=\"loop\"/>"
			+ "<copy todir=\"out3\"><fileset refid=\"loop\"/></copy>");

		assertEquals("a.txt", files(dir, "out"), install.toString());
		assertEquals("b.log", files(dir, "out2"));
		assertTrue(install.out.contains("circular reference"), install.toString());
	}

	@Test
	void selectors() throws Exception
	{
		write(dir, "src/small.txt", "hi");
		write(dir, "src/big.txt", "hello world text");
		write(dir, "src/old.log", "hello");
		write(dir, "src/sub/deep.txt", "HELLO");
		// old.log gets a modified time earlier than the dateselector's millis, while the other
		// files keep their write time, so only old.log is older.
		new File(dir, "src/old.log").setLastModified(946684800000L);

		// Sizes are small 2, big 16, old 5 and deep 5 bytes. More than 5 leaves only big, since 5
		// is not more. The majority case passes big with three of three, old.log and deep with two
		// of three, and small with one. The bare sizeselector of 2 picks only small.txt.
		String[][] cases = {
			{ "<dateselector millis=\"978307200000\" when=\"before\"/>", "old.log" },
			{ "<sizeselector value=\"5\" when=\"more\"/>", "big.txt" },
			{ "<filenameselector name=\"**/*.LOG\" casesensitive=\"false\"/>", "old.log" },
			{ "<containsselector text=\"hello\" casesensitive=\"false\"/>", "big.txt,old.log,sub/deep.txt" },
			{ "<andselector><filenameselector name=\"**/*.txt\"/><sizeselector value=\"3\" when=\"more\"/></andselector>", "big.txt,sub/deep.txt" },
			{ "<orselector><filenameselector name=\"**/*.log\"/><sizeselector value=\"3\" when=\"less\"/></orselector>", "old.log,small.txt" },
			{ "<notselector><filenameselector name=\"**/*.txt\"/></notselector>", "old.log" },
			{ "<noneselector><filenameselector name=\"**/*.log\"/><sizeselector value=\"10\" when=\"more\"/></noneselector>", "small.txt,sub/deep.txt" },
			{ "<majorityselector><filenameselector name=\"**/*.txt\"/><containsselector text=\"hello\"/><sizeselector value=\"3\" when=\"more\"/></majorityselector>", "big.txt,old.log,sub/deep.txt" },
			{ "<selector if=\"flag\"><filenameselector name=\"**/*.log\"/></selector>", "old.log" },
			{ "<selector unless=\"flag\"><filenameselector name=\"**/*.log\"/></selector>", "" },
			{ "<sizeselector value=\"2\"/>", "small.txt" },
		};
		StringBuilder body = new StringBuilder("<property name=\"flag\" value=\"1\"/>");

		for (int i = 0; i < cases.length; i++)
		{
			body.append("<copy todir=\"o" + i + "\"><fileset dir=\"src\">" + cases[i][0] + "</fileset></copy>");
		}
		// An empty notselector has no child, which produces the "Exactly one selector" message.
		body.append("<copy todir=\"bad\"><fileset dir=\"src\"><notselector/></fileset></copy>");

		Install install = run(body.toString());

		for (int i = 0; i < cases.length; i++)
		{
			assertEquals(cases[i][1], files(dir, "o" + i), cases[i][0] + "\n" + install);
		}
		assertTrue(install.out.contains("Exactly one selector"), install.toString());
	}

	@Test
	void mappers() throws Exception
	{
		write(dir, "src/a.txt", "x");
		write(dir, "src/sub/b.txt", "x");

		// The composite mapper holds a bare mapper and a reference to flat, which is defined after
		// it. sub/b.txt is copied under both its own path and the flattened b.txt, giving three
		// files.
		Install install = run(
			"<copy todir=\"flat\"><fileset dir=\"src\"/><mapper type=\"flat\"/></copy>"
			+ "<mapper id=\"both\" type=\"composite\"><mapper/><mapper refid=\"flat\"/></mapper>"
			+ "<mapper id=\"flat\" type=\"flat\"/>"
			+ "<copy todir=\"comp\"><fileset dir=\"src\"/><mapper refid=\"both\"/></copy>");

		assertEquals("a.txt,b.txt", files(dir, "flat"), install.toString());
		assertEquals("a.txt,b.txt,sub/b.txt", files(dir, "comp"));

		// A glob mapper with no patterns ends the run with exit 2 and an error naming glob.
		install = run("<copy todir=\"x\"><fileset dir=\"src\"/><mapper type=\"glob\"/></copy>");
		assertEquals(2, install.exit, install.toString());
		assertTrue(install.err.contains("glob"), install.toString());
	}

	@Test
	void filterset() throws Exception
	{
		write(dir, "src/a.txt", "Hello @WHO@, %WHO% and %X%\nline 2 @WHO@\n");
		// A PNG's first bytes and a Latin-1 text pass the filters unchanged.
		Files.write(new File(dir, "src/b.png").toPath(), new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', (byte)0xff, 0 });
		Files.write(new File(dir, "src/c.txt").toPath(), new byte[] { 'c', 'a', 'f', (byte)0xe9 });

		// The pct filterset replaces %WHO% with World, taken from -Dwho, and the inline filterset
		// replaces @WHO@ with you. The unknown %X% is left alone. The "off" copy has no filtering
		// flag, so its text stays unchanged.
		Install install = run(
			"<filterset id=\"pct\" begintoken=\"%\" endtoken=\"%\"><filter token=\"WHO\" value=\"${who}\"/></filterset>"
			+ "<copy todir=\"on\" filtering=\"true\"><fileset dir=\"src\"/><filterset refid=\"pct\"/>"
			+ "<filterset><filter token=\"WHO\" value=\"you\"/></filterset></copy>"
			+ "<copy todir=\"off\"><fileset dir=\"src\"/><filterset refid=\"pct\"/></copy>",
			"-Dwho=World");

		// Carriage returns are removed so the comparison ignores the platform's line endings.
		assertEquals("Hello you, World and %X%\nline 2 you\n", Files.readString(new File(dir, "on/a.txt").toPath()).replace("\r", ""), install.toString());
		assertEquals("Hello @WHO@, %WHO% and %X%\nline 2 @WHO@\n", Files.readString(new File(dir, "off/a.txt").toPath()));
		assertEquals(-1, Files.mismatch(new File(dir, "src/b.png").toPath(), new File(dir, "on/b.png").toPath()));
		assertEquals(-1, Files.mismatch(new File(dir, "src/c.txt").toPath(), new File(dir, "on/c.txt").toPath()));
	}
}
