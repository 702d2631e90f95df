/*
 * Passes a column rename to the inherited renameAll with the kind COLUMN and the partition info,
 * which may be null. It also supplies the two protected methods it overrides: one asks
 * metadata_helper whether the column is on the table, and one takes the rename statement from
 * metadata_helper.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Renames a column of a table in every partition where it exists; rollback renames it back.
 */
public class ColumnRenameHandler
	extends ADatabaseObjectRenameHandler
{
	public ColumnRenameHandler(String datasource)
	{
		super(datasource);
	}

	public void rename(String table_name, String old_name, String new_name, PartitionInfo partition_info) throws SQLException
	{
		renameAll("COLUMN", table_name, old_name, new_name, partition_info);
	}

	protected boolean exists(String table_name, String name) throws SQLException
	{
		return metadata_helper.doesColumnExist(table_name, name);
	}

	protected String getRenameStatement(String table_name, String old_name, String new_name) throws SQLException
	{
		return metadata_helper.getRenameColumnStatement(table_name, old_name, new_name);
	}
}
