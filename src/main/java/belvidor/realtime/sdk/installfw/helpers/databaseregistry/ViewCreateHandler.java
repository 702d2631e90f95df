package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Creates or replaces a view, keeping its grants; rollback brings the old one back, uninstall
 * drops it.
 */
public class ViewCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public ViewCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		replace("VIEW", defn);
	}
}
