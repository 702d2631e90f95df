/*
 * Drops one column in a fixed order and records how to undo it. It looks up the column definition
 * through metadata_helper and, when none comes back, only logs at INFO and returns without running
 * any SQL. Otherwise it walks the column's constraints map, whose keys are constraint names and
 * whose values are their kinds. For each one it builds the drop statement for that kind, runs it,
 * and saves any definition returned. The column itself is dropped last, and a single record entry
 * is written with the saved definitions as rollback and no uninstall statements.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Drops a column after saving its definition and dropping the constraints and indexes on it;
 * rollback adds them all again.
 */
public class ColumnDropHandler
	extends ADatabaseObjectDropHandler
{
	public ColumnDropHandler(String datasource)
	{
		super(datasource);
	}

	public void drop(String table_name, String name) throws SQLException
	{
		String column_defn = metadata_helper.getColumnDefn(table_name, name);
		if (column_defn == null)
		{
			dbr_helper.log("The column \"" + table_name + "." + name + "\" does not exist and is not dropped.", Project.Severity.INFO);
			return;
		}

		// The column definition goes first, followed by each dropped constraint's saved definition
		// in the order the map yields them.
		List rollback = new ArrayList();
		rollback.add(column_defn);
		Map constraints = metadata_helper.getColumnConstraints(table_name, name);
		if (constraints != null)
		{
			for (Iterator iter = constraints.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry constraint = (Map.Entry) iter.next();
				String constraint_name = (String) constraint.getKey();
				String kind = (String) constraint.getValue();
				String defn = null;
				// Every kind uses this ALTER TABLE form except INDEX, which replaces it; a kind
				// outside the five checked below is still dropped but keeps a null definition.
				String drop_statement = "ALTER TABLE " + table_name + " DROP CONSTRAINT " + constraint_name;
				if (kind.equals("INDEX"))
				{
					String[] index_defn = metadata_helper.getIndexDefn(table_name, constraint_name);
					// The index definition comes back as lines, so it is joined with line feeds
					// into one string like the other kinds; it stays null when the helper returns
					// none.
					defn = index_defn == null ? null : String.join("\n", index_defn);
					// When isSqlServer() is true the index is qualified by its table, so table
					// ORDERS and index IX_A give "DROP INDEX ORDERS.IX_A"; otherwise only "DROP
					// INDEX IX_A".
					drop_statement = "DROP INDEX " + (isSqlServer() ? table_name + "." : "") + constraint_name;
				}
				else if (kind.equals("PRIMARY KEY"))
				{
					defn = metadata_helper.getPrimaryKeyDefn(table_name, constraint_name);
				}
				else if (kind.equals("UNIQUE"))
				{
					defn = metadata_helper.getUniqueConstraintDefn(table_name, constraint_name);
				}
				else if (kind.equals("CHECK"))
				{
					defn = metadata_helper.getCheckConstraintDefn(table_name, constraint_name);
				}
				else if (kind.equals("FOREIGN KEY"))
				{
					defn = metadata_helper.getForeignKeyDefn(table_name, constraint_name);
				}
				// a default comes back with the column definition
				dbr_helper.executeSQL(drop_statement);
				// Only non-null definitions enter the rollback list.
				if (defn != null)
				{
					rollback.add(defn);
				}
			}
		}

		// This runs after every constraint and index on the column is gone, since SQL Server
		// rejects dropping a column they still depend on.
		dbr_helper.executeSQL("ALTER TABLE " + table_name + " DROP COLUMN " + name);
		record("COLUMN", "DROP COLUMN: " + table_name + "." + name, rollback, null);
	}
}
