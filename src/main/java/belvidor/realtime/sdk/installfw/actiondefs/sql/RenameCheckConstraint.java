/*
 * Renames a check constraint through the check constraint strategy of the datasource's registry
 * install handler. The setters store raw attribute text, init checks that it is present, and each
 * getter resolves project properties when execute reads it. When the resolved partitioned flag
 * parses as true, the rename also receives the partition info table. Identical names stop the
 * action with a warning, and database or unsupported-operation failures become error-severity
 * InstallExceptions.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.CheckConstraintStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.XUnsupportedOperation;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class RenameCheckConstraint extends AComponent implements IRegistryAction
{
	private String old_name = null;
	private String new_name = null;
	private String partitioned = null;
	private String partition_info_table = null;
	
	public void init()
	{
		if(null == old_name)
		{
			throw new AttributeNotSetException(this, "old");
		}

		if(null == new_name)
		{
			throw new AttributeNotSetException(this, "new");
		}
		
		// Any partitioned value, even "false", requires an info table, because the flag is only
		// parsed later in execute.
		if(null != partitioned && null == partition_info_table)
		{
			throw new AttributeNotSetException(this, "infotable");
		}
	}
	
	public void setOld(String old_name)
	{
		this.old_name = old_name;
	}
	
	public String getOld()
	{
		return getProject().replaceProperties(old_name);
	}
	
	public void setNew(String new_name)
	{
		this.new_name = new_name;
	}
	
	public String getNew()
	{
		return getProject().replaceProperties(new_name);
	}
	
	public void setPartitioned(String partitioned)
	{
		this.partitioned = partitioned;
	}
	
	public String getPartitioned()
	{
		return getProject().replaceProperties(partitioned);
	}
	
	public void setInfoTable(String partitioned_info_table)
	{
		this.partition_info_table = partitioned_info_table;
	}
	
	public String getInfoTable()
	{
		return getProject().replaceProperties(partition_info_table);
	}
	
	/**
	 * @see IRegistryAction#execute()
	 */
	public void execute(IProgressMonitor monitor, String datasource)
	{
		// These locals shadow the fields and hold the property-resolved values for the rest of the
		// method.
		String old_name = getOld();
		String new_name = getNew();
		String partitioned = getPartitioned();
		String partitioned_info_table = getInfoTable();
		
		boolean partitioned_bool = false;
		if(null != partitioned)
		{
			// Only "true" in any letter case gives true; any other value keeps the plain two-name
			// rename.
			partitioned_bool = Boolean.parseBoolean(partitioned);
		}
		
		// The names are compared ignoring case, so renaming "CK_A" to "ck_a" is refused with a
		// warning before any database work is done.
		if(old_name.equalsIgnoreCase(new_name))
		{
			String msg = "The old name and new name specified in a rename action for the " + 
			 			 "check constraint \"" + old_name + "\" are identical. No rename " +
			 			 "action will be performed.";
			throw new InstallException(this, msg, Project.Severity.WARNING);
		}

		String msg = "Renaming check constraint: \"" + old_name + "\" -> \"" + new_name + "\"";

		log(msg, Project.Severity.INFO);
		
		DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
		dbr_helper.setProject(getProject());

		CheckConstraintStrategy ck_strategy = dbr_helper.getInstallHandler().getCheckConstraintStrategy();

		try
		{
			monitor.startTask(msg, 1);
			
			// A partitioned rename passes the info table as a third argument.
			if(partitioned_bool)
			{
				ck_strategy.rename(old_name, new_name, partitioned_info_table);
			}
			else
			{
				ck_strategy.rename(old_name, new_name);
			}

			monitor.worked(1);
		}
		catch(SQLException sql_e)
		{
			String e_msg = "A database exception occured during the renaming of the check constraint " +
						   "\"" + old_name + "\" to \"" + new_name + "\"";
			throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
		}
		catch(XUnsupportedOperation uso_e)
		{
			// The strategy's message is passed through unchanged, with the original exception kept
			// as the cause.
			throw new InstallException(this, uso_e.getMessage(), Project.Severity.ERROR, uso_e);
		}

		monitor.done();
	}
}
