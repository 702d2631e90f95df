/*
 * Uniqueness-constraint strategy whose partitioned rename and whose drop handlers exist only on
 * SQL Server. Other platforms throw XUnsupportedOperation before a handler is built. The create
 * handler has no platform check.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

public class UniqueConstraintStrategy
	extends AConstraintStrategy
{
	public UniqueConstraintStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * No table name is taken. The PartitionInfo loaded from partition_info_table is passed through
	 * as is.
	 */
	public void rename(String old_name, String new_name, String partition_info_table) throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);

		getObjectRenameHandler().rename(old_name, new_name, partition_info);
	}

	public UniqueConstraintCreateHandler getObjectCreateHandler()
	{
		return new UniqueConstraintCreateHandler(datasource);
	}

	/**
	 * The platform is checked on every call, so a drop off SQL Server fails before any handler
	 * exists.
	 */
	public UniqueConstraintDropHandler getObjectDropHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The dropping of uniqueness constraints is not supported for the " + platform.toString() + " database platform.");

		return new UniqueConstraintDropHandler(datasource);
	}

	/**
	 * The same SQL Server check guards the rename, and the partitioned rename depends on it.
	 */
	public UniqueConstraintRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of uniqueness constraints is not supported for the " + platform.toString() + " database platform.");

		return new UniqueConstraintRenameHandler(datasource);
	}
}
