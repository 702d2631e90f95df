/*
 * Renames a procedure, and its per-partition copies when partition info is given, through the
 * shared rename path. Existence is decided by whether the procedure's text can be read, and the
 * rename statement comes from the platform helper.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Renames a procedure; rollback renames it back.
 */
public class ProcedureRenameHandler
	extends ADatabaseObjectRenameHandler
{
	public ProcedureRenameHandler(String datasource)
	{
		super(datasource);
	}

	public void rename(String old_name, String new_name, PartitionInfo partition_info) throws SQLException
	{
		// Procedures are not table-scoped, so null is passed as the table name and the overrides
		// below ignore it.
		renameAll("PROCEDURE", null, old_name, new_name, partition_info);
	}

	protected boolean exists(String table_name, String name) throws SQLException
	{
		// A procedure counts as present exactly when its definition text can be read, so the table
		// name argument plays no part.
		return metadata_helper.getProcedureDefn(name) != null;
	}

	protected String getRenameStatement(String table_name, String old_name, String new_name) throws SQLException
	{
		return metadata_helper.getRenameProcedureStatement(old_name, new_name);
	}
}
