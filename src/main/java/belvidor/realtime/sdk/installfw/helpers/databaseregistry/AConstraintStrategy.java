package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * The operations on a kind of object that belongs to a table.
 */
public abstract class AConstraintStrategy
	extends ADatabaseObjectStrategy
{
	public AConstraintStrategy(String datasource)
	{
		super(datasource);
	}

	public void drop(String table_name, String name) throws SQLException
	{
		getObjectDropHandler().drop(table_name, name, null);
	}

	/**
	 * Drops the object in every partition listed in the partition info table.
	 */
	public void drop(String table_name, String name, String partition_info_table) throws SQLException
	{
		getObjectDropHandler().drop(table_name, name, PartitionInfo.getInstance(datasource, partition_info_table));
	}

	/**
	 * Renames the object in every partition listed in the partition info table.
	 */
	public void rename(String old_name, String new_name, String partition_info_table) throws SQLException
	{
		getObjectRenameHandler().rename(old_name, new_name, PartitionInfo.getInstance(datasource, partition_info_table));
	}
}
