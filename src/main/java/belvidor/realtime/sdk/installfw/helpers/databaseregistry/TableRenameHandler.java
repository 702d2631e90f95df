/*
 * Supplies the table-specific parts of the base rename flow: the object kind "TABLE", an existence
 * check against the database, and the platform's rename statement from metadata_helper.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Renames a table in every partition where it exists; rollback renames it back.
 */
public class TableRenameHandler
	extends ADatabaseObjectRenameHandler
{
	public TableRenameHandler(String datasource)
	{
		super(datasource);
	}

	public void rename(String old_name, String new_name, PartitionInfo partition_info) throws SQLException
	{
		// Null goes where an owning table would be, since a table has none; both hooks below
		// ignore their table_name argument and go by the object's own name.
		renameAll("TABLE", null, old_name, new_name, partition_info);
	}

	protected boolean exists(String table_name, String name) throws SQLException
	{
		return metadata_helper.doesTableExist(name);
	}

	protected String getRenameStatement(String table_name, String old_name, String new_name) throws SQLException
	{
		return metadata_helper.getRenameTableStatement(old_name, new_name);
	}
}
