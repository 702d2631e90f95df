package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Creates a table unless it exists; rollback and uninstall drop it.
 */
public class TableCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public TableCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		String name = defn.getName();
		createAttribute("TABLE", name, metadata_helper.doesTableExist(name), defn, "DROP TABLE " + name);
	}
}
