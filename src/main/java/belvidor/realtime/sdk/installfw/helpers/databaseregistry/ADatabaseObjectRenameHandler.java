package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renames a kind of database object and records the rename back.
 */
public abstract class ADatabaseObjectRenameHandler
	extends ADatabaseObjectHandler
{
	public ADatabaseObjectRenameHandler(String datasource)
	{
		super(datasource);
	}

	public void rename(String old_name, String new_name, PartitionInfo partition_info) throws SQLException
	{
		throw new XIncorrectMethodCall(getClass().getName(), "rename(String old_name, String new_name, PartitionInfo partition_info)", "a rename of the object's strategy");
	}

	/**
	 * Renames the object in each partition where it exists. The rollback renames each one back;
	 * the uninstall does the same and is recorded only while an install revision is open.
	 * @param table_name the table of a column or index, null for others
	 */
	protected void renameAll(String object_type, String table_name, String old_name, String new_name, PartitionInfo partition_info)
		throws SQLException
	{
		List tables = partitioned(table_name, partition_info);
		List old_names = partitioned(old_name, partition_info);
		List new_names = partitioned(new_name, partition_info);
		List rollback = new ArrayList();
		for (int i = 0; i < old_names.size(); i++)
		{
			String p_table = (String) tables.get(i);
			String p_old = (String) old_names.get(i);
			String p_new = (String) new_names.get(i);
			if (exists(p_table, p_old))
			{
				dbr_helper.executeSQL(getRenameStatement(p_table, p_old, p_new));
				rollback.add(getRenameStatement(p_table, p_new, p_old));
			}
		}
		if (!rollback.isEmpty())
		{
			String description = "RENAME: " + (table_name == null ? "" : table_name + ".") + old_name + " -> " + new_name + partitionSuffix(partition_info);
			int rollback_step_num = addStep(rollback);
			int uninstall_step_num = dbr_helper.hasActiveRevisions() ? addStep(rollback) : -1;
			dbr_helper.addObject(object_type, description, rollback_step_num, uninstall_step_num);
		}
	}

	protected boolean exists(String table_name, String name) throws SQLException
	{
		return metadata_helper.doesConstraintExist(name);
	}

	protected String getRenameStatement(String table_name, String old_name, String new_name) throws SQLException
	{
		return metadata_helper.getRenameConstraintStatement(old_name, new_name);
	}
}
