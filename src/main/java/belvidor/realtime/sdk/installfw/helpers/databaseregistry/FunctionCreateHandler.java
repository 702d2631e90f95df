package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Creates or replaces a function, keeping its grants; rollback brings the old one back, uninstall
 * drops it.
 */
public class FunctionCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public FunctionCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		replace("FUNCTION", defn);
	}
}
