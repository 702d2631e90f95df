package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ProcedureStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.XUnsupportedOperation;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * The &lt;renameprocedure&gt; action renames an old stored procedure definition 
 * against a database with the new name provided.
 * <br>
 * The following attributes may be specified for the &lt;renameprocedure&gt;
 * action
 * <p>
 * <table cellspacing="5" cellpadding="10" width="100%">
 * <tr bgcolor="#DBDCDD"> <td> <b> attribute </b> </td> <td> <b>
 * description</b> </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> old </td>
 * <td valign="top"> Required. The name of the existing procedure that must be renamed.
 * </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> new </td>
 * <td valign="top"> Required. The name the specified existing procedure is to be renamed to.
 * </td> </tr>
 * 
 * </table>
 * <p>
 * The ACTIONDEF element of the descriptor file is used to define/describe the
 * &lt;renameprocedure&gt; action. Within your descriptor file define your &lt;actiondef 
 * name="yourdefname" classname=
 * "belvidor.realtime.sdk.installfw.actiondefs.sql.RenameProcedure"&gt; 
 * and use that action for each stored procedure you wish to rename.
 * Each ACTION element you specify that uses this ACTIONDEF may specify the
 * following attributes.
 * <p>
 * 
 * <p>
 * <b>The following example shows a descriptor file's ACTIONDEFs
 * declaration and then the ACTION declaration required to carry out the the
 * "rename the procedure definition 'myProc' to 'yourProc'" exercise. </b>
 * <br>
 * <pre>   
 *  &lt;action
 *     tag="RRP"
 *     tasktype="renameproc"
 *     msgtype="ignore"
 *     msg="\nRenaming procedure: Renaming procedure myProc to yourProc"
 *     old="myProc"
 *     new="yourProc"
 *   /&gt;
 * </pre>
 * This will result in the following message being printed out on the output
 * console: <p>
 * 
 * <pre>
 * Renaming procedure: Renaming procedure myProc to yourProc
 * </pre>
 * 
 */
public class RenameProcedure extends AComponent implements IRegistryAction
{

	/**
	 * Attribute values are stored as set. Property references are expanded only by getOld() and
	 * getNew() when execute() runs.
	 */
	private String old_name = null;

	private String new_name = null;

	/**
	 * Checks that all required attributes are set.
	 * 
	 * @exception AttributeNotSetException
	 *                 Thrown if the old or new name is not specified.
	 */
    public void init()
    {
        // Only null counts as missing, so an empty old or new name passes init().
        if (old_name == null) 
        {
            throw new AttributeNotSetException(this, "old");
        }

        if (new_name == null) 
        {
            throw new AttributeNotSetException(this, "new");
        }
    }

	/**
	 * Sets the old name attribute. (required)
	 * 
	 * @param old_name
	 *            The existing procedure name that must be renamed.
	 */
	public void setOld(String old_name)
	{
		this.old_name = old_name;
	}

    /**
     * Returns the old name attribute to the database module.
     * 
     * @return old_name
     */
    public String getOld() 
    {
        return getProject().replaceProperties(old_name);
    }

	/**
	 * Sets the new name attribute. (required)
	 * 
	 * @param new_name
	 *            The new procedure name that the existing procedure is to
	 *            be renamed to.
	 */
	public void setNew(String new_name)
	{
		this.new_name = new_name;
	}

    /**
     * Returns the new name attribute to the database module.
     * 
     * @return new_name
     */
    public String getNew() 
    {
        return getProject().replaceProperties(new_name);
    }


	/**
	 * Calls the rename method within the ProcedureStrategy of a 
	 * corresponding database module loaded in the installation manager. 
	 * 
	 * @param monitor
	 *            The progress monitor instance with which feedback can be given
	 *            to the user.
	 * @param datasource
	 *            The alias of a datasource that contains the procedure that
	 *            needs to be renamed.
	 */
	public void execute(final IProgressMonitor monitor, String datasource)
	{

		// Property references are expanded once here. These locals shadow the fields for the rest
		// of the method.
		final String old_name = getOld();
		final String new_name = getNew();

		// check that the project haven't called the method with both the old
		// and new names
		// being the same - possible iteration over list or table will result in
		// this
		// ------------------------------------------------------
		if (old_name.equalsIgnoreCase(new_name))
		{
			// The names are compared ignoring case, so renaming "myProc" to "MYPROC" is refused
			// before the database is touched.
			String msg = "The old name and new name specified in a rename action "
					+ "for the procedure \""
					+ old_name
					+ "\" are identical. "
					+ "No rename action will be performed.";

			throw new InstallException(this, msg, Project.Severity.WARNING);
		}

		// log an entry showing the information to which this rename action
		// applies
		// ------------------------------------------------------
		String msg = "Renaming procedure: " + "\"" + old_name + "\"" + " " + "-> " + "\"" + new_name + "\"";

		// The same text is logged here and used as the progress task name below.
		log(msg, Project.Severity.INFO);

		// The helper receives this project before its install handler hands out the procedure
		// strategy.
		final DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
		dbr_helper.setProject(getProject());

		final ProcedureStrategy proc_strategy = dbr_helper.getInstallHandler().getProcedureStrategy();

		try
		{
			// report on the progress of the rename
			// -------------------------------------------------------
			monitor.startTask(msg, 1);

			proc_strategy.rename(old_name, new_name);

			// startTask announced one unit of work, so this single report completes the task once
			// the rename has returned.
			monitor.worked(1.0);
		}
		catch (SQLException sql_e)
		{
			String e_msg = "A database exception occured during the renaming of the procedure \"" + old_name
					+ "\" to \"" + new_name + "\"";

			throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
		}
		catch (XUnsupportedOperation uso_e)
		{
			// The module's own message is passed through unchanged, with the exception kept as the
			// cause.
			throw new InstallException(this, uso_e.getMessage(), Project.Severity.ERROR, uso_e);
		}

		// The monitor is closed only on success, because both catch blocks throw before this line.
		monitor.done();
	}

}
