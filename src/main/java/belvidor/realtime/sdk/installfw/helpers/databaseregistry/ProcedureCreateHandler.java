package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Creates or replaces a procedure, keeping its grants; rollback brings the old one back, uninstall
 * drops it.
 */
public class ProcedureCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public ProcedureCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		replace("PROCEDURE", defn);
	}
}
