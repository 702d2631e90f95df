/*
 * Reads SQL Server catalog tables to rebuild DDL for existing objects and to list their
 * constraints, dependencies, grants and role memberships, and builds the T-SQL for renames,
 * privileges and table backups. Each catalog read goes through query, which opens a connection
 * from the datasource manager, binds every parameter as a string, returns rows as string arrays
 * and commits before cleanup. Returned definitions are complete statements, such as ALTER TABLE
 * ADD CONSTRAINT or CREATE INDEX, and the drop handlers save them so rollback can run them again.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.installfw.typedefs.DataSource;

/**
 * SQL Server specific implementation of the database metadata helper, over the SQL Server 2000
 * and 2005 compatibility catalogs.
 */
public class SqlServerMetaDataHelper extends ADatabaseMetaDataHelper
{
	/**
	 * @param datasource The name of the datasource.
	 */
	public SqlServerMetaDataHelper(String datasource)
	{
		super(datasource);
	}

	/**
	 * @param datasource The datasource object.
	 */
	public SqlServerMetaDataHelper(DataSource datasource)
	{
		super(datasource);
	}

	/**
	 * @param datasource The datasource object.
	 * @return a SQL Server helper for it
	 */
	public static SqlServerMetaDataHelper getInstance(DataSource datasource)
	{
		// A new helper is built on every call, and no instance is shared.
		return new SqlServerMetaDataHelper(datasource);
	}

	// ===============================================================================================
	// Queries
	// ===============================================================================================

	/**
	 * Runs a query with string parameters and returns its rows as arrays of strings.
	 */
	private List query(String sql, String... params) throws SQLException
	{
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List rows = new ArrayList();
		try
		{
			// Every query uses its own connection, which the finally block always releases, even
			// when execution throws.
			cn = database_manager.getConnection();
			stmt = cn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				stmt.setString(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Values are read as strings whatever their SQL type, so callers compare flags as text
			// such as "1" and parse numbers themselves.
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++)
				{
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			database_manager.commit(cn, stmt, rs);
		}
		finally
		{
			database_manager.cleanup(cn, stmt, rs);
		}
		return rows;
	}

	/**
	 * @return the first column of every row
	 */
	private List queryColumn(String sql, String... params) throws SQLException
	{
		List values = new ArrayList();
		for (Iterator iter = query(sql, params).iterator(); iter.hasNext();)
		{
			// Keeps only column 0 of each row, and any other columns are dropped.
			values.add(((String[]) iter.next())[0]);
		}
		return values;
	}

	/**
	 * Joins the syscomments text of an object of one of the types and splits it into lines.
	 * @return null when the object does not exist
	 */
	private String[] getObjectText(String name, String types) throws SQLException
	{
		// The types string is placed into the SQL as written, so callers pass quoted xtype lists
		// such as "'FN', 'IF', 'TF'".
		List chunks = queryColumn(
			"SELECT c.text FROM syscomments c JOIN sysobjects o ON o.id = c.id " +
			"WHERE o.name = ? AND o.xtype IN (" + types + ") ORDER BY c.colid", name);
		// An empty result means no object of that name and type, and callers read null as absent.
		if (chunks.isEmpty())
		{
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (Iterator iter = chunks.iterator(); iter.hasNext();)
		{
			// Long object text is split across several syscomments rows, so the chunks are joined
			// in colid order before the text is split into lines.
			text.append((String) iter.next());
		}
		return text.toString().split(getLineSeparator());
	}

	/**
	 * Reads the key columns of an index or key constraint.
	 * @return null when absent, else { "CLUSTERED" or "NONCLUSTERED", "UNIQUE" or "", column list }
	 */
	private String[] getIndexKeys(String table_name, String index) throws SQLException
	{
		List rows = query(
			"SELECT INDEX_COL(OBJECT_NAME(i.id), i.indid, k.keyno), " +
			"INDEXKEY_PROPERTY(i.id, i.indid, k.keyno, 'IsDescending'), i.indid, " +
			"INDEXPROPERTY(i.id, i.name, 'IsUnique') " +
			"FROM sysindexes i JOIN sysindexkeys k ON k.id = i.id AND k.indid = i.indid " +
			"WHERE i.id = OBJECT_ID(?) AND i.name = ? ORDER BY k.keyno", table_name, index);
		if (rows.isEmpty())
		{
			return null;
		}
		StringBuilder columns = new StringBuilder();
		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
			String[] row = (String[]) iter.next();
			// This builds the key list in keyno order, for example "a, b DESC" when b is
			// descending.
			if (columns.length() > 0) columns.append(", ");
			columns.append(row[0]);
			if ("1".equals(row[1])) columns.append(" DESC");
		}
		// Clustered and unique apply to the whole index, so they are read from the first row only;
		// indid 1 is read as CLUSTERED.
		String[] first = (String[]) rows.get(0);
		return new String[] { "1".equals(first[2]) ? "CLUSTERED" : "NONCLUSTERED", "1".equals(first[3]) ? "UNIQUE" : "", columns.toString() };
	}

	/**
	 * @return the T-SQL spelling of a column type
	 */
	private static String formatType(String type, String length, String prec, String scale)
	{
		String t = type.toLowerCase();
		if (t.equals("char") || t.equals("varchar") || t.equals("binary") || t.equals("varbinary"))
		{
			// A stored length of -1 is written as max, for example varchar(max); otherwise the
			// length is used as given, as in varchar(20).
			return type + "(" + ("-1".equals(length) ? "max" : length) + ")";
		}
		if (t.equals("nchar") || t.equals("nvarchar"))
		{
			// This length is in bytes and each character takes two, so 100 becomes nvarchar(50).
			return type + "(" + ("-1".equals(length) ? "max" : String.valueOf(Integer.parseInt(length) / 2)) + ")";
		}
		if (t.equals("decimal") || t.equals("numeric"))
		{
			// This writes precision and scale, for example decimal(10, 2); all other types are
			// written by name alone.
			return type + "(" + prec + ", " + scale + ")";
		}
		return type;
	}

	private static String quote(String text)
	{
		// Doubles single quotes, so O'Neil becomes 'O''Neil', ready for sp_rename arguments.
		return "'" + text.replace("'", "''") + "'";
	}

	/**
	 * @return the sysprotects action code of a privilege, null when unknown
	 */
	private static String getActionCode(String privilege)
	{
		// The six privilege names are matched ignoring case, and any other name gives null.
		String p = privilege.toUpperCase();
		if (p.equals("SELECT")) return "193";
		if (p.equals("INSERT")) return "195";
		if (p.equals("DELETE")) return "196";
		if (p.equals("UPDATE")) return "197";
		if (p.equals("EXECUTE")) return "224";
		if (p.equals("REFERENCES")) return "26";
		return null;
	}

	// ===============================================================================================
	// ADatabaseMetaDataHelper
	// ===============================================================================================

	public boolean doesConstraintExist(String constraint_name) throws SQLException
	{
		// Matches by name alone and not by table: key, check, foreign key and default objects
		// count, and so do real indexes in sysindexes, which leaves out statistics and
		// hypothetical entries.
		return !query(
			"SELECT 1 FROM sysobjects WHERE name = ? AND xtype IN ('PK', 'UQ', 'C', 'F', 'D') " +
			"UNION ALL SELECT 1 FROM sysindexes WHERE name = ? AND indid BETWEEN 1 AND 254 " +
			"AND INDEXPROPERTY(id, name, 'IsStatistics') = 0 AND INDEXPROPERTY(id, name, 'IsHypothetical') = 0",
			constraint_name, constraint_name).isEmpty();
	}

	public String getColumnDefn(String table_name, String column_name) throws SQLException
	{
		// The name is passed twice, once for each placeholder.
		List rows = query(
			"SELECT t.name, c.length, c.prec, c.scale, c.isnullable, " +
			"COLUMNPROPERTY(c.id, c.name, 'IsIdentity'), IDENT_SEED(OBJECT_NAME(c.id)), IDENT_INCR(OBJECT_NAME(c.id)) " +
			"FROM syscolumns c JOIN systypes t ON t.xusertype = c.xusertype " +
			"WHERE c.id = OBJECT_ID(?) AND c.name = ?", table_name, column_name);
		if (rows.isEmpty())
		{
			return null;
		}
		String[] row = (String[]) rows.get(0);
		// An identity column gets its seed and increment, for example " IDENTITY(1, 1)".
		String identity = "1".equals(row[5]) ? " IDENTITY(" + row[6] + ", " + row[7] + ")" : "";
		List defaults = query(
			"SELECT o.name, m.text FROM syscolumns c JOIN sysobjects o ON o.id = c.cdefault " +
			"JOIN syscomments m ON m.id = o.id WHERE c.id = OBJECT_ID(?) AND c.name = ? ORDER BY m.colid", table_name, column_name);
		String dflt = "";
		if (!defaults.isEmpty())
		{
			StringBuilder text = new StringBuilder();
			for (Iterator iter = defaults.iterator(); iter.hasNext();)
			{
				text.append(((String[]) iter.next())[1]);
			}
			// The constraint name comes from the first row, and the text is joined from all rows
			// in colid order.
			dflt = " CONSTRAINT " + ((String[]) defaults.get(0))[0] + " DEFAULT " + text;
		}
		// An example result is "ALTER TABLE t ADD c nvarchar(50) NOT NULL CONSTRAINT df_c DEFAULT
		// ('x')".
		return "ALTER TABLE " + table_name + " ADD " + column_name + " " + formatType(row[0], row[1], row[2], row[3]) + identity
			+ ("1".equals(row[4]) ? " NULL" : " NOT NULL") + dflt;
	}

	public String[] getViewDefn(String view_name) throws SQLException
	{
		return getObjectText(view_name, "'V'");
	}

	public String[] getProcedureDefn(String procedure_name) throws SQLException
	{
		return getObjectText(procedure_name, "'P'");
	}

	public String[] getFunctionDefn(String function_name) throws SQLException
	{
		// Both scalar and table-valued functions are covered.
		return getObjectText(function_name, "'FN', 'IF', 'TF'");
	}

	public String[] getTriggerDefn(String trigger_name) throws SQLException
	{
		return getObjectText(trigger_name, "'TR'");
	}

	public String[] getDependentFunctionsForFunction(String function_name) throws SQLException
	{
		// sysdepends rows whose depid is the given function name the functions that depend on it,
		// and DISTINCT drops repeats.
		List names = queryColumn(
			"SELECT DISTINCT o.name FROM sysdepends d JOIN sysobjects o ON o.id = d.id " +
			"WHERE d.depid = OBJECT_ID(?) AND o.xtype IN ('FN', 'IF', 'TF')", function_name);
		// Gives an empty array when nothing depends on the function, never null.
		return (String[]) names.toArray(new String[names.size()]);
	}

	public String getPrimaryKeyDefn(String table_name, String primary_key) throws SQLException
	{
		String[] keys = getIndexKeys(table_name, primary_key);
		if (keys == null) return null;
		// Only the clustered flag and column list are used, for example "PRIMARY KEY CLUSTERED
		// (id)".
		return "ALTER TABLE " + table_name + " ADD CONSTRAINT " + primary_key + " PRIMARY KEY " + keys[0] + " (" + keys[2] + ")";
	}

	public String getUniqueConstraintDefn(String table_name, String unique_constraint) throws SQLException
	{
		String[] keys = getIndexKeys(table_name, unique_constraint);
		if (keys == null) return null;
		return "ALTER TABLE " + table_name + " ADD CONSTRAINT " + unique_constraint + " UNIQUE " + keys[0] + " (" + keys[2] + ")";
	}

	public String[] getIndexDefn(String table_name, String index) throws SQLException
	{
		String[] keys = getIndexKeys(table_name, index);
		if (keys == null) return null;
		// Unlike the key constraints, an index carries its own UNIQUE flag.
		String unique = keys[1].length() > 0 ? "UNIQUE " : "";
		// An example result is "CREATE UNIQUE NONCLUSTERED INDEX ix ON t (a, b DESC)".
		return new String[] { "CREATE " + unique + keys[0] + " INDEX " + index + " ON " + table_name + " (" + keys[2] + ")" };
	}

	public String getForeignKeyDefn(String table_name, String foreign_key) throws SQLException
	{
		// The arguments follow the placeholder order, constraint first and table second.
		List rows = query(
			"SELECT COL_NAME(f.fkeyid, f.fkey), OBJECT_NAME(f.rkeyid), COL_NAME(f.rkeyid, f.rkey), " +
			"OBJECTPROPERTY(f.constid, 'CnstIsDeleteCascade'), OBJECTPROPERTY(f.constid, 'CnstIsUpdateCascade') " +
			"FROM sysforeignkeys f WHERE f.constid = OBJECT_ID(?) AND f.fkeyid = OBJECT_ID(?) ORDER BY f.keyno",
			foreign_key, table_name);
		if (rows.isEmpty())
		{
			return null;
		}
		StringBuilder columns = new StringBuilder();
		StringBuilder ref_columns = new StringBuilder();
		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
			String[] row = (String[]) iter.next();
			// Both column lists grow together in keyno order, so the nth local column pairs with
			// the nth referenced column.
			if (columns.length() > 0)
			{
				columns.append(", ");
				ref_columns.append(", ");
			}
			columns.append(row[0]);
			ref_columns.append(row[2]);
		}
		// The referenced table and the cascade flags are the same on every row, so the first row
		// supplies them.
		String[] first = (String[]) rows.get(0);
		return "ALTER TABLE " + table_name + " ADD CONSTRAINT " + foreign_key + " FOREIGN KEY (" + columns + ") REFERENCES "
			+ first[1] + " (" + ref_columns + ")"
			+ ("1".equals(first[3]) ? " ON DELETE CASCADE" : "") + ("1".equals(first[4]) ? " ON UPDATE CASCADE" : "");
	}

	public String getCheckConstraintDefn(String table_name, String check_constraint) throws SQLException
	{
		// This is scoped to the table through parent_obj, so a check of the same name on another
		// table is not matched.
		List chunks = queryColumn(
			"SELECT c.text FROM syscomments c JOIN sysobjects o ON o.id = c.id " +
			"WHERE o.name = ? AND o.xtype = 'C' AND o.parent_obj = OBJECT_ID(?) ORDER BY c.colid",
			check_constraint, table_name);
		if (chunks.isEmpty())
		{
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (Iterator iter = chunks.iterator(); iter.hasNext();)
		{
			text.append((String) iter.next());
		}
		return "ALTER TABLE " + table_name + " ADD CONSTRAINT " + check_constraint + " CHECK " + text;
	}

	/**
	 * The result maps foreign key name to referencing table, in query order, and is empty rather
	 * than null when nothing refers to the key.
	 */
	public Map getRelatedForeignKeys(String table_name, String primary_key) throws SQLException
	{
		Map keys = new LinkedHashMap();
		List rows = query(
			"SELECT OBJECT_NAME(r.constid), OBJECT_NAME(r.fkeyid) FROM sysreferences r " +
			"JOIN sysindexes i ON i.id = r.rkeyid AND i.indid = r.rkeyindid " +
			"WHERE r.rkeyid = OBJECT_ID(?) AND i.name = ?", table_name, primary_key);
		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
			String[] row = (String[]) iter.next();
			keys.put(row[0], row[1]);
		}
		return keys;
	}

	public Map getColumnConstraints(String table_name, String column) throws SQLException
	{
		Map constraints = new LinkedHashMap();
		// Three sources are combined: indexes covering the column (PK or UQ when a same-named key
		// object exists, else IX), foreign keys on the column, and check or default constraints.
		// UNION removes duplicate rows.
		List rows = query(
			"SELECT DISTINCT i.name, ISNULL(o.xtype, 'IX') FROM sysindexes i " +
			"JOIN sysindexkeys k ON k.id = i.id AND k.indid = i.indid " +
			"LEFT JOIN sysobjects o ON o.name = i.name AND o.parent_obj = i.id AND o.xtype IN ('PK', 'UQ') " +
			"WHERE i.id = OBJECT_ID(?) AND k.colid = COLUMNPROPERTY(i.id, ?, 'ColumnId') " +
			"AND INDEXPROPERTY(i.id, i.name, 'IsStatistics') = 0 AND INDEXPROPERTY(i.id, i.name, 'IsHypothetical') = 0 " +
			"UNION SELECT OBJECT_NAME(f.constid), 'F' FROM sysforeignkeys f " +
			"WHERE f.fkeyid = OBJECT_ID(?) AND f.fkey = COLUMNPROPERTY(f.fkeyid, ?, 'ColumnId') " +
			"UNION SELECT o.name, o.xtype FROM sysobjects o JOIN sysconstraints s ON s.constid = o.id " +
			"WHERE o.parent_obj = OBJECT_ID(?) AND o.xtype IN ('C', 'D') AND s.colid = COLUMNPROPERTY(o.parent_obj, ?, 'ColumnId')",
			table_name, column, table_name, column, table_name, column);
		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
			String[] row = (String[]) iter.next();
			// The value is trimmed because xtype values can carry trailing spaces, and an unknown
			// code falls through to INDEX.
			String kind = row[1].trim();
			if (kind.equals("PK")) kind = "PRIMARY KEY";
			else if (kind.equals("UQ")) kind = "UNIQUE";
			else if (kind.equals("F")) kind = "FOREIGN KEY";
			else if (kind.equals("C")) kind = "CHECK";
			else if (kind.equals("D")) kind = "DEFAULT";
			else kind = "INDEX";
			// Keys are constraint names, so a name returned twice keeps only its last kind.
			constraints.put(row[0], kind);
		}
		return constraints;
	}

	public String getUserLogin(String user_name) throws SQLException
	{
		// The login is found through the shared sid, and null means the user has no login.
		List logins = queryColumn(
			"SELECT l.name FROM sysusers u JOIN master..syslogins l ON l.sid = u.sid WHERE u.name = ?", user_name);
		return logins.isEmpty() ? null : (String) logins.get(0);
	}

	public List getUserRolePrivileges(String name) throws SQLException
	{
		List privileges = new ArrayList();
		List rows = query(
			"SELECT p.protecttype, p.action, o.name, o.xtype, USER_NAME(p.grantor) FROM sysprotects p " +
			"JOIN sysobjects o ON o.id = p.id WHERE p.uid = USER_ID(?) AND p.action IN (26, 193, 195, 196, 197, 224)", name);
		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
			String[] row = (String[]) iter.next();
			int action = Integer.parseInt(row[1]);
			String privilege = action == 193 ? "SELECT" : action == 195 ? "INSERT" : action == 196 ? "DELETE"
				: action == 197 ? "UPDATE" : action == 224 ? "EXECUTE" : "REFERENCES";
			String xtype = row[3].trim();
			// Anything that is not a table, view or procedure is reported as a function.
			String object_type = xtype.equals("U") ? "TABLE" : xtype.equals("V") ? "VIEW" : xtype.equals("P") ? "PROCEDURE" : "FUNCTION";
			// protecttype 206 is read as DENY and every other value as GRANT; column lists are not
			// read and stay null.
			PrivilegeObject.PrivilegeType type = "206".equals(row[0]) ? PrivilegeObject.PrivilegeType.DENY : PrivilegeObject.PrivilegeType.GRANT;
			privileges.add(new PrivilegeObject(type, privilege, null, row[2], name, row[4], object_type));
		}
		return privileges;
	}

	public List getUserRoles(String user_name) throws SQLException
	{
		return queryColumn(
			"SELECT r.name FROM sysmembers m JOIN sysusers r ON r.uid = m.groupuid WHERE m.memberuid = USER_ID(?)", user_name);
	}

	public List getRoleMembers(String role_name) throws SQLException
	{
		return queryColumn(
			"SELECT u.name FROM sysmembers m JOIN sysusers u ON u.uid = m.memberuid WHERE m.groupuid = USER_ID(?)", role_name);
	}

	public String getRenameTableStatement(String old_name, String new_name)
	{
		return "EXEC sp_rename " + quote(old_name) + ", " + quote(new_name);
	}

	public String getRenameColumnStatement(String table_name, String old_name, String new_name)
	{
		return "EXEC sp_rename " + quote(table_name + "." + old_name) + ", " + quote(new_name) + ", 'COLUMN'";
	}

	public String getRenameConstraintStatement(String old_name, String new_name)
	{
		return "EXEC sp_rename " + quote(old_name) + ", " + quote(new_name) + ", 'OBJECT'";
	}

	public String getRenameIndexStatement(String table_name, String old_name, String new_name)
	{
		// Indexes are table-scoped, so the old name is qualified, as in 'orders.ix_date', and the
		// type argument is 'INDEX'.
		return "EXEC sp_rename " + quote(table_name + "." + old_name) + ", " + quote(new_name) + ", 'INDEX'";
	}

	public String getRenameProcedureStatement(String old_name, String new_name)
	{
		return "EXEC sp_rename " + quote(old_name) + ", " + quote(new_name) + ", 'OBJECT'";
	}

	public List getGrantees(String object_name, String privilege) throws SQLException
	{
		String action = getActionCode(privilege);
		if (action == null)
		{
			// An unknown privilege yields an empty list, so doesTablePrivilegeExist then reports
			// false.
			return new ArrayList();
		}
		// Only protecttype 204 and 205 rows are counted, so denials (206) do not count as held.
		return queryColumn(
			"SELECT DISTINCT USER_NAME(p.uid) FROM sysprotects p " +
			"WHERE p.id = OBJECT_ID(?) AND p.action = ? AND p.protecttype IN (204, 205)", object_name, action);
	}

	public boolean doesTablePrivilegeExist(String table_name, String grantee, String privilege) throws SQLException
	{
		for (Iterator iter = getGrantees(table_name, privilege).iterator(); iter.hasNext();)
		{
			// Grantee names are compared ignoring case.
			if (((String) iter.next()).equalsIgnoreCase(grantee))
			{
				return true;
			}
		}
		return false;
	}

	public String getDenyPrivilegeStatement(String object_name, String object_type, String grantee, String privilege)
	{
		// The object_type argument is not used in the T-SQL text here or in the GRANT and REVOKE
		// builders below.
		return "DENY " + privilege + " ON " + object_name + " TO " + grantee;
	}

	public String getGrantPrivilegeStatement(String object_name, String object_type, String grantee, String privilege)
	{
		return "GRANT " + privilege + " ON " + object_name + " TO " + grantee;
	}

	public String getRevokePrivilegeStatement(String object_name, String object_type, String grantee, String privilege)
	{
		return "REVOKE " + privilege + " ON " + object_name + " FROM " + grantee;
	}

	public String getBackupTableStatement(String original_table, String backup_table)
	{
		// WHERE 1 = 0 copies the column layout into a new empty table and copies no rows.
		return "SELECT * INTO " + backup_table + " FROM " + original_table + " WHERE 1 = 0";
	}
}
