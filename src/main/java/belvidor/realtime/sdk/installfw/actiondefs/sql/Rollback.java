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
import belvidor.realtime.sdk.installfw.typedefs.PatternSet;

/**
 * The &lt;rollback&gt; action is used to rollback database objects in the 
 * database registry for a given application name and version as defined within 
 * the DatabaseRegistry. The database objects to be rolled back can be filtered 
 * by using zero or more &lt;include&gt; elements. An &lt;include&gt; element
 * defines the (case-insensitive) name of a database object that should be
 * rolled back. Wildcards of the form *,.,*. can be used for pattern matching.
 * <p>
 * 
 * <p>
 * The ACTIONDEF element of the descriptor file is used to define/describe the
 * &lt;rollback&gt; action. Within your descriptor file define your &lt;actiondef 
 * name="yourdefname" classname="belvidor.realtime.sdk.installfw.actiondefs.sql.Rollback"&gt; 
 * and use that action to rollback one of the actions specified within the 
 * descriptor file.
 * Each ACTION element you specify that uses this ACTIONDEF may specify one or
 * more include elements.
 * <p>
 * 
 * <p>
 * <b>Including DatabaseRegistry Actions within an Exclusion Action</b>
 * <p>
 * A &lt;rollback&gt; action element can also contain one or more include elements.
 * A INCLUDE element defines the name of a database object that should be rolled
 * back. The format of the name is the pattern of that for DatabaseRegistryDefn 
 * objects within the DBReg_Object_Defns table. The name can contain an
 * application and/or version component to filter on.
 * <p>
 * 
 * <p>
 *  Note that the wildcards used in &lt;include&gt; filters are used to 
 *  filter on a database object's description field value that can be
 *  listed from the database registry whereas a descriptor's "names" and 
 *  and "pathnames" values are based on named nodes within the installed application's
 *  descriptor file. 
 * <p>
 * 
 * <b>The following example shows a OJJDB descriptor file's ACTIONDEFs
 * declaration and then the ACTION declaration required to carry out the the
 * "rollback the database registry objects" exercise. </b>
 * <p>
 * 
	&lt;actiondef name="ROLLBACK" classname="belvidor.realtime.sdk.installfw.actiondefs.sql.Rollback"/&gt;
	&lt;variable name="description" value="Rolling back database"/&gt;
	&lt;variable name="ant_tag" 	 value="ROLLBACK"/&gt;
	&lt;variable name="tasktype" 	 value="rollback"/&gt;
	&lt;variable name="msgtype"	 value="rollback"/&gt;
	&lt;variable name="messagetext" value="Rolling back database registry objects"/&gt;
	&lt;variable name="application_registry" value="./other/OJJDB/bin/xml/application_registry.xml"/&gt;
		&lt;/actiondef&gt;
		&lt;action tag="ROLLBACK" tasktype="rollback" msgtype="uptime" msg="" application_registry="$${etcdir}\application_registry.xml"/&gt;
		&lt;include name="*.view"/&gt;
	&lt;/action&gt;            
 * 
 * <p>
 * <b>The following examples show the various forms the name attribute
 * of the &ltinclude&gt; element should take. </b>
 * <p>
 * 
 * 		name = "*.* (1.0)"<br>
 * 		name = "*.*"<br>
 * 		name = "*.database.*"<br>
 * 		name = "*.database.* (1.0)"<br>
 * 		name = "myapp.database.table (1.0)"<br>
 * 		name = "myapp.package.procedure.* (1.1)"<br>
 * 		name = "myapp.table (1.0)"<br>
 * 
 */
public class Rollback extends AComponent implements IRegistryAction 
{
	/**
	 * This collects patterns from include elements and from the includes attribute. When it is
	 * empty, the unfiltered rollback is used.
	 */
	private PatternSet	object_inclusion_set    = new PatternSet();
	
	/**
	 * This path is optional. When it is null, no registry file is read and no application
	 * definition is looked up.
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
	 * Creates an include element
	 * @return
	 */
	public PatternSet.NameEntry createInclude() 
	{
		// Each include element adds one pattern to the same set that setIncludes fills.
		return object_inclusion_set.createInclude();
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
	 * Sets the "includes" attribute. (optional)
	 * @param includes 
	 */
	public void setIncludes(String includes) 
	{
		object_inclusion_set.setIncludes(includes);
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
	 * Calls the rollback method within the RollbackHandler of a corresponding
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
		// The application name and version come from the rollback handler, not from attributes.
		// The version is used only in the failure message.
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
			// stays null when no registry path was given.
			app_defn = ApplicationHelper.getRegistryInstance().getApplicationDefn(application_name);
		}
		
		try
		{
			
			// Without include patterns, the one-argument rollback runs and app_defn is not passed,
			// so a given registry file has no effect on this path.
			if( object_inclusion_set.hasPatterns() )
			{	
				dbr_helper.getRollbackHandler().rollback(monitor, object_inclusion_set.getIncludePatterns(), app_defn);
			}
			else
			{
				dbr_helper.getRollbackHandler().rollback(monitor);
			}
		}
		catch (SQLException sql_e)
		{
			// The message names the application and version, and the SQLException is kept as the
			// cause.
			String msg = "A database exception occured while rolling back the database registry "
						+ "object(s) for the application \"" + application_name
						+ "\" and version \"" +  version + "\".";
				
			throw new InstallException(this, msg, Project.Severity.ERROR, sql_e);
		}
	}
}
