package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a check constraint after saving its definition; rollback adds it again.
 */
public class CheckConstraintDropHandler
	extends ADatabaseObjectDropHandler
{
	public CheckConstraintDropHandler(String datasource)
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

	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return lines(metadata_helper.getCheckConstraintDefn(table_name, name));
	}
}
