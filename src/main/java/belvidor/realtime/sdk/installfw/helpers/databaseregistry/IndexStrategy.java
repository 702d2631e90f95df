/*
 * Index strategy that sends renames to an IndexRenameHandler and supplies the create, drop and
 * rename handlers. Drop and rename handlers are built only on SQL Server. Other platforms get
 * XUnsupportedOperation before any handler exists. Renames must name the table, so the
 * two-argument form is rejected.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

public class IndexStrategy
	extends AConstraintStrategy
{
	public IndexStrategy(String datasource)
	{
		super(datasource);
	}

	public void rename(String old_name, String new_name)
	{
		// Always throws XIncorrectMethodCall, naming the overloads that take a table name.
		throw new XIncorrectMethodCall(this.getClass().getName(), "rename(String old_name, String new_name)", "rename(String table_name, String old_name, String new_name) or rename(String table_name, String old_name, String partition_info_table)");
	}

	public void rename(String table_name, String old_name, String new_name) throws SQLException
	{
		getObjectRenameHandler().rename(table_name, old_name, new_name);
	}

	/**
	 * partition_info_table is passed to PartitionInfo.getInstance on this datasource. The handler
	 * then renames the index once per partition number it lists.
	 */
	public void rename(String table_name, String old_name, String new_name, String partition_info_table) throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);

		getObjectRenameHandler().rename(table_name, old_name, new_name, partition_info);
	}

	public IndexCreateHandler getObjectCreateHandler()
	{
		return new IndexCreateHandler(datasource);
	}

	public IndexDropHandler getObjectDropHandler() throws SQLException 
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The dropping of indexes is not supported for the " + platform.toString() + " database platform.");

		return new IndexDropHandler(datasource);
	}

	/**
	 * The platform is checked on every call, so both rename overloads fail on other platforms
	 * before any SQL runs.
	 */
	public IndexRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of indexes is not supported for the " + platform.toString() + " database platform.");

		return new IndexRenameHandler(datasource);
	}
}
