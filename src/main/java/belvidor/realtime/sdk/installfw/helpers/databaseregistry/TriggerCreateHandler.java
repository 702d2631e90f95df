package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Creates or replaces a trigger, keeping its grants; rollback brings the old one back, uninstall
 * drops it.
 */
public class TriggerCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public TriggerCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		replace("TRIGGER", defn);
	}
}
