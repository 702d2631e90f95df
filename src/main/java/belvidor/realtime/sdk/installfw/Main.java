/*
 * Runs Setup from the command line: the arguments give a mode, user properties, an install file
 * and an optional log file; a Project is prepared, loaded from the install file and executed. No
 * listener is attached until loading succeeds, so load errors go straight to standard error. Every
 * path ends through System.exit: 0 on success, 1 when execution throws something other than an
 * InstallException, and 2 for usage, load and install-file errors.
 */
package belvidor.realtime.sdk.installfw;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Location;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.ProjectLoader;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.loggers.DefaultLogger;
import belvidor.realtime.sdk.installfw.loggers.UnattendedInstallLogger;

/**
 * Starts Setup: loads an install file and runs its actions in the chosen mode.
 */
public class Main
{
	private static final String USAGE =
		"usage: Main <install file> [-mode graphical|console|silent] [-Dname=value]... [-logfile file]";

	public static void main(String[] args)
	{
		String install_file = null;
		String log_file = null;
		// Graphical is the mode when -mode is absent.
		int mode = Project.InstallMode.GRAPHICAL;
		Project project = new Project();
		// Properties are collected here and applied only after the whole command line has been
		// parsed, so a bad argument exits before the project is touched.
		java.util.List<String[]> properties = new java.util.ArrayList<String[]>();

		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];

			// A -mode or -logfile given as the last argument fails this test; because it starts
			// with "-", it then ends in the unexpected argument error.
			if (arg.equals("-mode") && i + 1 < args.length)
			{
				String name = args[++i].toLowerCase();
				// Unknown names map to 0 so the check below can reject them; usage exits, so mode
				// is never 0 after this.
				mode = name.equals("graphical") ? Project.InstallMode.GRAPHICAL
					: name.equals("console") ? Project.InstallMode.CONSOLE
					: name.equals("silent") ? Project.InstallMode.SILENT : 0;

				if (mode == 0)
				{
					usage("Unknown mode \"" + args[i] + "\".");
				}
			}
			else if (arg.equals("-logfile") && i + 1 < args.length)
			{
				log_file = args[++i];
			}
			else if (arg.startsWith("-D") && arg.indexOf('=') > 2)
			{
				// The name is the text between "-D" and the first "=", and the value keeps any
				// later "=", so "-Dkey=a=b" sets key to "a=b". Requiring "=" beyond index 2
				// rejects an empty name such as "-D=x".
				properties.add(new String[] { arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1) });
			}
			else if (!arg.startsWith("-") && install_file == null)
			{
				// Only the first argument that is not an option becomes the install file; a second
				// one falls through to the error below.
				install_file = arg;
			}
			else
			{
				usage("Unexpected argument \"" + arg + "\".");
			}
		}

		if (install_file == null)
		{
			usage("No install file given.");
		}

		project.setMode(mode);

		for (String[] property : properties)
		{
			project.setUserProperty(property[0], property[1]);
		}

		try
		{
			project.setInstallFile(new File(install_file));
			project.init();
			ProjectLoader.load(project, new File(install_file));
		}
		catch (InstallException e)
		{
			// A load exception is printed through its own toString; any other install error is
			// prefixed with the install file path.
			System.err.println(e instanceof ProjectLoader.LoadException ? e.toString() : install_file + ": " + e.getMessage());
			System.exit(2);
		}

		if (mode == Project.InstallMode.SILENT)
		{
			project.addInstallListener(new UnattendedInstallLogger());
		}
		else
		{
			project.addInstallListener(new DefaultLogger());
		}

		if (log_file != null)
		{
			try
			{
				// The file logger is added next to the console logger, not instead of it; the
				// print stream flushes on each println.
				project.addInstallListener(new DefaultLogger(new PrintStream(new FileOutputStream(log_file), true)));
			}
			catch (FileNotFoundException e)
			{
				usage("Unable to write the log file \"" + log_file + "\".");
			}
		}

		project.notifyInstallStarted();

		try
		{
			project.execute();
		}
		catch (InstallException e)
		{
			// The project reports what a running action throws, so what reaches here is an error
			// of the install file, found when the actions are configured and initialised.
			Location location = e.getStatus().getLocation();
			System.err.println((location == null ? "" : location + ": ") + e.getMessage());
			project.notifyInstallFinished();
			System.exit(2);
		}
		catch (Throwable e)
		{
			// Any other failure is logged to the listeners as critical, the finish is still
			// announced, and the exit code is 1.
			project.log(new Status(project, null, String.valueOf(e.getMessage()), Project.Severity.CRITICAL, e));
			project.notifyInstallFinished();
			System.exit(1);
		}

		project.notifyInstallFinished();
		System.exit(0);
	}

	/**
	 * Prints the message and the usage line, then exits with 2, so no caller ever continues past a
	 * call to it.
	 */
	private static void usage(String message)
	{
		System.err.println(message);
		System.err.println(USAGE);
		System.exit(2);
	}
}
