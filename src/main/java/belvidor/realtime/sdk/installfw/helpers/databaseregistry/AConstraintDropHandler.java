package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a constraint after saving the definition that getDefinition gives; rollback adds it again.
 */
public abstract class AConstraintDropHandler
	extends ADatabaseObjectDropHandler
{
	public AConstraintDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String table_name, String name) throws SQLException
	{
		drop(table_name, name, null);
	}

	public void drop(String table_name, String name, PartitionInfo partition_info) throws SQLException
	{
		dropConstraint("CONSTRAINT", table_name, name, partition_info);
	}
}
