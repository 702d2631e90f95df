/*
 * Base class for install components, holding the project, element name and definition location
 * that the framework sets through the internal setters. Subclasses use it for logging, property
 * expansion and resolving file paths relative to the file that defined them.
 */
package belvidor.realtime.sdk.installfw.core;

import java.io.File;

import belvidor.realtime.sdk.installfw.actiondefs.AAction;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class AComponent
{
	private Project project;
	private String name;
	private Location location;

	public AComponent()
	{
		this.project = null;
		this.name = null;
		this.location = null;
	}

	@Internal
	public String getElementName()
	{
		return this.name;
	}

	@Internal
	public Location getLocation()
	{
		return this.location;
	}

	@Internal
	public Project getProject()
	{
		return this.project;
	}

	public void log(final String message)
	{
		this.log(message, Project.Severity.INFO);
	}

	public void log(final String message, final int priority)
	{
		this.log(message, priority, null);
	}

	public void log(final String message, final IProgressMonitor monitor)
	{
		this.log(message, Project.Severity.INFO, monitor);
	}

	/**
	 * With a project, actions are logged under their own identity and other components plainly,
	 * and a given monitor starts a one-unit task named by the message. Without a project, the
	 * monitor is ignored and only priorities whose value is at most INFO's are printed to standard
	 * error.
	 */
	public void log(
		final String message,
		final int priority,
		final IProgressMonitor monitor)
	{
		if (this.project != null)
		{
			if (this instanceof AAction)
			{
				this.project.log((AAction)this, message, priority);
			}
			else
			{
				this.project.log(message, priority);
			}

			if (monitor != null)
			{
				monitor.startTask(message, 1);
			}
		}
		else if (priority <= Project.Severity.INFO)
		{
			System.err.println(message);
		}
	}

	@Internal
	public void setElementName(final String name)
	{
		this.name = name;
	}

	@Internal
	public void setLocation(Location location)
	{
		this.location = location;
	}

	@Internal
	public void setProject(final Project project)
	{
		this.project = project;
	}

	/**
	 * Without a project the text is returned unexpanded.
	 */
	protected String replaceProperties(final String text)
	{
		if (this.project == null)
		{
			return text;
		}
		else
		{
			return this.project.replaceProperties(text);
		}
	}

	protected File normalizeFile(String filename)
	{
		return FileHelper.getInstance().normalize(filename);
	}

	protected File resolveFile(File file)
	{
		return resolveFile(file.getPath());
	}

	/**
	 * Relative names resolve against the parent directory of the file recorded in the location, so
	 * setLocation must have been called first.
	 */
	protected File resolveFile(final String filename)
	{
		return FileHelper.getInstance().resolveFile(
			new File(this.getLocation().getFilename()).getParentFile(),
			filename);
	}
}
