/*
 * Marks the end of a database registry install for one datasource. It fetches the registry helper
 * for that datasource, binds it to the current project and asks its install handler to end the
 * install as one unit of progress. A database failure becomes an error-severity InstallException
 * that names the application and version.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * An implementation of a end install action.
 */
public class EndInstall extends AComponent implements IRegistryAction
{	
	public void init()
	{
	}
	
	/**
	 * @see IRegistryAction#execute()
	 */
	public void execute(IProgressMonitor monitor, String datasource)
	{
		DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
		dbr_helper.setProject(getProject());
		
		// Read before the try so that the error message below can name them.
		String application_name = dbr_helper.getInstallHandler().getApplicationName();
		String version = dbr_helper.getInstallHandler().getVersion();

		try
		{
			monitor.startTask("Ending install of database registry objects", 1);

			dbr_helper.getInstallHandler().endInstall();

			monitor.worked(1);
		}
		catch(SQLException sql_e)
		{				
			String msg = "A database exception occured while flagging the end of a database registry " +
						 "object(s) install for the application \"" + application_name + "\" and version " +
						 "\"" + version + "\".";
			throw new InstallException(this, msg, Project.Severity.ERROR, sql_e);
		}

		monitor.done();
	}
}
