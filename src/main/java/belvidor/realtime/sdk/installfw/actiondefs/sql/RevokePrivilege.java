package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PrivilegeStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * The &lt;revoke&gt; action is used to revoke a specified privilege from 
 * a specified grantee for a database/OS user.
 * 
 * The following attributes may be specified for the &lt;revoke&gt; action

<table cellspacing="5" cellpadding="10" width="100%">
    <tr>
        <td bgcolor="#EEF4F9"  width="10%" nowrap valign="top">
			   object
        </td>
        <td bgcolor="#EEF4F9" valign="top">
			Required. The case-insensitive name of the database object on which the 
			privilege is to be revoked. 
        </td>
    </tr>
    <tr>
        <td bgcolor="#EEF4F9"  width="10%" nowrap valign="top">
			   objecttype
        </td>
        <td bgcolor="#EEF4F9" valign="top">
			Required. The case-insensitive database object type on which a privilege is to be 
			revoked. The valid values for \"objecttype\" are: "PROCEDURE" or "FUNCTION" viz. 
			stored procedures and user defined functions, "VIEW" and "TABLE". See the 
			appendix"Database Type Definitions" for information on all database object types.
        </td>
    </tr>
    <tr>
        <td bgcolor="#EEF4F9"  width="10%" nowrap valign="top">
			   grantee
        </td>
        <td bgcolor="#EEF4F9" valign="top">
			Required. The case-insensitive name of the database/OS user or role from whom the 
			specified privilege is to be revoked. 
        </td>
    </tr>
    <tr >
        <td bgcolor="#EEF4F9"  width="10%" nowrap valign="top">
			   privilege
        </td>
        <td bgcolor="#EEF4F9" valign="top">
			Required. The case-insensitive database/OS object privilege to revoke from the specified grantee.
			The database/OS object privilege can be either "EXECUTE" or "SELECT", "UPDATE", 
			"DELETE", "INSERT". If the database/OS object privilege is "EXECUTE" then the user 
			can only execute a procedure.  If the database/OS object privilege is "SELECT", 
			"UPDATE", "DELETE", "INSERT" then user can only perform select, update, delete, 
			insert operations on the database object.
        </td>
    </tr>
    
</table>
<p>
 * The ACTIONDEF element is used to define/describe the &lt;revoke&gt; action. Within 
 * your descriptor file define your &lt;actiondef name="yourdefname" classname=
 * "belvidor.realtime.sdk.installfw.actiondefs.sql.RevokePrivilege"&gt; 
 * and use that action for each user and/or role that you wish to revoke privileges for on the 
 * users and/or database objects stated.
 * Each ACTION element you specify that uses this ACTIONDEF may specify the
 * following attributes as mentioned above.
 *
 * <p>
 * <b>The following example shows a descriptor file with the declaration of the 
 * ACTIONDEF and the corresponding ACTION that can be used to revoke a "SELECT" privilege on 
 * the viewable object $belvidor_view_custom_stored from the guest user, 
 * featureparams_pg_view. </b>
 * <p>
 * 
 * 		&lt;actiondef name=\"RP\" classname=
 * 			\"belvidor.realtime.sdk.installfw.actiondefs.sql.RevokePrivilege\"&gt;
 * 			&lt;variable name=\"tasktype\" value=\"rollbackprivilege\"/&gt;
 * 			&lt;variable name=\"msgtype\" value=\"ignore\"/&gt;
 * 		&lt;/actiondef&gt;
 * 		&lt;action
 *            	tag=\"RP\" 
 *            	msg=\"\"
 *            	object=\"$belvidor_view_custom_stored\"
 *            	objecttype=\"VIEW\"
 *            	grantee=\"featureparams_pg_view\"
 *            	privilege=\"SELECT\"
 *              /&gt;
 * 			
 * <p>
 * When the action is executed through ANT in the installation manager, a message will be 
 * output to the output console stating: <p>
 * Revoking privilege: \"SELECT\" on \"VIEW\" \"$belvidor_view_custom_stored\"
 * from \"featureparams_pg_view\" <p>
 */
public class RevokePrivilege extends AComponent implements IRegistryAction 
{

	/**
	 * These fields hold raw attribute values. init() validates them unexpanded, while execute()
	 * uses the property-expanded values from the getters. An objecttype or privilege given as a
	 * property reference is therefore checked as its literal reference text.
	 */
	private String object_name    = null;
	
	private String object_type    = null;
	
	private String grantee        = null;
	
	private String privilege      = null;


	/**
	 * Sets the object attribute
	 * 
	 * @param object_name
	 */
	public void setObject(String object_name)
	{
		this.object_name = object_name;
	}

	/**
	 * Sets the object_type attribute
	 * 
	 * @param object_type
	 */
	public void setObjectType(String object_type)
	{
		this.object_type = object_type;
	}

	/**
     * Sets the grantee attribute
     * 
	 * @param grantee
	 */
	public void setGrantee(String grantee)
	{
		this.grantee = grantee;
	}
	
	/**
	 * Sets the privilege attribute
	 * 
	 * @param privilege
	 */
	public void setPrivilege(String privilege)
	{
		this.privilege = privilege;
	}
	
	
	/**
	 * @return the object name
	 */
	public String getObject()
	{
		return replaceProperties(object_name);
	}

	/**
	 * @return the object type
	 */
	public String getObjectType()
	{
		return replaceProperties(object_type);
	}

	/**
     * @return the grantee 
     */
	public String getGrantee()
	{
		return replaceProperties(grantee);
	}
	
	/**
     * @return the privilege
     */
	public String getPrivilege()
	{
		return replaceProperties(privilege);
	}
	
	     
    /**
     * Checks that all required attributes are set and that the privilege
     * and object type specified for the revoke action are valid together.
     */
	public void init() 
	{
		// Only null counts as missing, so empty values pass these four checks.
		if(object_name == null)  
		{
			// thrown when the "object" attribute is missing
			// ------------------------------------------------------------
			   throw new AttributeNotSetException(this, "objectname");
		}
		if (object_type == null)
		{
		  // thrown when the "objecttype" attribute is missing
		  // ------------------------------------------------------------   
		  throw new AttributeNotSetException(this, "objecttype");   
		}
		if (grantee == null)
		{ 
			// thrown when the "grantee" attribute is missing
			// ------------------------------------------------------------
		  throw new AttributeNotSetException(this, "grantee");   
		}
        if (privilege == null)
		{ 
			// thrown when the "privilege" attribute is missing
			// ------------------------------------------------------------
		  throw new AttributeNotSetException(this, "privilege");   
		}
		
		// The checks below see the values with their property references expanded, as execute
		// uses them.
		final String object_type = getObjectType();
		final String privilege   = getPrivilege();
		
		// The object type must be one of four names, compared ignoring case, so "view" and "View"
		// are both accepted.
		if(   !object_type.equalsIgnoreCase("PROCEDURE") 
           && !object_type.equalsIgnoreCase("FUNCTION") 
           && !object_type.equalsIgnoreCase("VIEW") 
           && !object_type.equalsIgnoreCase("TABLE") 
           )
			
		{
			// throws an exception when the value of the "objecttype"
			// attribute is not a valid database object type for this action
			// ------------------------------------------------------------
			String msg = "\"" + object_type + "\"" + " " + "is not a recognized object type " 
						+ "from which a privilege can be revoked. "
						+ "\"objecttype\" must be one of the following: [\"PROCEDURE\",\"FUNCTION\",\"VIEW\",\"TABLE\"]"; 
			throw new InstallException(this, msg, Project.Severity.ERROR);
		}

		// EXECUTE is allowed only on a FUNCTION or PROCEDURE. For example, EXECUTE on a TABLE is
		// refused here.
		if(   privilege.equalsIgnoreCase("EXECUTE") 
		   && !object_type.equalsIgnoreCase("FUNCTION") 
		   && !object_type.equalsIgnoreCase("PROCEDURE")
		  )
		{
			// throws an exception when the value of the "privillage"
			// attribute is incorrectly specified for the "object_type" specified.
			// ------------------------------------------------------------
			String msg = "\"" + privilege + "\"" + " " + "is not a valid value for "  
                        + "\"privilege\" for a \"" + object_type + "\". " 
                        +  "\"objecttype\" must be one of the following: [\"PROCEDURE\",\"FUNCTION\"]";
			
			throw new InstallException(this, msg, Project.Severity.ERROR);			
		}

        // SELECT, UPDATE, DELETE and INSERT are allowed only on a TABLE or VIEW, so SELECT on a
        // PROCEDURE is refused. Any privilege other than these five and EXECUTE passes both checks
        // and goes to the strategy as given.
        if(   (   privilege.equalsIgnoreCase("SELECT") 
               || privilege.equalsIgnoreCase("UPDATE") 
               || privilege.equalsIgnoreCase("DELETE")
               || privilege.equalsIgnoreCase("INSERT")
              )
           && !(   object_type.equalsIgnoreCase("TABLE") 
                || object_type.equalsIgnoreCase("VIEW")
              )
          )
        {
            // throws an exception when the value of the "privillage"
            // attribute is incorrectly specified for the "object_type" specified.
            // ------------------------------------------------------------
            String msg = "\"" + privilege + "\"" + " " + "is not a valid value for "  
                        + "\"privilege\" for a \"" + object_type + "\". " 
                        +  "\"objecttype\" must be one of the following: [\"TABLE\",\"VIEW\"]";
            
            throw new InstallException(this, msg, Project.Severity.ERROR);           
		}

	  
	}
	
	/**
	 * Calls the drop method defined within the PrivilegeStrategy of a corresponding
	 * DatabaseModule loaded in the installation manager. 
	 * 
	 * @param monitor
	 * @param datasource
	 */
	public void execute(final IProgressMonitor monitor, String datasource)
	{
	  // get values for the object_name, object_type, grantee and privilege
	  // ---------------------------------------------------------
	  final String object_name   = getObject();
	  // The strategy and the log receive these expanded values, but the catch block below builds
	  // its message from the raw fields.
	  final String object_type   = getObjectType();
	  final String grantee           = getGrantee();
	  final String privilege         = getPrivilege(); 
	
	  // indicate to the user that the PrivilegeStrategy is trying revoke the privillage on the object from the grantee
	  // --------------------------------------------------------------
	  String msg = "Revoking privilege: " + "\"" + privilege + "\"" 
	  								+ " " + "on " + "\""
	  								+ object_type + "\" " + "\"" 
	  								+ object_name + "\" " + "from " + "\"" 
	  								+ grantee + "\"";
	  // The same text is logged here and used as the progress task name below.
	  log(msg, Project.Severity.INFO);
	  
	  // retrieve an instance of the database registry helper for the given datasource
	  // --------------------------------------------------------------
	  final DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
	  // The helper receives this project before the privilege strategy is fetched from its install
	  // handler.
	  dbr_helper.setProject(getProject());
	  
	  // retrieve a strategy for dropping grantee and privillage objects from the DatabaseModule
	  // --------------------------------------------------------------
	  final PrivilegeStrategy privilege_strategy = dbr_helper.getInstallHandler().getPrivilegeStrategy();
	  
	  // Only a SQLException is turned into an InstallException here. On that path the monitor is
	  // never marked done.
	  try 
	  {
		  // report on the progress whereby the attempt to revoke the privileges 
		  // of a user/role on a specified database object can be made
		  // -------------------------------------------------------
	  	monitor.startTask(msg, 1);
	  
	    // call the drop method to revoke the privilege defined by the values "object_name", "object_type"
	    // "grantee" and "privilege".
	    // --------------------------------------------------------------
	    privilege_strategy.drop(object_name,object_type,grantee,privilege);
	    
	    // report 1 work unit to make the progress monitor animate correctly
	    // --------------------------------------------------------------
	    monitor.worked(1.0);   
	  } 
	  catch (SQLException sql_e) 
	  {
		  // throw an install action exception to the component which is associated
		  // with the revoke action's definition
		  // ------------------------------------------------------------
	      String e_msg = "A database exception occured while revoking a \"" 
	      			+ this.privilege + "\" on the " 
	      			+ this.object_type.toLowerCase() + " \"" 
	      			+ this.object_name + "\" from the grantee \""
	      			+ this.grantee + "\"";
	      
	      // The object type is lower-cased in the message, so "VIEW" reads as "view". The
	      // SQLException stays attached as the cause.
	      throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
	  }
	  
	  // report on the progress monitor whereby the module can indicate that 
	  // this action has finished.
	  // -------------------------------------------------------
	  monitor.done();        
	}

}
