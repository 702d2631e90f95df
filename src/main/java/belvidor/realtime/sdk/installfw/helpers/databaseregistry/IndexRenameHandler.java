/*
 * Renames an index by running the rename statement at once and then registering the reverse
 * statement, so the change can be rolled back and, while revisions are active, uninstalled. With
 * partition info, the rename runs once per partition number, with that number put into the table,
 * old and new names. Partitions where the old name is not found are skipped. If no rename ran,
 * nothing is registered. The three-argument overload passes a null partition info.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IndexRenameHandler
	extends AConstraintRenameHandler
{
	public IndexRenameHandler(String datasource)
	{
		super(datasource);
	}

	public void rename(String table_name, String old_name, String new_name) throws SQLException
	{
		rename(table_name, old_name, new_name, null);
	}

	/**
	 * With partition numbers [1, 2], each name gets its wildcard replaced by "1" and then by "2".
	 * That gives up to two renames and two reverse statements, queued in that same order.
	 */
	public void rename(String table_name, String old_name, String new_name, PartitionInfo partition_info) throws SQLException
	{
		String dbr_obj_type = null;
		boolean exists = false;
		List rollback_stmts = new ArrayList();
		if (partition_info != null)
		{
			List partition_numbers = partition_info.getPartitionNumbers();
			Iterator partition_iter = partition_numbers.iterator();
			while (partition_iter.hasNext())
			{
				String partition_number = ((Integer)partition_iter.next()).toString();
				String partitioned_table = PartitionInfo.replacePartitionWildcard(table_name, partition_number);
				String p_old_name = PartitionInfo.replacePartitionWildcard(old_name, partition_number);
				String p_new_name = PartitionInfo.replacePartitionWildcard(new_name, partition_number);

				// exists is ORed, so it turns true once any partition's old name is found, and a
				// later partition without it does not reset it.
				boolean const_exists = metadata_helper.doesConstraintExist(p_old_name);
				exists |= const_exists;

				if (const_exists)
				{
					dbr_helper.executeSQL(metadata_helper.getRenameIndexStatement(partitioned_table, p_old_name, p_new_name));
					// The reverse statement swaps the new and old names. It is queued only after
					// executeSQL returns, so a rename that throws leaves no reverse for its
					// partition.
					rollback_stmts.add(metadata_helper.getRenameIndexStatement(partitioned_table, p_new_name, p_old_name));
				}
			}

			dbr_obj_type = "PARTITION CONSTRAINT";
		}
		else
		{
			exists = metadata_helper.doesConstraintExist(old_name);

			if (exists)
			{
				dbr_helper.executeSQL(metadata_helper.getRenameIndexStatement(table_name, old_name, new_name));
				rollback_stmts.add(metadata_helper.getRenameIndexStatement(table_name, new_name, old_name));
			}

			dbr_obj_type = "CONSTRAINT";
		}

		// Registration happens only if at least one rename ran. An empty partition list or a
		// missing name leaves the registry untouched.
		if (exists)	
		{
			int rollback_step_num = -1;
			int rollback_stmt_num = -1;
			int uninstall_step_num = -1;
			int uninstall_stmt_num = -1;

			// All reverse statements share one rollback step, and each becomes its own statement
			// in the order the renames ran.
			rollback_step_num = dbr_helper.getNextStepNumber();
			for (Iterator iter = rollback_stmts.iterator(); iter.hasNext();)
			{
				rollback_stmt_num = dbr_helper.addSQLStatement(rollback_step_num);
				dbr_helper.addSQLFragment(rollback_step_num, rollback_stmt_num, (String)iter.next());
			}

			// The uninstall step reuses the rollback statements and is added only while revisions
			// are active. Otherwise -1 is passed as its step number.
			if (dbr_helper.hasActiveRevisions())
			{
				uninstall_step_num = dbr_helper.getNextStepNumber();
				for (Iterator iter = rollback_stmts.iterator(); iter.hasNext();)
				{
					uninstall_stmt_num = dbr_helper.addSQLStatement(uninstall_step_num);
					dbr_helper.addSQLFragment(uninstall_step_num, uninstall_stmt_num, (String)iter.next());
				}
			}

			String partition_suffix = "";
			if (partition_info != null)
				partition_suffix = " [" + partition_info.getPartitionTableName() + "]";
			// For a partitioned rename the description reads "RENAME: old -> new [table]", with
			// the partition table name in brackets. uninstall_step_num stays -1 when revisions are
			// inactive.
			dbr_helper.addObject(dbr_obj_type, "RENAME: " + old_name + " -> " + new_name + partition_suffix, rollback_step_num, uninstall_step_num);
		}
	}
}
