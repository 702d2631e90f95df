package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;
import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Reads the definitions, privileges and existence of database objects, and builds the platform's
 * statements that recreate, rename, grant and revoke them. The platform helpers implement the
 * catalog queries; the members here work over plain JDBC metadata.
 */
public abstract class ADatabaseMetaDataHelper
{
	/** opens and releases the connections of the datasource */
	protected DatabaseManager database_manager = null;

	/**
	 * @param datasource the name of a bound datasource
	 */
	public ADatabaseMetaDataHelper(String datasource)
	{
		this.database_manager = new DatabaseManager(datasource, null);
	}

	/**
	 * @param datasource the datasource object
	 */
	public ADatabaseMetaDataHelper(DataSource datasource)
	{
		this.database_manager = new DatabaseManager(null, datasource);
	}

	/**
	 * Returns the helper for the platform of a bound datasource.
	 * @param datasource the name of the datasource
	 * @return the helper
	 * @throws InstallException if the platform cannot be determined
	 */
	public static ADatabaseMetaDataHelper getInstance(String datasource)
	{
		try
		{
			if (JdbcManager.getDatabasePlatform(datasource) == JdbcManager.DatabasePlatform.SQL_SERVER)
			{
				return new SqlServerMetaDataHelper(datasource);
			}
			return new DB2LUWMetaDataHelper(datasource);
		}
		catch (SQLException e)
		{
			throw new InstallException("The database platform of the datasource \"" + datasource + "\" could not be determined.", Project.Severity.ERROR, e);
		}
	}

	/**
	 * Returns the helper for the type of a datasource object: SQL Server for "sqlserver", else DB2.
	 * @param datasource the datasource object
	 * @return the helper
	 */
	public static ADatabaseMetaDataHelper getInstance(DataSource datasource)
	{
		if (DataSource.DataSourceType.SQLSERVER.equalsIgnoreCase(datasource.getType()))
		{
			return new SqlServerMetaDataHelper(datasource);
		}
		return new DB2LUWMetaDataHelper(datasource);
	}

	/**
	 * @return the regular expression that splits catalog text into lines
	 */
	protected String getLineSeparator()
	{
		return "\r?\n";
	}

	// ===============================================================================================
	// Members over JDBC
	// ===============================================================================================

	/**
	 * @param sql a query
	 * @return true when the query returns a row
	 * @throws SQLException if the query fails
	 */
	public boolean exists(String sql) throws SQLException
	{
		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try
		{
			cn = database_manager.getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			exists = rs.next();
			database_manager.commit(cn, stmt, rs);
		}
		finally
		{
			database_manager.cleanup(cn, stmt, rs);
		}
		return exists;
	}

	/**
	 * @param table_name a table or view of the current schema
	 * @return true when it exists
	 * @throws SQLException if the metadata cannot be read
	 */
	public boolean doesTableExist(String table_name) throws SQLException
	{
		return !getTables(null, null, table_name, null, false).isEmpty();
	}

	/**
	 * @param table_name a table of the current schema
	 * @param column_name a column
	 * @return true when the table has the column
	 * @throws SQLException if the metadata cannot be read
	 */
	public boolean doesColumnExist(String table_name, String column_name) throws SQLException
	{
		return getColumn(table_name, column_name) != null;
	}

	/**
	 * Reads the JDBC description of a column.
	 * @param table_name a table of the current schema
	 * @param column_name a column
	 * @return { TYPE_NAME, COLUMN_SIZE, IS_NULLABLE, COLUMN_DEF, DATA_TYPE, DECIMAL_DIGITS }, null when absent
	 * @throws SQLException if the metadata cannot be read
	 */
	public String[] getColumn(String table_name, String column_name) throws SQLException
	{
		Connection cn = null;
		ResultSet rs = null;
		String[] column = null;
		try
		{
			cn = database_manager.getConnection();
			DatabaseMetaData md = cn.getMetaData();
			rs = md.getColumns(null, cn.getSchema(), escape(md, fold(md, table_name)), escape(md, fold(md, column_name)));
			if (rs.next())
			{
				column = new String[] { rs.getString("TYPE_NAME"), rs.getString("COLUMN_SIZE"), rs.getString("IS_NULLABLE"),
					rs.getString("COLUMN_DEF"), rs.getString("DATA_TYPE"), rs.getString("DECIMAL_DIGITS") };
			}
			database_manager.commit(cn, null, rs);
		}
		finally
		{
			database_manager.cleanup(cn, null, rs);
		}
		return column;
	}

	/**
	 * Lists the tables whose names start with the prefix.
	 * @param catalog the catalog, null for any
	 * @param schema the schema, null for the current one
	 * @param prefix the start of the names
	 * @param types the table types, null for all
	 * @return a list of TableObject
	 * @throws SQLException if the metadata cannot be read
	 */
	public List getTables(String catalog, String schema, String prefix, String[] types) throws SQLException
	{
		return getTables(catalog, schema, prefix, types, true);
	}

	private List getTables(String catalog, String schema, String name, String[] types, boolean is_prefix) throws SQLException
	{
		Connection cn = null;
		ResultSet rs = null;
		List tables = new ArrayList();
		try
		{
			cn = database_manager.getConnection();
			DatabaseMetaData md = cn.getMetaData();
			String pattern = escape(md, fold(md, name)) + (is_prefix ? "%" : "");
			rs = md.getTables(catalog, schema == null ? cn.getSchema() : fold(md, schema), pattern, types);
			while (rs.next())
			{
				tables.add(new TableObject(rs.getString("TABLE_NAME")));
			}
			database_manager.commit(cn, null, rs);
		}
		finally
		{
			database_manager.cleanup(cn, null, rs);
		}
		return tables;
	}

	/**
	 * Lists the procedures whose names start with the prefix.
	 * @param catalog the catalog, null for any
	 * @param schema the schema, null for the current one
	 * @param prefix the start of the names
	 * @return a list of ProcedureObject
	 * @throws SQLException if the metadata cannot be read
	 */
	public List getProcedures(String catalog, String schema, String prefix) throws SQLException
	{
		Connection cn = null;
		ResultSet rs = null;
		List procedures = new ArrayList();
		try
		{
			cn = database_manager.getConnection();
			DatabaseMetaData md = cn.getMetaData();
			rs = md.getProcedures(catalog, schema == null ? cn.getSchema() : fold(md, schema), escape(md, fold(md, prefix)) + "%");
			while (rs.next())
			{
				procedures.add(new ProcedureObject(rs.getString("PROCEDURE_NAME")));
			}
			database_manager.commit(cn, null, rs);
		}
		finally
		{
			database_manager.cleanup(cn, null, rs);
		}
		return procedures;
	}

	/**
	 * Folds an unquoted name the way the database stores it.
	 */
	private static String fold(DatabaseMetaData md, String name) throws SQLException
	{
		if (md.storesUpperCaseIdentifiers())
		{
			return name.toUpperCase();
		}
		if (md.storesLowerCaseIdentifiers())
		{
			return name.toLowerCase();
		}
		return name;
	}

	/**
	 * Makes the wildcards of a name match themselves in a metadata pattern.
	 */
	private static String escape(DatabaseMetaData md, String name) throws SQLException
	{
		String escape = md.getSearchStringEscape();
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	/**
	 * A table found by getTables.
	 */
	public static class TableObject
	{
		private final String name;

		public TableObject(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	/**
	 * A procedure found by getProcedures.
	 */
	public static class ProcedureObject
	{
		private final String name;

		public ProcedureObject(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	/**
	 * Connections of the datasource, by name through JdbcManager or from the datasource object.
	 */
	protected static class DatabaseManager
	{
		private final String datasource_name;
		private final DataSource datasource;

		public DatabaseManager(String datasource_name, DataSource datasource)
		{
			this.datasource_name = datasource_name;
			this.datasource = datasource;
		}

		public Connection getConnection() throws SQLException
		{
			Connection cn = datasource != null ? datasource.getConnection() : JdbcManager.getConnection(datasource_name);
			cn.setAutoCommit(false);
			return cn;
		}

		public void commit(Connection cn) throws SQLException
		{
			cn.commit();
		}

		public void commit(Connection cn, Statement stmt, ResultSet rs) throws SQLException
		{
			cn.commit();
		}

		/**
		 * Closes what is open, ignoring errors.
		 */
		public void cleanup(Connection cn, Statement stmt, ResultSet rs)
		{
			try
			{
				if (rs != null) rs.close();
			}
			catch (SQLException e)
			{
			}
			try
			{
				if (stmt != null) stmt.close();
			}
			catch (SQLException e)
			{
			}
			try
			{
				if (cn != null) cn.close();
			}
			catch (SQLException e)
			{
			}
		}
	}

	// ===============================================================================================
	// Platform members
	// ===============================================================================================

	/**
	 * @param constraint_name a constraint or index of the current schema
	 * @return true when it exists
	 */
	public abstract boolean doesConstraintExist(String constraint_name) throws SQLException;

	/** @return the statement that adds the column back to its table, null when unsupported */
	public abstract String getColumnDefn(String table_name, String column_name) throws SQLException;

	/** @return the lines that recreate the view, null when it does not exist */
	public abstract String[] getViewDefn(String view_name) throws SQLException;

	/** @return the lines that recreate the procedure, null when it does not exist */
	public abstract String[] getProcedureDefn(String procedure_name) throws SQLException;

	/** @return the lines that recreate the function, null when it does not exist */
	public abstract String[] getFunctionDefn(String function_name) throws SQLException;

	/** @return the lines that recreate the trigger, null when it does not exist */
	public abstract String[] getTriggerDefn(String trigger_name) throws SQLException;

	/** @return the names of the functions that use the function, never null */
	public abstract String[] getDependentFunctionsForFunction(String function_name) throws SQLException;

	/** @return the statement that adds the primary key back, null when unsupported or absent */
	public abstract String getPrimaryKeyDefn(String table_name, String primary_key) throws SQLException;

	/** @return the statement that adds the foreign key back, null when unsupported or absent */
	public abstract String getForeignKeyDefn(String table_name, String foreign_key) throws SQLException;

	/** @return the statement that adds the check constraint back, null when unsupported or absent */
	public abstract String getCheckConstraintDefn(String table_name, String check_constraint) throws SQLException;

	/** @return the statement that adds the unique constraint back, null when unsupported or absent */
	public abstract String getUniqueConstraintDefn(String table_name, String unique_constraint) throws SQLException;

	/** @return foreign key name to the name of its table, for the keys referencing the primary key */
	public abstract Map getRelatedForeignKeys(String table_name, String primary_key) throws SQLException;

	/** @return constraint or index name to its kind (INDEX, PRIMARY KEY, UNIQUE, CHECK, FOREIGN KEY, DEFAULT) */
	public abstract Map getColumnConstraints(String table_name, String column) throws SQLException;

	/** @return the login of the database user */
	public abstract String getUserLogin(String user_name) throws SQLException;

	/** @return the PrivilegeObjects explicitly held by the user or role */
	public abstract List getUserRolePrivileges(String name) throws SQLException;

	/** @return the roles the user is a member of */
	public abstract List getUserRoles(String user_name) throws SQLException;

	/** @return the members of the role */
	public abstract List getRoleMembers(String role_name) throws SQLException;

	/** @return the lines that recreate the index, null when unsupported or absent */
	public abstract String[] getIndexDefn(String table_name, String index) throws SQLException;

	public abstract String getRenameTableStatement(String old_name, String new_name) throws SQLException;

	public abstract String getRenameColumnStatement(String table_name, String old_name, String new_name) throws SQLException;

	public abstract String getRenameConstraintStatement(String old_name, String new_name) throws SQLException;

	public abstract String getRenameIndexStatement(String table_name, String old_name, String new_name) throws SQLException;

	public abstract String getRenameProcedureStatement(String old_name, String new_name) throws SQLException;

	/** @return the grantees holding the privilege on the object */
	public abstract List getGrantees(String object_name, String privilege) throws SQLException;

	public abstract boolean doesTablePrivilegeExist(String table_name, String grantee, String privilege) throws SQLException;

	public abstract String getDenyPrivilegeStatement(String object_name, String object_type, String grantee, String privilege) throws SQLException;

	public abstract String getGrantPrivilegeStatement(String object_name, String object_type, String grantee, String privilege) throws SQLException;

	public abstract String getRevokePrivilegeStatement(String object_name, String object_type, String grantee, String privilege) throws SQLException;

	/** @return the statement that creates an empty copy of the table's columns */
	public abstract String getBackupTableStatement(String original_table, String backup_table) throws SQLException;
}
