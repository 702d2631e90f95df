/*
 * Drops an index through the shared constraint-drop path. It supplies the index's saved definition
 * from the metadata helper, used for restoring, and the platform-specific DROP INDEX statement.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops an index after saving its definition; rollback creates it again.
 */
public class IndexDropHandler
	extends ADatabaseObjectDropHandler
{
	public IndexDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String table_name, String name) throws SQLException
	{
		// A null partition info means only the named index itself is dropped, with no
		// per-partition names.
		drop(table_name, name, null);
	}

	public void drop(String table_name, String name, PartitionInfo partition_info) throws SQLException
	{
		dropConstraint("INDEX", table_name, name, partition_info);
	}

	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return metadata_helper.getIndexDefn(table_name, name);
	}

	protected String getDropStatement(String table_name, String name) throws SQLException
	{
		// SQL Server needs the table prefix, as in "DROP INDEX orders.ix_date"; other platforms
		// use the bare index name.
		return "DROP INDEX " + (isSqlServer() ? table_name + "." : "") + name;
	}
}
