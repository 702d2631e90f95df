/*
 * Procedure strategy in which the create and drop handlers are returned on any platform. Only the
 * rename handler is limited to SQL Server.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

public class ProcedureStrategy
	extends ADatabaseObjectStrategy
{
	public ProcedureStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * Loads the partition info named by partition_info_table and passes it with the procedure name
	 * to the drop handler.
	 */
	public void drop(String object_name, String partition_info_table) throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);

		getObjectDropHandler().drop(object_name, partition_info);
	}

	public ProcedureCreateHandler getObjectCreateHandler()
	{
		return new ProcedureCreateHandler(datasource);
	}

	public ProcedureDropHandler getObjectDropHandler()
	{
		return new ProcedureDropHandler(datasource);
	}

	/**
	 * Any platform other than SQL Server gets XUnsupportedOperation.
	 */
	public ProcedureRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of procedures is not supported for the " + platform.toString() + " database platform.");

		return new ProcedureRenameHandler(datasource);
	}
}
