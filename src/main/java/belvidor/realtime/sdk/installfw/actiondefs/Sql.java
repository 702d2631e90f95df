/*
 * Runs nested SQL actions against one datasource name. init requires either a nested datasource or
 * a non-blank datasource attribute and initialises each nested action. execute chooses the name,
 * binds the nested datasource through DataSourceHelper if nothing is bound under that name yet,
 * then runs each action that should execute, passing that name and one progress unit.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.eclipse.jface.dialogs.IDialogConstants;

import belvidor.realtime.sdk.installfw.actiondefs.sql.ISqlAction;
import belvidor.realtime.sdk.installfw.actiondefs.sql.Registry;
import belvidor.realtime.sdk.installfw.actiondefs.sql.Transaction;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DataSourceHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;

/**
 * The &lt;sql&gt; action runs its &lt;registry&gt; and &lt;transaction&gt; children, in the
 * order given, on a datasource: a nested &lt;datasource&gt;, which is bound under its name when
 * no datasource of that name exists yet, or the one named by the "datasource" attribute.
 */
public class Sql extends AAction
{
	private String datasource_name = null;
	private DataSource datasource = null;
	/**
	 * Registry and transaction children share this list, so they run in document order rather than
	 * grouped by type.
	 */
	private final List<ISqlAction> actions = new ArrayList<ISqlAction>();

	public void setDatasource(String datasource_name)
	{
		this.datasource_name = datasource_name;
	}

	public String getDatasource()
	{
		return replaceProperties(this.datasource_name);
	}

	public void addDataSource(DataSource datasource)
	{
		// A second nested datasource replaces the first.
		this.datasource = datasource;
	}

	public void addRegistry(Registry registry)
	{
		actions.add(registry);
	}

	public void addTransaction(Transaction transaction)
	{
		actions.add(transaction);
	}

	@Override
	public void init()
	{
		super.init();

		// A whitespace-only attribute counts as missing. The attribute is checked raw here, before
		// its properties are replaced.
		if ((this.datasource == null) && (this.datasource_name == null || this.datasource_name.trim().length() == 0))
		{
			throw new InstallException(this, "Either a datasource reference object or a datasource name must be specified for a \"sql\" action.", Project.Severity.ERROR);
		}

		for (ISqlAction action : actions)
		{
			action.init();
		}
	}

	@Override
	public void execute(IProgressMonitor monitor)
	{
		// The nested datasource's name wins when both are given. The attribute's properties are
		// replaced only now, so one that expands to blank is caught just below rather than in
		// init.
		String name = (this.datasource != null) ? this.datasource.getName() : getDatasource();

		if (name == null || name.trim().length() == 0)
		{
			throw new InstallException(this, "The datasource of the \"sql\" action has no name.", Project.Severity.ERROR);
		}

		if (this.datasource != null)
		{
			DataSourceHelper helper = DataSourceHelper.getInstance(getProject());

			try
			{
				// An existing binding under this name is kept as it is, so the nested datasource's
				// settings take effect only while the name is still free.
				if (!helper.doesDataSourceExist(name, null, null))
				{
					helper.createDataSource(this.datasource, null, null);
				}
			}
			catch (NamingException e)
			{
				throw new InstallException(this, "The datasource \"" + name + "\" cannot be bound.", Project.Severity.ERROR, e);
			}
		}

		monitor.startTask("Executing SQL actions", actions.size());

		for (ISqlAction action : actions)
		{
			// A skipped action still counts one unit, so progress reaches the total given to
			// startTask.
			if (!action.shouldExecute())
			{
				log("Skipping an SQL action on datasource \"" + name + "\" as it should not execute.");
				monitor.worked(1);
				continue;
			}

			int user_response = -1;

			// Errors are reported to the project instead of thrown. The action runs again while
			// the response is RETRY_ID, and any other response continues with the next action.
			do
			{
				user_response = -1;

				try
				{
					action.execute(new SubProgressMonitor(monitor, 1), name);
				}
				catch (InstallException e)
				{
					user_response = getProject().reportException(e);
				}
			}
			while (user_response == IDialogConstants.RETRY_ID);
		}

		monitor.done();
	}
}
