package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a procedure after saving its text and grants; rollback recreates it.
 */
public class ProcedureDropHandler
	extends ADatabaseObjectDropHandler
{
	public ProcedureDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String name, PartitionInfo partition_info) throws SQLException
	{
		dropSaving("PROCEDURE", name, partition_info);
	}
}
