package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a view after saving its text and grants; rollback recreates it.
 */
public class ViewDropHandler
	extends ADatabaseObjectDropHandler
{
	public ViewDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String name, PartitionInfo partition_info) throws SQLException
	{
		dropSaving("VIEW", name, partition_info);
	}
}
