package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Adds a constraint to a table unless a constraint of the name exists; rollback and uninstall drop it.
 */
public abstract class AConstraintCreateHandler
	extends ADatabaseObjectCreateHandler
{
	public AConstraintCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		String table_name = ((ConstraintDefn) defn).getTableName();
		String name = defn.getName();
		createAttribute("CONSTRAINT", table_name + "." + name, metadata_helper.doesConstraintExist(name), defn,
			"ALTER TABLE " + table_name + " DROP CONSTRAINT " + name);
	}
}
