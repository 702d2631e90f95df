package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * The &lt;rollbackdo&gt; action is used to rollback database objects in the 
 * database registry for a given application name and version as defined within 
 * the DatabaseRegistry. Only the database objects that 
 * a) are encapsulated by distribution archive files (i.e. have a install_mode 
 * of 'dependant') and 
 * b) have a corresponding registry entry against the application's name  
 * can be rolled back using this action.
 * The application_registry attribute should be apecified if there are various
 * application registry entries contained within the installation directory
 * and the name of the application registry file cannot be hard-coded into the project.
 *  
 * <p>
 * The following attributes may be specified for the &lt;rollbackdo&gt; action
 * <p>
 * <table cellspacing="5" cellpadding="10" width="100%">
 * <tr bgcolor="#DBDCDD">
 * <td valign="top"> <b> attribute </b> </td>
 * <td> <b> description</b> </td>
 * </tr>
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> application_registry </td>
 * <td valign="top"> Optional. Path of the application_registry.xml file for indicating whether the 
 * 		rollback action should exclude all database registry objects that do not belong to application
 * 		names as listed within the registry (default is for the application registry
 * 		not to be used for any rollback filtering). The application registry 
 * 		location should only be provided if there are various application registry recorded within 
 * 		the installation directory.
 * </td> </tr>
 * </table>
 * <p>
 * The ACTIONDEF element of the descriptor file is used to define/describe the
 * &lt;rollback&gt; action. Within your descriptor file define your &lt;actiondef 
 * name="yourdefname" classname="belvidor.realtime.sdk.installfw.actiondefs
 * .sql.RollbackDependantObjects"&gt; and use 
 * that action to rollback one of the actions specified within the 
 * descriptor file.
 * Each ACTION element you specify that uses this ACTIONDEF may specify one or
 * more include elements.
 * <p>
 *  
 * <p>
 * <b>The following example shows a descriptor file's ACTIONDEFs
 * declaration and then the ACTION declaration required to carry out the the
 * "rollback the dependant objects" exercise. </b>
 * <p>
 * <pre>
 *  &lt;actiondef name="DROP" classname="belvidor.realtime.sdk.installfw.actiondefs
 *  .sql.RollbackDependantObjects"/&gt;
 *      &lt;variable name="description" value="Rolling back dependant database objects"/&gt;
 *      &lt;variable name="ant_tag"     value="ROLLBACK"/&gt;
 *      &lt;variable name="tasktype"    value="rollback_dependant"/&gt;
 *      &lt;variable name="msgtype"     value="uptime"/&gt;
 *      &lt;variable name="messagetext" value="Rolling back dependant database objects"/&gt;
 *      &lt;variable name="application_registry" value="./other/OJJDB/bin/xml/application_registry.xml"/&gt;
 *    &lt;/actiondef&gt;
 *  &lt;action tag="ROLLBACK" tasktype="rollback_dependant" 
 *      msgtype="uptime" msg="" application_registry="$${etcdir}\application_registry.xml"/&gt;
 * &lt;/action&gt;
 * </pre>
 * 
 */
public class RollbackDependantObjects extends AComponent implements IRegistryAction 
{
	
	/**
	 * This path is optional. When it is null, no file is read and a null application definition is
	 * passed to the rollback.
	 */
	private String      application_registry    = null;
	
	/**
	 * @see belvidor.realtime.sdk.installfw.core.AComponent#init()
	 */
	public void init() 
	{
		// nothing to verify!...
	}
	
	/**
	 * Returns the application_registry attribute.
	 *
     * @return
     */
	public String getApplicationRegistry()
	{
	   return replaceProperties(application_registry);   
	}
	
    /**
     * Sets the "application_registry" attribute. (optional)
     * @param application_registry
     */
	public void setApplicationRegistry(String application_registry)
	{
	   this.application_registry = application_registry;   
	}
	
	/**
	 * Calls the rollbackDependantObjects method within the RollbackHandler of a corresponding
	 * DatabaseModule loaded in the installation manager. A
	  	application_registry attribute value (optional) can also be 
	 * specified to indicate if the rollback action should exclude all database 
	 * registry objects that do no belong to application names as listed 
	 * within the registry. The default is for the application registry 
	 * not to be used for any rollback filtering.
	 * Note that the application_registry location should only be provided 
	 * if there are various application registry entries contained within the 
	 * installation directory.
	 *  
	 * @param monitor
	 * @param datasource
	 */
	public void execute(final IProgressMonitor monitor, String datasource) 
	{
		// The helper is given this project before its rollback handler is queried.
		final DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
		dbr_helper.setProject(getProject());
		
		// get the version of the application defined within the DatabaseRegistry
		// ------------------------------------------------------------
		final String application_name = dbr_helper.getRollbackHandler().getApplicationName();
		// The application name and version come from the rollback handler. The version is used
		// only in the failure message.
		final String version = dbr_helper.getRollbackHandler().getVersion();
		
		// Property references are expanded first. A relative path is then resolved against the
		// process working directory by File.getAbsolutePath.
		String application_registry = getApplicationRegistry();

		ApplicationRegistry.ApplicationDefn app_defn = null;
		
		if (application_registry != null)
		{
			// normalize the path so that all unnecessary separators and up-level
			// references are removed.
			// ---------------------------------------------------------------	
			File registry_file = FileHelper.getInstance().normalize(new File(application_registry).getAbsolutePath());	
			// get the helper that loads the application registry
			// ------------------------------------------------------------
			ApplicationHelper app_helper = ApplicationHelper.getInstance();
			
			// create an FileInputStream object and use that to load the application
			// registry xml file into the internal ApplicationRegistry.
			// ---------------------------------------------------------------
			try (FileInputStream fis = new FileInputStream(registry_file))
			{
				// Any exception from opening or loading the file becomes one install failure that
				// names the absolute path.
				app_helper.loadRegistry(fis);
			}
			catch (Exception e)
			{
				String msg = "An error occured while loading the application registry located in "
								+ "\"" + registry_file.getAbsolutePath() + "\".";
				
				throw new InstallException(this, msg, Project.Severity.ERROR, e);
			}
	
			// The definition is looked up by the application name from the database registry. It
			// stays null when no registry path was set.
			app_defn = ApplicationHelper.getRegistryInstance().getApplicationDefn(application_name);
		}
		
		try
		{		
			// The definition is always passed, and is null without a registry path. There is no
			// include filtering on this action.
			dbr_helper.getRollbackHandler().rollbackDependantObjects(monitor, app_defn);
		}
		catch (SQLException sql_e)
		{
			String msg = "A database exception occured while rolling back the dependant database registry "
						+ "object(s) for the application \"" + application_name
						+ "\" and version \"" +  version + "\".";
				
			// The message names the application and version, and the SQLException is kept as the
			// cause.
			throw new InstallException(this, msg, Project.Severity.ERROR, sql_e);
		}
	}
}
