/*
 * Adds an index only when no index or constraint of that name is found, and records the drop
 * statement that undoes it.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Creates an index unless it exists; rollback and uninstall drop it.
 */
public class IndexCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public IndexCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		// The cast means the definition must be a ConstraintDefn, which carries the table name;
		// any other subtype fails here.
		String table_name = ((ConstraintDefn) defn).getTableName();
		String name = defn.getName();
		// On SQL Server the index name is table-qualified, for example "DROP INDEX
		// orders.ix_date"; other platforms get "DROP INDEX ix_date".
		String drop_statement = "DROP INDEX " + (isSqlServer() ? table_name + "." : "") + name;
		createAttribute("INDEX", table_name + "." + name, metadata_helper.doesConstraintExist(name), defn, drop_statement);
	}
}
