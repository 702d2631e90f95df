package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.TableStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.XUnsupportedOperation;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * The &lt;renametable&gt; action renames an existing table or view within the
 * database. The table or view may be specified as being partitioned or
 * non-partitioned.
 * <p>
 * The following attributes may be specified for the &lt;renametable&gt;
 * action 
 * <p>
 * <table cellspacing="5" cellpadding="10" width="100%">
 * <tr bgcolor="#DBDCDD"> <td> <b> attribute </b> </td> <td> <b>
 * description</b> </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> oldname </td>
 * <td valign="top"> Required. The existing table or view name that must be renamed.
 * </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> newname </td>
 * <td valign="top"> Required. The new table or view name that the existing table is to be renamed to.
 * </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> partitioned </td>
 * <td valign="top"> Optional. Determines whether the table or view should be renamed in all
 * 		  the partitions of an object (TRUE), or as a single non-partitioned object (FALSE).
 * 		  The default is FALSE. When partitioned is TRUE, partition level information must be provided
 *        for the infotable attribute(s) (infotable=TABLENAME).
 * </td> </tr>
 * 	
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> infotable </td>
 * <td valign="top"> Optional. An occurrence of infotable attribute within the infotable element must be provided for each
 * 		  partition level information table against which the partitioned object is to be renamed.
 *        The infotable attribute value specifies the TABLENAME to be used to retrieve the partition 
 *        level information for renaming the partitioned table.
 * </td> </tr>
 * </table>
 * <p>
 * The ACTIONDEF element of the descriptor file is used to define/describe the
 * &lt;renametable&gt; action. Within your descriptor file define your
 * &lt;actiondef name="yourdefname" 
 * classname="belvidor.realtime.sdk.installfw.actiondefs.sql.RenameTable"&gt;
 * and use that action for each table or view you wish to rename. 
 * Each ACTION element you specify that uses this ACTIONDEF may specify the
 * following attributes.
 * <p>
 * 
 * <p>
 * <b>The following example shows a OJJDB descriptor file's ACTIONDEFs
 * declaration and then the ACTION declaration required to carry out the the
 * "rename the table 'tmp_batch_x' to 'tmp_batch'" exercise. </b><br>
 * <pre>   
 *  &lt;action
 *     tag="RR"
 *     tasktype="renametable"
 *     msgtype="uptime"
 *     msg="Renaming table: \n \'tmp_batch_x\' -> \'tmp_batch\'"
 *     oldname="tmp_batch_x"
 *     newname="tmp_batch"
 *   /&gt;
 * </pre>
 * This will result in the following message being printed out on the output
 * console: <p>
 * 
 * <pre>
 *    * Uptime *
 *    During the installation you will experience a small uptime.
 *    The duration will not be longer than a few seconds.
 *    Renaming table: 
 *            'tmp_batch_x' ->'tmp_batch'
 * </pre>
 * 
 */
public class RenameTable extends AComponent implements IRegistryAction
{

	/**
	 * Attribute values are stored as set. The getters expand property references, so init()
	 * validates raw values and execute() uses the expanded ones.
	 */
	private String old_name = null;

	private String new_name = null;

	/**
	 * Any non-null partitioned value other than FALSE makes init() demand infotable.
	 */
	private String partitioned = null;

	private String partition_info_table = null;
	

	/**
	 * Checks that all required attributes are set.
	 * 
	 * @exception AttributeNotSetException
	 *                 Thrown if the oldname and/or newname attributes is/are
	 *                 not specified.
	 */
	public void init()
	{
        // Only null counts as missing, so empty strings pass these checks.
        if (old_name == null) 
        {
            throw new AttributeNotSetException(this, "oldname");
        }

        if (new_name == null) 
        {
            throw new AttributeNotSetException(this, "newname");
        }

        // partitioned="false", the default, needs no infotable.
        if ((partitioned != null) && !partitioned.equalsIgnoreCase("false") && (partition_info_table == null) )
        {
            throw new AttributeNotSetException(this, "infotable");
        }
	}

	/**
	 * Sets the old_name attribute. (required)
	 * 
	 * @param old_name
	 *            The existing table or view name that must be renamed.
	 * 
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
	 * Sets the new new_name attribute. (required)
	 * 
	 * @param new_name
	 *            The new table or view name that the existing table or view is
	 *            to be renamed to.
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
	 * Sets the partitoined attribute. Determines whether the table or view on 
	 * the object should be renamed form all the partitions of an object (TRUE), 
	 * or from a single non-partitioned object (FALSE). When partitioned is TRUE,
	 * partition level information must be provided for the infotable
	 * attribute(s) (infotable=TABLENAME). (optional, default=FALSE)
	 * @param partitioned
	 */
	public void setPartitioned(String partitioned)
	{
		this.partitioned = partitioned;
	}
	
    /**
     * Returns the value of the partitioned attribute
     * @return
     */
    public String getPartitioned() 
    {
        return getProject().replaceProperties(partitioned);
    }

	/**
	 * Sets the partition_info_table attribute (optional)
	 * @param partitioned_info_table
	 */
	public void setInfoTable( String partitioned_info_table)
	{
		this.partition_info_table = partitioned_info_table;
	}
	
    /**
     * Returns the partition_info_table attribute
     * @return
     */
    public String getInfoTable() 
    {
        return getProject().replaceProperties(partition_info_table);
    }
	

	/**
	 * Calls the rename method within the TableStrategy of a corresponding
	 * DBModule loaded in the installation manager. 
	 * 
	 * @param monitor
	 *            The progress monitor instance with which feedback can be given
	 *            to the user.
	 * @param datasource
	 *            The alias of a datasource that contains the table or view that
	 *            needs to be renamed.
	 */
	public void execute(final IProgressMonitor monitor, String datasource)
	{
		// Property references are expanded once here. These locals shadow the fields for the rest
		// of the method.
		final String old_name = getOld();
		final String new_name = getNew();
		final String partitioned = getPartitioned();
		final String partition_info_table = getInfoTable();
		
		boolean partitioned_bool = false;
		
		if (partitioned != null)
		{
			// Boolean.parseBoolean accepts "true" in any letter case. Any other text, such as
			// "yes", selects the non-partitioned rename.
			partitioned_bool = Boolean.parseBoolean(partitioned);
		}
		
		
		// check that the project haven't called the method with both the old
		// and new names
		// being the same - possible iteration over list or table will result in
		// this
		// ------------------------------------------------------
		if (old_name.equalsIgnoreCase(new_name))
		{
			// The names are compared ignoring case, so renaming "tmp_batch" to "TMP_BATCH" is
			// refused and no rename runs.
			String msg = "The old name and new name specified in a rename action "
					+ "for the table \""
					+ old_name
					+ "\" are identical. "
					+ "No rename action will be performed.";

			throw new InstallException(this, msg, Project.Severity.WARNING);
		}


		String msg = "Renaming table: " + "\"" + old_name + "\"" + " " + "-> " + "\"" + new_name + "\"";
		// The same text is logged here and used as the progress task name below.
		log(msg, Project.Severity.INFO);

		// The helper for this datasource alias is given the project before the table strategy is
		// fetched from its install handler.
		final DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
		dbr_helper.setProject(getProject());

		final TableStrategy table_strategy = dbr_helper.getInstallHandler().getTableStrategy();

		try
		{
			monitor.startTask(msg, 1);

			if( partitioned_bool )
			{
				// The partition info table goes only to the three-argument rename. On the
				// non-partitioned path, any infotable value is ignored.
				table_strategy.rename(old_name, new_name, partition_info_table);
			}
			else
			{
				table_strategy.rename(old_name, new_name);
			}
			
			// This completes the single unit announced in startTask, and only after the rename has
			// returned.
			monitor.worked(1.0);
		}
		catch (SQLException sql_e)
		{
			String e_msg = "A database exception occured during the renaming of the table \""
					+ old_name + "\" to \"" + new_name + "\"";

			// The SQLException stays attached as the cause of the install failure.
			throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
		}
		catch (XUnsupportedOperation uso_e)
		{
			// The module's own message is passed through unchanged.
			throw new InstallException(this, uso_e.getMessage(), Project.Severity.ERROR, uso_e);
		}

		// This is reached only on success, because both catch blocks throw before the monitor is
		// closed.
		monitor.done();
	}

}
