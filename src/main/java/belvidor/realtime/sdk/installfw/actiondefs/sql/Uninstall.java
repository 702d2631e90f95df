/*
 * Removes the database registry objects recorded for an application instance, using the uninstall
 * handler that DatabaseRegistryHelper supplies for the datasource. init requires an application
 * name and defaults the instance name to it. execute expands both names through project properties
 * before handing them to the handler.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class Uninstall extends AComponent implements IRegistryAction
{
	private String application_name = null;
	private String instance_name = null;

	public Uninstall()
	{
		super();
	}

	public String getApplication()
	{
		return replaceProperties(application_name);
	}

	public String getInstance()
	{
		return replaceProperties(instance_name);
	}

	/**
	 * The default copies the raw application value before expansion, so both names expand the same
	 * way at execute time.
	 */
	public void init()
	{
		if (application_name == null)
		{
			throw new AttributeNotSetException(this, "application");
		}

		if (instance_name == null)
		{
			instance_name = application_name;
		}
	}

	public void execute(final IProgressMonitor monitor,
		final String datasource)
	{
		final DatabaseRegistryHelper dbr_helper =
			DatabaseRegistryHelper.getInstance(datasource);
		// The helper obtained for this datasource is given this component's project before any
		// use.
		dbr_helper.setProject(this.getProject());

		String application_name = getApplication();
		String instance_name = getInstance();

		try
		{
			// Progress reporting is left to the handler, which receives the monitor unchanged.
			dbr_helper.getUninstallHandler(
				application_name, instance_name).uninstall(monitor);
		}
		catch(SQLException sql_e)
		{
			final String msg = "A database exception occured while "
				+ "uninstalling the database registry object(s) "
				+ "for the application \"" + application_name + "\".";
			// The failure is both logged as an ERROR and rethrown with the SQLException as its
			// cause.
			log(msg, Project.Severity.ERROR);
			throw new InstallException(this, msg, Project.Severity.ERROR, sql_e);
		}
	}

	public void setApplication(String application_name)
	{
		this.application_name = application_name;
	}

	public void setInstance(String instance_name)
	{
		this.instance_name = instance_name;
	}
}
