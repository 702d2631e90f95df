/*
 * Table strategy that supports partitioned renames on SQL Server only and never supports dropping
 * tables. Create handlers are returned with no platform check.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

public class TableStrategy
	extends ADatabaseObjectStrategy
{
	public TableStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * The PartitionInfo read from partition_info_table goes to the rename handler, which fails
	 * first off SQL Server.
	 */
	public void rename(String old_name, String new_name, String partition_info_table) throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);

		getObjectRenameHandler().rename(old_name, new_name, partition_info);
	}

	public TableCreateHandler getObjectCreateHandler()
	{
		return new TableCreateHandler(datasource);
	}

	/**
	 * Throws on every platform, so callers cannot get a table drop handler.
	 */
	public ADatabaseObjectDropHandler getObjectDropHandler()
	{
		throw new XUnsupportedOperation("The dropping of tables is not supported.");
	}

	public TableRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of tables is not supported for the " + platform.toString() + " database platform.");

		return new TableRenameHandler(datasource);
	}
}
