/*
 * Primary key strategy whose partitioned rename and whose drop both go through handlers built only
 * on SQL Server. Any other platform throws XUnsupportedOperation first. The create handler is
 * returned with no platform check.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

public class PrimaryKeyStrategy
	extends AConstraintStrategy
{
	public PrimaryKeyStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * No table name is taken here. The PartitionInfo loaded from partition_info_table goes
	 * straight to the rename handler.
	 */
	public void rename(String old_name, String new_name, String partition_info_table) throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);

		getObjectRenameHandler().rename(old_name, new_name, partition_info);
	}

	/**
	 * On a platform other than SQL Server, getObjectDropHandler throws before anything is dropped.
	 */
	public void drop(String table_name, String constraint_name) throws SQLException
	{
		getObjectDropHandler().drop(table_name, constraint_name);
	}

	public PrimaryKeyCreateHandler getObjectCreateHandler()
	{
		return new PrimaryKeyCreateHandler(datasource);
	}

	public PrimaryKeyDropHandler getObjectDropHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The dropping of primary keys is not supported for the " + platform.toString() + " database platform.");

		return new PrimaryKeyDropHandler(datasource);
	}

	public PrimaryKeyRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of primary keys is not supported for the " + platform.toString() + " database platform.");

		return new PrimaryKeyRenameHandler(datasource);
	}
}
