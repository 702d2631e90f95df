/*
 * Entry points for column changes. Drop and rename go through handler factories that check the
 * platform on each call and throw XUnsupportedOperation unless it is SQL Server. Nullability and
 * type changes build a new ColumnAlterHandler on each call, and so do default changes. Each
 * operation except changeDefault has an overload that takes a partition info table name, resolved
 * with PartitionInfo.getInstance; the overload without it passes null. Creation is offered on
 * every platform.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Column operations. Columns are added and altered on every platform, dropped and renamed on SQL
 * Server only.
 */
public class ColumnStrategy
	extends ADatabaseObjectStrategy
{
	public ColumnStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * @return true for the character, binary and graphic types that take a length
	 */
	public static boolean typeRequiresLengthIndicator(String type)
	{
		// Trimming and lower-casing let " NVarChar " match, giving true, while "int" gives false.
		// A type that already carries its length, such as "varchar(10)", also gives false, and a
		// null type throws NullPointerException at trim.
		String t = type.trim().toLowerCase();
		return t.equals("char") || t.equals("nchar") || t.equals("varchar") || t.equals("nvarchar") || t.equals("binary")
			|| t.equals("varbinary") || t.equals("graphic") || t.equals("vargraphic");
	}

	public void drop(String table_name, String column) throws SQLException
	{
		// On any platform other than SQL Server, getObjectDropHandler throws before any SQL runs.
		getObjectDropHandler().drop(table_name, column);
	}

	public void rename(String table_name, String old_name, String new_name) throws SQLException
	{
		// A null partition info means the rename has no partition table behind it.
		getObjectRenameHandler().rename(table_name, old_name, new_name, null);
	}

	public void rename(String table_name, String old_name, String new_name, String partition_info_table) throws SQLException
	{
		// The partition info table name is resolved anew on every call.
		getObjectRenameHandler().rename(table_name, old_name, new_name, PartitionInfo.getInstance(datasource, partition_info_table));
	}

	public void changeNullability(String table_name, String column, boolean nullable, String default_value) throws SQLException
	{
		// A new handler is built per call and is given null partition info.
		new ColumnAlterHandler(datasource).changeNullability(table_name, column, nullable, default_value, null);
	}

	public void changeNullability(String table_name, String column, boolean nullable, String default_value, String partition_info_table)
		throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);
		new ColumnAlterHandler(datasource).changeNullability(table_name, column, nullable, default_value, partition_info);
	}

	public void changeType(String table_name, String column, String type, int length, boolean keep_order) throws SQLException
	{
		new ColumnAlterHandler(datasource).changeType(table_name, column, type, length, keep_order, null);
	}

	public void changeType(String table_name, String column, String type, int length, boolean keep_order, String partition_info_table)
		throws SQLException
	{
		PartitionInfo partition_info = PartitionInfo.getInstance(datasource, partition_info_table);
		new ColumnAlterHandler(datasource).changeType(table_name, column, type, length, keep_order, partition_info);
	}

	public void changeDefault(String table_name, String column, String name, boolean has_default, String value) throws SQLException
	{
		// Unlike the other alter operations, changeDefault has no partition overload.
		new ColumnAlterHandler(datasource).changeDefault(table_name, column, name, has_default, value);
	}

	public ColumnCreateHandler getObjectCreateHandler()
	{
		return new ColumnCreateHandler(datasource);
	}

	public ColumnDropHandler getObjectDropHandler() throws SQLException
	{
		// The platform is read on every call, so a handler is built only when it is SQL Server.
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The dropping of columns is not supported for the " + platform.toString() + " database platform.");

		return new ColumnDropHandler(datasource);
	}

	public ColumnRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of columns is not supported for the " + platform.toString() + " database platform.");

		return new ColumnRenameHandler(datasource);
	}
}
