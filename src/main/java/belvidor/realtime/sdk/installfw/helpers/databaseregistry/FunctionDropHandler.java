package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a function after saving its text and grants; rollback recreates it.
 */
public class FunctionDropHandler
	extends ADatabaseObjectDropHandler
{
	public FunctionDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String name, PartitionInfo partition_info) throws SQLException
	{
		dropSaving("FUNCTION", name, partition_info);
	}
}
