package belvidor.realtime.sdk.installfw.helpers.service;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvidor.realtime.sdk.env.Shell;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.Service;

/**
 * A service here is a script in the services directory that answers the "name" and "status"
 * arguments. Creation, deletion, privileges and pausing are no-ops or fixed answers.
 */
public class UnixServiceStrategy extends AServiceStrategy
{
	/**
	 * Service creation is not performed on Unix; this does nothing.
	 * 
	 * @param name Service name.
	 * 
	 * @param display_name Service display name.
	 * 
	 * @param description Service description.
	 * 
	 * @param binary_path The absolute path to the executable, including
	 * arguments.
	 * 
	 * @param username Username
	 * 
	 * @param password Password
	 * 
	 * @throws Exception
	 */
	public void createService(String name, String display_name, String description, String binary_path, String username, String password) throws Exception
	{
	}

	public void deleteService(String name) throws Exception
	{
	}

	/**
	 * Always null, so single lookups by name are not supported.
	 */
	public Service getService(String name) throws Exception
	{
		return null;
	}

	public ArrayList getAllServices() throws Exception
	{
		return new ArrayList(); 
	}

	/**
	 * Every regular file not ending in ".pid" is run with "name". Files that fail to run or print
	 * nothing are left out of the list.
	 */
	public ArrayList getBelvidorServices() throws Exception
	{
		ArrayList belvidor_services = new ArrayList();
		// Iterate over all of the files in the directory which do
		// not end with ".pid"

		File[] non_pid_files = getNonPidFiles();
		// listFiles returns null when the directory is missing or unreadable, which gives an empty
		// list.
		if (non_pid_files == null)
			return belvidor_services;


		for (int i = 0; i < non_pid_files.length; i++)
		{
			String service_name = getServiceName(non_pid_files[i].getName(), true);
			if (service_name != null)
				belvidor_services.add(service_name);
		} 

		return belvidor_services;
	}

	public void grantServiceLogonPrivilege(String name) throws Exception
	{
	}

	public boolean hasServiceLogonPrivilege(String name) throws Exception
	{
		// Always true, so callers never need to grant the privilege.
		return true;
	}

	public boolean isServicePaused(String name) throws Exception
	{
		return false;
	}

	private String getServiceDirectory()
	{
		String belvidor_dir = Shell.getBelvidorDirectory();
		// Fallback used when no install directory is known.
		if (belvidor_dir == null) belvidor_dir = "/opt/Belvidor";
		return Shell.joinPaths(new String[] { belvidor_dir, "services" }); 
	}

	private File[] getPidFiles()
	{
		PidFilenameFilter filter = new PidFilenameFilter();
		File service_directory = new File(getServiceDirectory());
		return service_directory.listFiles(filter);
	}

	private File[] getNonPidFiles()
	{
		NonPidFilenameFilter filter = new NonPidFilenameFilter();
		File service_directory = new File(getServiceDirectory());
		return service_directory.listFiles(filter);
	}

	private String getServiceName(String service_script)
	{
		return getServiceName(service_script, false);
	}

	/**
	 * potential_service_script marks a file that may not be a service script. If such a file fails
	 * to execute, null is returned instead of an InstallException being thrown.
	 */
	private String getServiceName(String service_script, boolean potential_service_script)
	{
		// Check that the file exists.
		// Execute the name command on the file.
		// Parse the result of the command to find the service name
		if (new File(Shell.joinPaths(new String[] { getServiceDirectory(), service_script })).exists() == false) 
			return null;

		String command_output = this.executeCommand(new String[] { Shell.joinPaths(new String[] { getServiceDirectory(), service_script }), "name" }, !potential_service_script);
		if (command_output != null)
		{
			// The name is the first output line with leading whitespace dropped, so "  svc\nmore"
			// gives "svc".
			Pattern pattern = Pattern.compile("^\\s*(.*?)\\n");
			Matcher matcher = pattern.matcher(command_output);

			if (matcher.find())
				return matcher.group(1);
		}

		return null;
	}	

	/**
	 * A service is "started" only when a pid file's script reports a matching name and its status
	 * output contains "<name> is running.". Every other case, including no pid files, is
	 * "stopped". A script that exists but cannot be run throws InstallException.
	 */
	private String getServiceStatus(String name)
	{

		// Find all of the commands which have pid files

		File[] pid_files = getPidFiles();   
		if (pid_files == null) return "stopped";

		// The script name is the pid file name without ".pid", so "svc.pid" gives the script
		// "svc".
		Pattern pattern = Pattern.compile("(.*)\\.pid");
		Matcher matcher = null;
		String image = null;
		for (int i = 0; i < pid_files.length; i++)
		{
			File pid_file = pid_files[i];
			String pid_name = pid_file.getName();
			matcher = pattern.matcher(pid_name);
			if (matcher.matches())
			{
				image = matcher.group(1);
				// Get the name of this image
				String service_name = getServiceName(image);
				String status = null;
				// Check if the name has the required name,
				if (name.equals(service_name))
				{
					// Get the status of this image
					status = executeCommand(new String[] { Shell.joinPaths(new String[] { getServiceDirectory(), image }), "status" });
					
					// Parse the status of the file
					if (status != null && status.contains(service_name + " is running."))
						return "started";
					else
						return "stopped";
				}
			}
		}

		return "stopped";
	}

	private boolean doesPidFileExist(String name)
	{
		return new File(getServiceDirectory(), name + ".pid").exists();
	}

	public boolean isServiceStarted(String name) throws Exception
	{
		return getServiceStatus(name).equals("started");
	}

	public boolean isServiceStopped(String name) throws Exception
	{
		// Since getServiceStatus returns only "started" or "stopped", this is always the negation
		// of isServiceStarted.
		return getServiceStatus(name).equals("stopped");
	}

	public void testLogonAsService(String username, String domain, String password)
	{
	}


	//
	// 
	// HELPER FUNCTIONS
	//
	//
	protected String executeCommand(String[] command)
	{
		return executeCommand(command, true);
	}

	/**
	 * critical decides whether a failure to start the process throws InstallException or returns
	 * null. Empty output returns null; an interrupted wait throws InstallException.
	 */
	protected String executeCommand(String[] command, boolean critical)
	{
		Process process = null;
		try { process = Runtime.getRuntime().exec(command); process.getOutputStream().close(); }
		catch (IOException e) 
		{
			if (critical) throw new InstallException("Unable to execute the process \"" + String.join(" ", command) + "\".", Project.Severity.ERROR, e);
			else return null;
		}

		StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());

		// ...and "slurp" the output of the process into the gobbler
		// so that it isn't buffered and block the executing process.
		outputGobbler.start();
		// The error output is read and dropped, so a script writing much of it does not block.
		new StreamGobbler(process.getErrorStream()).start();

		// Wait until the process has terminated.
		int result = -1;
		try { result = process.waitFor(); }
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InstallException("Interrupted while waiting for the process \"" + String.join(" ", command) + "\".", Project.Severity.ERROR, e);
		}

		// Wait until the stream gobbler has finished its run method.
		// This ensures that we don't try to read a buffer which is incomplete
		while(!outputGobbler.isComplete());

		// Read the buffer
		String std_out = outputGobbler.getBuffer();

		// Return the output, if any
		if (std_out.length() > 0) return std_out;
		else return null;
	}

	/**
	 * Reads a child process's output on its own thread so the child does not block on a full pipe.
	 * The buffer is read only after isComplete turns true.
	 */
	protected class StreamGobbler extends Thread
	{
		public String line_sep = System.getProperty("line.separator");

		private InputStream is;
		private StringBuffer buffer = new StringBuffer();
		private boolean is_complete = false;
		private Object is_complete_mutex = new Object();

		StreamGobbler(InputStream is)
		{
			this.is = is;
			super.setName("StreamGobbler" + System.identityHashCode(this));
		}

		public void run()
		{
			try
			{
				// Create a reader from the input stream.
				InputStreamReader isr = new InputStreamReader(is);

				// Create a buffered reader from the input stream reader.
				BufferedReader br = new BufferedReader(isr);

				// Continue looping until EOF (readLine returns null).
				String line = null;
				// Each line gets the platform line separator appended, so non-empty output always
				// ends with one.
				while ((line = br.readLine()) != null)
					buffer.append(line + line_sep);
			}

			// On error, append the stack trace to the buffer.
			catch (IOException e)
			{
				// The stack trace goes into the buffer, so the caller receives it as ordinary
				// command output.
				ByteArrayOutputStream os = new ByteArrayOutputStream(512);
				e.printStackTrace(new PrintWriter(os, true));
				buffer.append(os.toString());
			}
			finally
			{
				try { is.close(); }
				catch (IOException e) { }
				// This is set in finally so the waiting caller is released even after an error.
				synchronized(is_complete_mutex) { is_complete = true; }
			}
		}

		String getBuffer()
		{
			return buffer.toString();
		}

		boolean isComplete()
		{
			synchronized(is_complete_mutex)
			{
				return is_complete;
			}
		}
	}

	protected class PidFilenameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			if (name != null)
				return name.endsWith(".pid");
			else return false;
		}
	}

	protected class NonPidFilenameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			// Directories are excluded, so only regular files count as candidate scripts.
			if (name != null && !name.endsWith(".pid") && new File(dir, name).isFile())
				return true;
			else return false;
		}
	}
}
