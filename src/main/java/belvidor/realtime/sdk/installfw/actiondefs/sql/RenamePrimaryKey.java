package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PrimaryKeyStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.XUnsupportedOperation;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * The &lt;renamepk&gt; action renames a primary key on an object within the
 * database. The primary key may be specified as being partitioned or
 * non-partitioned.
 * <p>
 * The following attributes may be specified for the &lt;renamepk&gt; action
 * <p>
 * <table cellspacing="5" cellpadding="10" width="100%">
 * <tr bgcolor="#DBDCDD"> <td> <b> attribute </b> </td> <td> <b>
 * description</b> </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> oldname </td>
 * <td valign="top"> Required. The existing primary key name that must be renamed.
 * </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> newname </td>
 * <td valign="top"> Required. The new primary key name that the existing primary key is to be renamed to.
 * </td> </tr>
 * 
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> partitioned </td>
 * <td valign="top"> Optional. Determines whether the primary key on the object should be renamed in all
 * 		  the partitions of an object (TRUE), or in a single non-partitioned object (FALSE).
 * 		  The default is FALSE. When partitioned is TRUE, partition level information must be provided
 *        for the infotable attribute(s) (infotable=TABLENAME).
 * </td> </tr>
 * 	
 * <tr bgcolor="#EEF4F9">
 * <td nowrap valign="top"> infotable </td>
 * <td valign="top"> Optional. An occurrence of infotable attribute within the infotable element must be provided for each
 * 		  partition level information table against which the partitioned primary key is to be renamed.
 *        The infotable attribute value specifies the TABLENAME to be used to retrieve the partition 
 *        level information for renaming the partitioned primary key.
 * </td> </tr>
 * </table>
 * <p>
 * The ACTIONDEF element of the descriptor file is used to define/describe the
 * &lt;renamepk&gt; action. Within your descriptor file define your &lt;actiondef 
 * name="yourdefname" classname="belvidor.realtime.sdk.installfw.actiondefs.sql
 * .RenamePrimaryKey"&gt; and use that action for each primary key you wish to rename.
 * Each ACTION element you specify that uses this ACTIONDEF may specify the
 * following attributes.
 * <p>
 * 
 * <p>
 * <b>The following example shows a OJJDB descriptor file's ACTIONDEFs
 * declaration and then the ACTION declaration required to carry out the the
 * "rename the primary key 'tmp_batch.pk' to 'tmp_batch.pk2'" exercise. </b>
 * <br>
 * <pre>   
 *  &lt;action
 *     tag="RRP"
 *     tasktype="rrppkact"
 *     msgtype="rrpuptime"
 *     msg="Renaming primary key: \n \'tmp_batch.pk\'-> ' tmp_batch.pk2 \'"
 *     oldname="tmp_batch.pk"
 *     newname="tmp_batch.pk2"
 *   /&gt;
 * </pre>
 * This will result in the following message being printed out on the output
 * console: <p>
 * 
 * <pre>
 *    * Uptime *
 *    During the installation you will experience a small uptime.
 *    The duration will not be longer than a few seconds.
 *    Renaming primary key: 
 *            'tmp_batch.pk' -> 'tmp_batch.pk2'
 * </pre>
 * 
 */
public class RenamePrimaryKey extends AComponent implements IRegistryAction
{

	/**
	 * Attribute values are stored exactly as set. Property references are expanded only by the
	 * getters, so init() checks the raw values and execute() works on the expanded ones.
	 */
	private String old_name = null;

	private String new_name = null;

	/**
	 * Raw partitioned text. Any non-null value other than FALSE makes init() require infotable.
	 */
	private String partitioned = null;

	private String partition_info_table = null;

	/**
	 * Checks that all required attributes are set.
	 * 
	 * @exception AttributeNotSetException
	 *                 Thrown if the oldname or newname and if required the
	 *                 infotable is not specified.
	 */
    public void init()
	{

		// Only null counts as missing, so an empty oldname or newname passes init().
		if (old_name == null) 
		{
            throw new AttributeNotSetException(this, "oldname");   
        }

        if (new_name == null) 
        {
            throw new AttributeNotSetException(this, "newname");  
        }

        // partitioned="false", the default, needs no infotable.
        if ((partitioned != null) && !partitioned.equalsIgnoreCase("false") && (partition_info_table == null))
        {
            throw new AttributeNotSetException(this, "infotable");
        }
	}

	/**
	 * Sets the old name attribute. (required)
	 * 
	 * @param old_name
	 *            The existing primary key name that must be renamed.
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
	 *            The new primary key name that the existing primary key is to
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
	 * Sets the partitioned attribute. Determines whether the primary key on the 
	 * object should be renamed form all the partitions of an object (TRUE), or 
	 * from a single non-partitioned object (FALSE). When partitioned is TRUE, 
	 * partition level information must be provided for the infotable attribute(s) 
	 * (infotable=TABLENAME). (optional, default=FALSE)
	 * 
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
	 * Sets the infotable attribute.
	 * 
	 * @param partition_info_table
	 */
	public void setInfoTable(String partition_info_table)
	{
		this.partition_info_table = partition_info_table;
	}

	/**
	 * Returns the infotable attribute.
	 * 
	 * @return
	 */
	public String getInfoTable()
	{
		return getProject().replaceProperties(partition_info_table);
	}

	/**
	 * Calls the rename method within the PrimaryKeyStrategy of a 
	 * corresponding database module loaded in the installation manager. 
	 * 
	 * @param monitor
	 *            The progress monitor instance with which feedback can be given
	 *            to the user.
	 * @param datasource
	 *            The alias of a datasource that contains the primary key that
	 *            needs to be renamed.
	 */
	public void execute(final IProgressMonitor monitor, String datasource)
	{

		// Property references are expanded once here. These locals shadow the fields for the rest
		// of the method.
		final String old_name = getOld();
		final String new_name = getNew();
		final String partitioned = getPartitioned();
		final String partitioned_info_table = getInfoTable();
		
		boolean partitioned_bool = false;
		
		if (partitioned != null)
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" and
			// "True" select the partitioned rename. Any other text, such as "yes" or "1", falls
			// back to the non-partitioned rename.
			partitioned_bool = Boolean.parseBoolean(partitioned);
		}

		// check that the project haven't called the method with both the old
		// and new names
		// being the same - possible iteration over list or table will result in
		// this
		// ------------------------------------------------------
		if (old_name.equalsIgnoreCase(new_name))
		{
			// The names are compared ignoring case, so renaming "tmp_batch.pk" to "TMP_BATCH.PK"
			// is refused and the database is never touched.
			String msg = "The old name and new name specified in a rename action "
					+ "for the primary key \""
					+ old_name
					+ "\" are identical. "
					+ "No rename action will be performed.";

			throw new InstallException(this, msg, Project.Severity.WARNING);
		}

		// log an entry showing the information to which this rename action
		// applies
		// ------------------------------------------------------
		String msg = "Renaming primary key: " + "\"" + old_name + "\"" + " " + "-> " + "\"" + new_name + "\"";
		// The same text is logged here and used as the progress task name below.
		log(msg, Project.Severity.INFO);

		// The helper is looked up by datasource alias and given this project before its install
		// handler hands out the strategy.
		final DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
		dbr_helper.setProject(getProject());

		final PrimaryKeyStrategy pk_strategy = dbr_helper.getInstallHandler().getPrimaryKeyStrategy();

		try
		{
			// report on the progress of the rename
			// -------------------------------------------------------
			monitor.startTask(msg, 1);

			// The info table reaches the strategy only on the partitioned path. When partitioned
			// is false, any infotable value is ignored.
			if( partitioned_bool )
			{
				pk_strategy.rename(old_name, new_name, partitioned_info_table);
			}
			else
			{
				pk_strategy.rename(old_name, new_name);
			}
			// startTask announced one unit of work, so this single report completes the task, and
			// only after the rename has returned.
			monitor.worked(1.0);
		}
		catch (SQLException sql_e)
		{
			// The message names both expanded names, and the SQLException is kept as the cause.
			String e_msg = "A database exception occured during the renaming of the primary key \"" + old_name
					+ "\" to \"" + new_name + "\"";

			throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
		}
		catch (XUnsupportedOperation uso_e)
		{
			// The module's own message is passed through unchanged, with the exception kept as the
			// cause.
			throw new InstallException(this, uso_e.getMessage(), Project.Severity.ERROR, uso_e);
		}

		// This is reached only on success, because both catch blocks throw before the monitor is
		// closed.
		monitor.done();
	}

}
