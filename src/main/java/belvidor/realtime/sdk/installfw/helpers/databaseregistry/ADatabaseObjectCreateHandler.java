package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Creates a kind of database object and records how to undo it.
 */
public abstract class ADatabaseObjectCreateHandler
	extends ADatabaseObjectHandler
{
	public ADatabaseObjectCreateHandler(String datasource)
	{
		super(datasource);
	}

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		throw new XIncorrectMethodCall(getClass().getName(), "create(ADatabaseObjectDefn defn)", "a method of the object's strategy");
	}

	/**
	 * Creates a table or a table attribute unless it exists; its rollback and uninstall run the drop statement.
	 */
	protected void createAttribute(String object_type, String name, boolean exists, ADatabaseObjectDefn defn, String drop_statement)
		throws SQLException
	{
		if (exists)
		{
			dbr_helper.log(object_type + " \"" + name + "\" exists already and is not created.", Project.Severity.INFO);
			return;
		}
		dbr_helper.executeSQLLines(defn.getDefinition());
		record(object_type, "CREATE " + object_type + ": " + name, list(drop_statement), list(drop_statement));
	}

	/**
	 * Replaces a view, procedure, function or trigger: the old one is dropped with the functions
	 * using it, the new one is created, and the grants and the dependants are restored. The
	 * rollback brings the old object back; the uninstall drops the new one.
	 */
	protected void replace(String kind, ADatabaseObjectDefn defn) throws SQLException
	{
		String name = defn.getName();
		String drop_statement = "DROP " + kind + " " + name;
		String[] old_text = getText(kind, name);
		List grants = old_text == null ? new ArrayList() : getGrantStatements(kind, name);
		List dependant_drops = new ArrayList();
		List dependant_restores = new ArrayList();
		saveDependants(kind, name, dependant_drops, dependant_restores);

		executeAll(dependant_drops);
		if (old_text != null)
		{
			dbr_helper.executeSQL(drop_statement);
		}
		dbr_helper.executeSQLLines(defn.getDefinition());
		executeAll(grants);
		executeAll(dependant_restores);

		List rollback = new ArrayList(dependant_drops);
		rollback.add(drop_statement);
		if (old_text != null)
		{
			rollback.add(String.join("\n", old_text));
			rollback.addAll(grants);
		}
		rollback.addAll(dependant_restores);
		record(kind, "CREATE " + kind + ": " + name, rollback, list(drop_statement));
	}
}
