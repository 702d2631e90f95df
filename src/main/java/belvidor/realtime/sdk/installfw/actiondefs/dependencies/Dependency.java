package belvidor.realtime.sdk.installfw.actiondefs.dependencies;

import java.util.Iterator;

import belvidor.realtime.sdk.installfw.actiondefs.conditions.ACondition;
import belvidor.realtime.sdk.installfw.actiondefs.conditions.ICondition;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;

/**
 * A check of the dependencies screen. It holds when all of its nested conditions hold; otherwise
 * executing it throws a DependencyException with its title, message and severity.
 */
public class Dependency extends ACondition
{
	private String title = null;
	private String message = null;
	/**
	 * A Project.Severity value; a failed dependency is an error unless set otherwise.
	 */
	private int severity = Project.Severity.ERROR;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return replaceProperties(title);
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return replaceProperties(message);
	}

	public void setSeverity(SeverityAttribute severity)
	{
		this.severity = severity.getIndex();
	}

	public void init() throws InstallException
	{
		super.init();

		if (message == null)
		{
			throw new AttributeNotSetException(this, "message");
		}
	}

	/**
	 * Evaluates the conditions in order and stops at the first that does not hold. The monitor is
	 * not used.
	 */
	public void execute(IProgressMonitor monitor)
	{
		for (Iterator condition_iter = getConditions(); condition_iter.hasNext();)
		{
			ICondition condition = (ICondition)condition_iter.next();

			if (!condition.evaluate())
			{
				throw new DependencyException(new DependencyStatus(this, new Status(getTitle(), getMessage(), severity)));
			}
		}
	}

	/**
	 * The severities in Project.Severity order, so the index is the severity.
	 */
	public static class SeverityAttribute extends AEnumeratedAttribute
	{
		public String[] getValues()
		{
			return new String[] { "critical", "error", "warning" };
		}
	}
}
