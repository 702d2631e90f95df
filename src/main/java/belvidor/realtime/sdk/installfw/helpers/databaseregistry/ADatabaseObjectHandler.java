package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Changes database objects of one datasource and records in its database registry the SQL that
 * undoes each change (rollback) and that removes the object (uninstall).
 */
public abstract class ADatabaseObjectHandler
{
	/** the name of the datasource */
	protected String datasource = null;

	/** reads the catalog of the datasource */
	protected ADatabaseMetaDataHelper metadata_helper = null;

	/** the database registry of the datasource */
	protected DatabaseRegistryHelper dbr_helper = null;

	public ADatabaseObjectHandler(String datasource)
	{
		this.datasource = datasource;
		this.metadata_helper = ADatabaseMetaDataHelper.getInstance(datasource);
		this.dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
	}

	/**
	 * @return true on SQL Server, false on DB2
	 */
	protected boolean isSqlServer() throws SQLException
	{
		return JdbcManager.getDatabasePlatform(datasource) == JdbcManager.DatabasePlatform.SQL_SERVER;
	}

	/**
	 * Stores the statements as a new step of the registry, one statement each.
	 * @return the step number, -1 when there is no statement
	 */
	protected int addStep(List statements) throws SQLException
	{
		if (statements == null || statements.isEmpty())
		{
			return -1;
		}
		int step_num = dbr_helper.getNextStepNumber();
		for (Iterator iter = statements.iterator(); iter.hasNext();)
		{
			int stmt_num = dbr_helper.addSQLStatement(step_num);
			dbr_helper.addSQLFragment(step_num, stmt_num, (String) iter.next());
		}
		return step_num;
	}

	/**
	 * Records a changed object with the steps that roll the change back and uninstall it.
	 */
	protected void record(String object_type, String description, List rollback, List uninstall) throws SQLException
	{
		int rollback_step_num = addStep(rollback);
		int uninstall_step_num = addStep(uninstall);
		dbr_helper.addObject(object_type, description, rollback_step_num, uninstall_step_num);
	}

	/**
	 * @return a list holding the statement
	 */
	protected static List list(String statement)
	{
		List list = new ArrayList();
		list.add(statement);
		return list;
	}

	/**
	 * @return the name with the partition wildcards replaced by each partition number, or the name
	 *         alone without partition info
	 */
	protected static List partitioned(String name, PartitionInfo partition_info)
	{
		List names = new ArrayList();
		if (partition_info == null)
		{
			names.add(name);
			return names;
		}
		for (Iterator iter = partition_info.getPartitionNumbers().iterator(); iter.hasNext();)
		{
			names.add(partition(name, iter.next().toString()));
		}
		return names;
	}

	protected static String partition(String name, String partition_number)
	{
		return PartitionInfo.replaceConstraintPartitionWildcard(PartitionInfo.replacePartitionWildcard(name, partition_number), partition_number);
	}

	/**
	 * @return the description suffix naming the partition info table, empty without one
	 */
	protected static String partitionSuffix(PartitionInfo partition_info)
	{
		return partition_info == null ? "" : " [" + partition_info.getPartitionTableName() + "]";
	}

	// ===============================================================================================
	// Views, procedures, functions and triggers
	// ===============================================================================================

	/**
	 * @return the lines that recreate the view, procedure, function or trigger, null when absent
	 */
	protected String[] getText(String kind, String name) throws SQLException
	{
		if (kind.equals("VIEW")) return metadata_helper.getViewDefn(name);
		if (kind.equals("PROCEDURE")) return metadata_helper.getProcedureDefn(name);
		if (kind.equals("FUNCTION")) return metadata_helper.getFunctionDefn(name);
		return metadata_helper.getTriggerDefn(name);
	}

	/**
	 * @return the statements that grant again the privileges now held on the object
	 */
	protected List getGrantStatements(String kind, String name) throws SQLException
	{
		String[] privileges;
		if (kind.equals("VIEW"))
		{
			privileges = new String[] { "SELECT", "INSERT", "UPDATE", "DELETE" };
		}
		else if (kind.equals("PROCEDURE") || kind.equals("FUNCTION"))
		{
			privileges = new String[] { "EXECUTE" };
		}
		else
		{
			privileges = new String[0];
		}

		List grants = new ArrayList();
		for (int i = 0; i < privileges.length; i++)
		{
			for (Iterator iter = metadata_helper.getGrantees(name, privileges[i]).iterator(); iter.hasNext();)
			{
				grants.add(metadata_helper.getGrantPrivilegeStatement(name, kind, (String) iter.next(), privileges[i]));
			}
		}
		return grants;
	}

	/**
	 * Saves the functions using a function: the statements that drop them, and the statements
	 * that recreate them with their grants.
	 */
	protected void saveDependants(String kind, String name, List drops, List restores) throws SQLException
	{
		if (!kind.equals("FUNCTION"))
		{
			return;
		}
		String[] dependants = metadata_helper.getDependentFunctionsForFunction(name);
		for (int i = 0; i < dependants.length; i++)
		{
			String[] text = metadata_helper.getFunctionDefn(dependants[i]);
			if (text != null)
			{
				drops.add("DROP FUNCTION " + dependants[i]);
				restores.add(String.join("\n", text));
				restores.addAll(getGrantStatements(kind, dependants[i]));
			}
		}
	}

	protected void executeAll(List statements) throws SQLException
	{
		for (Iterator iter = statements.iterator(); iter.hasNext();)
		{
			dbr_helper.executeSQL((String) iter.next());
		}
	}
}
