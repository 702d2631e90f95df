package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a trigger of a table after saving its text; rollback recreates it.
 */
public class TriggerDropHandler
	extends ADatabaseObjectDropHandler
{
	public TriggerDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String table_name, String name) throws SQLException
	{
		drop(table_name, name, null);
	}

	public void drop(String table_name, String name, PartitionInfo partition_info) throws SQLException
	{
		dropSaving("TRIGGER", name, partition_info);
	}
}
