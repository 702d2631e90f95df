/*
 * Alters a column's nullability, type or default on SQL Server or the other platform, whose ALTER
 * syntax differs. Before each change it reads the column's present properties from the catalog, so
 * the rollback statements can restore them. Nullability and type changes run once per partition
 * table and collect one rollback per table. Each method then records one registry object whose
 * uninstall step is absent (-1).
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Changes the nullability, type or default of a column; rollback restores what the column had.
 */
public class ColumnAlterHandler
	extends ADatabaseObjectHandler
{
	public ColumnAlterHandler(String datasource)
	{
		super(datasource);
	}

	/**
	 * @return { TYPE_NAME, COLUMN_SIZE, IS_NULLABLE, COLUMN_DEF, DATA_TYPE, DECIMAL_DIGITS }
	 */
	private String[] getColumn(String table_name, String column) throws SQLException
	{
		// Callers never get null: a missing column ends the whole call with an SQLException.
		String[] properties = metadata_helper.getColumn(table_name, column);
		if (properties == null)
		{
			throw new SQLException("The column \"" + table_name + "." + column + "\" does not exist.");
		}
		return properties;
	}

	/**
	 * @return the type of the column as written in DDL
	 */
	private static String getType(String[] properties)
	{
		String type = properties[0];
		// Length or precision comes from the catalog, so restating the type keeps it unchanged.
		// For example, TYPE_NAME decimal, COLUMN_SIZE 10 and DECIMAL_DIGITS 2 give "decimal(10,
		// 2)".
		if (ColumnStrategy.typeRequiresLengthIndicator(type))
		{
			return type + "(" + properties[1] + ")";
		}
		if (type.equalsIgnoreCase("decimal") || type.equalsIgnoreCase("numeric"))
		{
			return type + "(" + properties[1] + ", " + properties[5] + ")";
		}
		return type;
	}

	private static String alterColumn(String table_name, String column)
	{
		// The trailing space lets callers append a type or a clause directly.
		return "ALTER TABLE " + table_name + " ALTER COLUMN " + column + " ";
	}

	public void changeNullability(String table_name, String column, boolean nullable, String default_value, PartitionInfo partition_info)
		throws SQLException
	{
		boolean sql_server = isSqlServer();
		List tables = partitioned(table_name, partition_info);
		List columns = partitioned(column, partition_info);
		List rollback = new ArrayList();
		for (int i = 0; i < tables.size(); i++)
		{
			String p_table = (String) tables.get(i);
			String p_column = (String) columns.get(i);
			String[] properties = getColumn(p_table, p_column);
			// Only the exact value YES counts as nullable; anything else is treated as NOT NULL in
			// the rollback.
			boolean was_nullable = "YES".equals(properties[2]);

			// Null rows get the default before NOT NULL is set, so the ALTER does not meet
			// existing nulls. DATA_TYPE, a java.sql.Types code, tells setObject how to convert the
			// string.
			if (!nullable && default_value != null)
			{
				setNulls(p_table, p_column, default_value, Integer.parseInt(properties[4]));
			}
			if (sql_server)
			{
				// SQL Server's ALTER COLUMN takes the full type, so the current type is restated
				// unchanged around the new nullability.
				dbr_helper.executeSQL(alterColumn(p_table, p_column) + getType(properties) + (nullable ? " NULL" : " NOT NULL"));
				rollback.add(alterColumn(p_table, p_column) + getType(properties) + (was_nullable ? " NULL" : " NOT NULL"));
			}
			else
			{
				dbr_helper.executeSQL(alterColumn(p_table, p_column) + (nullable ? "DROP NOT NULL" : "SET NOT NULL"));
				rollback.add(alterColumn(p_table, p_column) + (was_nullable ? "DROP NOT NULL" : "SET NOT NULL"));
			}
		}
		record("COLUMN", "ALTER COLUMN NULLABILITY: " + table_name + "." + column + partitionSuffix(partition_info), rollback, null);
	}

	/**
	 * Gives the rows where the column is null the value.
	 */
	private void setNulls(String table_name, String column, String value, int sql_type) throws SQLException
	{
		Connection cn = null;
		PreparedStatement stmt = null;
		try
		{
			cn = JdbcManager.getConnection(datasource);
			stmt = cn.prepareStatement("UPDATE " + table_name + " SET " + column + " = ? WHERE " + column + " IS NULL");
			// Only the value is bound. The update runs and commits on its own connection, before
			// the ALTER that follows.
			stmt.setObject(1, value, sql_type);
			stmt.executeUpdate();
			JdbcManager.commit(cn, stmt);
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt);
		}
	}

	/**
	 * The column keeps its place in the table on both platforms, whatever keep_order says.
	 * @param length the length of the new type, -1 for none
	 */
	public void changeType(String table_name, String column, String type, int length, boolean keep_order, PartitionInfo partition_info)
		throws SQLException
	{
		boolean sql_server = isSqlServer();
		// For example, type varchar with length 50 gives "varchar(50)"; length -1 leaves
		// "varchar".
		String new_type = length < 0 ? type : type + "(" + length + ")";
		List tables = partitioned(table_name, partition_info);
		List columns = partitioned(column, partition_info);
		List rollback = new ArrayList();
		for (int i = 0; i < tables.size(); i++)
		{
			String p_table = (String) tables.get(i);
			String p_column = (String) columns.get(i);
			String[] properties = getColumn(p_table, p_column);
			if (sql_server)
			{
				// The present nullability is restated in both the change and its rollback so the
				// type change keeps it.
				String nulls = "YES".equals(properties[2]) ? " NULL" : " NOT NULL";
				dbr_helper.executeSQL(alterColumn(p_table, p_column) + new_type + nulls);
				rollback.add(alterColumn(p_table, p_column) + getType(properties) + nulls);
			}
			else
			{
				dbr_helper.executeSQL(alterColumn(p_table, p_column) + "SET DATA TYPE " + new_type);
				rollback.add(alterColumn(p_table, p_column) + "SET DATA TYPE " + getType(properties));
			}
		}
		record("COLUMN", "ALTER COLUMN TYPE: " + table_name + "." + column + partitionSuffix(partition_info), rollback, null);
	}

	/**
	 * On SQL Server the default is the constraint of the given name, replacing the column's
	 * present default constraint.
	 */
	public void changeDefault(String table_name, String column, String name, boolean has_default, String value) throws SQLException
	{
		String[] properties = getColumn(table_name, column);
		String old_default = properties[3];
		List rollback = new ArrayList();
		if (isSqlServer())
		{
			String old_name = null;
			// Keys are constraint names; if several are DEFAULT, the last one iterated wins.
			Map constraints = metadata_helper.getColumnConstraints(table_name, column);
			for (Iterator iter = constraints.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry constraint = (Map.Entry) iter.next();
				if (constraint.getValue().equals("DEFAULT"))
				{
					old_name = (String) constraint.getKey();
				}
			}
			if (old_name != null)
			{
				// The old default constraint goes first, since SQL Server lets a column hold only
				// one.
				dbr_helper.executeSQL("ALTER TABLE " + table_name + " DROP CONSTRAINT " + old_name);
			}
			if (has_default)
			{
				dbr_helper.executeSQL("ALTER TABLE " + table_name + " ADD CONSTRAINT " + name + " DEFAULT " + value + " FOR " + column);
				rollback.add("ALTER TABLE " + table_name + " DROP CONSTRAINT " + name);
			}
			// Added after the drop of the new constraint, so replaying the rollback in order first
			// frees the column, then restores the old default from its COLUMN_DEF text.
			if (old_name != null)
			{
				rollback.add("ALTER TABLE " + table_name + " ADD CONSTRAINT " + old_name + " DEFAULT " + old_default + " FOR " + column);
			}
		}
		else
		{
			dbr_helper.executeSQL(alterColumn(table_name, column) + (has_default ? "SET DEFAULT " + value : "DROP DEFAULT"));
			// A null COLUMN_DEF means the column had no default, so the rollback drops it.
			rollback.add(alterColumn(table_name, column) + (old_default == null ? "DROP DEFAULT" : "SET DEFAULT " + old_default));
		}
		record("COLUMN", "ALTER COLUMN DEFAULT: " + table_name + "." + column, rollback, null);
	}
}
