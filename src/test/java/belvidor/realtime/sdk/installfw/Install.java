package belvidor.realtime.sdk.installfw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.ProjectLoader;

/**
 * Test helper: writes an install file and starts the program on it, as the README's start
 * command does, in a separate JVM.
 */
public class Install
{
	public final int exit;
	public final String out;
	public final String err;

	private Install(int exit, String out, String err)
	{
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	/**
	 * Writes the body into a project element in dir/install.xml and returns the file.
	 */
	public static File write(File dir, String body) throws IOException
	{
		File file = new File(dir, "install.xml");
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"Test\" version=\"1.0\">\n" + body + "\n</project>\n");
		return file;
	}

	/**
	 * Runs Main with the arguments, feeding input to its standard input.
	 */
	public static Install run(String input, String... args) throws Exception
	{
		return run(input, new String[0], args);
	}

	/**
	 * Runs Main with JVM options (such as -Dname=value system properties) and arguments.
	 */
	public static Install run(String input, String[] jvm_options, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(jvm_options));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Main.class.getName());
		command.addAll(Arrays.asList(args));

		Process process = new ProcessBuilder(command).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread out_pump = pump(process.getInputStream(), out);
		Thread err_pump = pump(process.getErrorStream(), err);

		try (OutputStream stdin = process.getOutputStream())
		{
			if (input != null)
			{
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (IOException e)
		{
			// The program ended without reading its input.
		}

		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new AssertionError("the installer did not finish; output: " + out);
		}

		out_pump.join();
		err_pump.join();

		return new Install(process.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Loads and runs an install file in this JVM, as Main does in silent mode, and returns the
	 * project so that a test can read its properties. Only for files whose run ends normally.
	 */
	public static Project execute(File file, String... user_properties) throws Exception
	{
		Project project = new Project();
		project.setMode(Project.InstallMode.SILENT);

		for (int i = 0; i + 1 < user_properties.length; i += 2)
		{
			project.setUserProperty(user_properties[i], user_properties[i + 1]);
		}

		project.setInstallFile(file);
		project.init();
		ProjectLoader.load(project, file);
		project.execute();

		return project;
	}

	private static Thread pump(InputStream in, OutputStream out)
	{
		Thread thread = new Thread(() -> {
			try
			{
				in.transferTo(out);
			}
			catch (IOException e)
			{
				// The stream closed.
			}
		});
		thread.start();
		return thread;
	}

	public String toString()
	{
		return "exit " + exit + "\n--- out\n" + out + "\n--- err\n" + err;
	}
}
