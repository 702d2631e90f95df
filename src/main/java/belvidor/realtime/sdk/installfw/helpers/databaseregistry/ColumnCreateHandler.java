package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Adds a column to a table unless it has it; rollback and uninstall drop it.
 */
public class ColumnCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public ColumnCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		String table_name = ((ColumnDefn) defn).getTableName();
		String name = defn.getName();
		createAttribute("COLUMN", table_name + "." + name, metadata_helper.doesColumnExist(table_name, name), defn,
			"ALTER TABLE " + table_name + " DROP COLUMN " + name);
	}
}
