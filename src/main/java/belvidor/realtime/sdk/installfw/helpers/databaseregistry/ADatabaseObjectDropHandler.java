package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Drops a kind of database object and records how to bring it back.
 */
public abstract class ADatabaseObjectDropHandler
	extends ADatabaseObjectHandler
{
	public ADatabaseObjectDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String name, PartitionInfo partition_info) throws SQLException
	{
		throw new XIncorrectMethodCall(getClass().getName(), "drop(String name, PartitionInfo partition_info)", "drop(String table_name, String name)");
	}

	public void drop(String table_name, String name) throws SQLException
	{
		throw new XIncorrectMethodCall(getClass().getName(), "drop(String table_name, String name)", "drop(String name, PartitionInfo partition_info)");
	}

	public void drop(String table_name, String name, PartitionInfo partition_info) throws SQLException
	{
		throw new XIncorrectMethodCall(getClass().getName(), "drop(String table_name, String name, PartitionInfo partition_info)", "drop(String name, PartitionInfo partition_info)");
	}

	/**
	 * Drops each existing view, procedure, function or trigger of the names after saving its
	 * text and grants (and, for a function, the functions using it), and records one rollback
	 * that recreates them all.
	 */
	protected void dropSaving(String kind, String name, PartitionInfo partition_info) throws SQLException
	{
		List rollback = new ArrayList();
		for (Iterator iter = partitioned(name, partition_info).iterator(); iter.hasNext();)
		{
			String p_name = (String) iter.next();
			String[] text = getText(kind, p_name);
			if (text == null)
			{
				dbr_helper.log(kind + " \"" + p_name + "\" does not exist and is not dropped.", Project.Severity.INFO);
				continue;
			}
			List grants = getGrantStatements(kind, p_name);
			List dependant_drops = new ArrayList();
			List dependant_restores = new ArrayList();
			saveDependants(kind, p_name, dependant_drops, dependant_restores);

			executeAll(dependant_drops);
			dbr_helper.executeSQL("DROP " + kind + " " + p_name);

			rollback.add(String.join("\n", text));
			rollback.addAll(grants);
			rollback.addAll(dependant_restores);
		}
		if (!rollback.isEmpty())
		{
			record(kind, "DROP " + kind + ": " + name + partitionSuffix(partition_info), rollback, null);
		}
	}

	/**
	 * Drops each existing constraint or index of the names after saving its definition, and
	 * records one rollback that recreates them all.
	 */
	protected void dropConstraint(String object_type, String table_name, String name, PartitionInfo partition_info) throws SQLException
	{
		List rollback = new ArrayList();
		List tables = partitioned(table_name, partition_info);
		List names = partitioned(name, partition_info);
		for (int i = 0; i < names.size(); i++)
		{
			String p_table = (String) tables.get(i);
			String p_name = (String) names.get(i);
			String[] defn = getDefinition(p_table, p_name);
			if (defn == null)
			{
				dbr_helper.log(object_type + " \"" + p_name + "\" does not exist and is not dropped.", Project.Severity.INFO);
				continue;
			}
			List restores = new ArrayList();
			beforeDrop(p_table, p_name, restores);
			dbr_helper.executeSQL(getDropStatement(p_table, p_name));
			rollback.add(String.join("\n", defn));
			rollback.addAll(restores);
		}
		if (!rollback.isEmpty())
		{
			record(object_type, "DROP " + object_type + ": " + table_name + "." + name + partitionSuffix(partition_info), rollback, null);
		}
	}

	/**
	 * @return the lines that recreate the constraint, null when it does not exist
	 */
	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return null;
	}

	/**
	 * @return the statement that drops the constraint
	 */
	protected String getDropStatement(String table_name, String name) throws SQLException
	{
		return "ALTER TABLE " + table_name + " DROP CONSTRAINT " + name;
	}

	/**
	 * Drops what depends on the constraint, adding the statements that restore it.
	 */
	protected void beforeDrop(String table_name, String name, List restores) throws SQLException
	{
	}

	/**
	 * @return the statement as the lines of a definition, null for null
	 */
	protected static String[] lines(String statement)
	{
		return statement == null ? null : new String[] { statement };
	}
}
