/*
 * Renames a constraint through renameAll with no table name, as kind "CONSTRAINT" when no
 * partition info is given, else as "PARTITION CONSTRAINT".
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Renames a constraint, in every partition where it exists.
 */
public abstract class AConstraintRenameHandler
	extends ADatabaseObjectRenameHandler
{
	public AConstraintRenameHandler(String datasource)
	{
		super(datasource);
	}

	public void rename(String old_name, String new_name, PartitionInfo partition_info) throws SQLException
	{
		renameAll(partition_info == null ? "CONSTRAINT" : "PARTITION CONSTRAINT", null, old_name, new_name, partition_info);
	}
}
