/*
 * Stand-in for the product's installer connection proxy. It delegates to the driver's connection,
 * wraps the statements it returns, and rolls back on close when auto-commit is off. Both platforms
 * are served here by PostgreSQL, and it rewrites the few spellings PostgreSQL rejects: on both,
 * DROP TRIGGER t without ON; on DB2 LUW, CURRENT SCHEMA and CREATE TABLE a LIKE b; on SQL Server,
 * EXEC p args, DROP INDEX t.i, master..x, (NON)CLUSTERED, IDENTITY(seed, increment), GRANT and
 * REVOKE EXECUTE ON p, ALTER COLUMN c type [NOT] NULL, and default constraints (ADD CONSTRAINT n
 * DEFAULT v FOR c, a column's CONSTRAINT n DEFAULT v, DROP CONSTRAINT n), which become column
 * defaults named in sys.default_names (sqlserver-compat.sql).
 */
package belvidor.realtime.sdk.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvidor.realtime.sdk.jdbc.JdbcManager.DatabasePlatform;

public class SafeConnectionInstallerProxy implements Connection
{
	private static final Pattern CURRENT_SCHEMA = Pattern.compile("CURRENT\\s+SCHEMA", Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE_LIKE = Pattern.compile("^\\s*CREATE\\s+TABLE\\s+(\\S+)\\s+LIKE\\s+(\\S+?)\\s*;?\\s*$",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern EXEC = Pattern.compile("^\\s*EXEC(?:UTE)?\\s+([\\w.]+)\\s*(.*?)\\s*;?\\s*$",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern DROP_INDEX = Pattern.compile("^\\s*DROP\\s+INDEX\\s+\\w+\\.(\\w+)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern MASTER = Pattern.compile("\\bmaster\\.\\.", Pattern.CASE_INSENSITIVE);
	private static final Pattern CLUSTERED = Pattern.compile("\\b(PRIMARY\\s+KEY|UNIQUE)\\s+(?:NON)?CLUSTERED\\b|"
		+ "\\b(?:NON)?CLUSTERED\\s+(INDEX)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern IDENTITY = Pattern.compile("\\bIDENTITY\\s*\\(\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\)",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern GRANT_EXECUTE = Pattern.compile("^(\\s*(?:GRANT|REVOKE)\\s+EXECUTE\\s+ON\\s+)(?!(?:ROUTINE|FUNCTION|PROCEDURE)\\s)",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern ALTER_COLUMN = Pattern.compile("^\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ALTER\\s+COLUMN\\s+(\\S+)\\s+"
		+ "(?!(?:SET|DROP|TYPE)\\b)(.+?)\\s+(NOT\\s+)?NULL\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ADD_DEFAULT = Pattern.compile("^\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ADD\\s+CONSTRAINT\\s+(\\w+)\\s+DEFAULT\\s+"
		+ "(.+?)\\s+FOR\\s+(\\w+)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ADD_COLUMN_DEFAULT = Pattern.compile("^\\s*(ALTER\\s+TABLE\\s+(\\S+)\\s+ADD\\s+(?!CONSTRAINT\\b)(\\w+)\\s"
		+ ".*?\\bCONSTRAINT\\s+(\\w+)\\s+DEFAULT\\b.*?)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern DROP_CONSTRAINT = Pattern.compile("^\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+DROP\\s+CONSTRAINT\\s+(\\w+)\\s*;?\\s*$",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern DROP_TRIGGER = Pattern.compile("^\\s*DROP\\s+TRIGGER\\s+(?:(\\w+)\\.)?(\\w+)\\s*;?\\s*$",
		Pattern.CASE_INSENSITIVE);

	private final DatabasePlatform platform;
	private final Connection connection;

	public SafeConnectionInstallerProxy(DatabasePlatform platform, Connection connection)
	{
		this.platform = platform;
		this.connection = connection;
	}

	/**
	 * The SQL as the database takes it.
	 */
	private String rewrite(String sql) throws SQLException
	{
		if (sql == null)
		{
			return sql;
		}

		Matcher matcher;

		if (platform == DatabasePlatform.SQL_SERVER)
		{
			sql = rewriteTransactSql(sql);
		}
		else
		{
			sql = CURRENT_SCHEMA.matcher(sql).replaceAll("CURRENT_SCHEMA");
			matcher = CREATE_LIKE.matcher(sql);

			if (matcher.matches())
			{
				return "CREATE TABLE " + matcher.group(1) + " (LIKE " + matcher.group(2) + ")";
			}
		}

		matcher = DROP_TRIGGER.matcher(sql);

		if (matcher.matches())
		{
			try (PreparedStatement stmt = connection.prepareStatement("SELECT quote_ident(n.nspname) || '.' || quote_ident(c.relname)"
				+ " FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace"
				+ " WHERE NOT t.tgisinternal AND lower(t.tgname) = lower(?) AND lower(n.nspname) = lower(coalesce(?, current_schema))"))
			{
				stmt.setString(1, matcher.group(2));
				stmt.setString(2, matcher.group(1));

				ResultSet rs = stmt.executeQuery();

				if (rs.next())
				{
					return "DROP TRIGGER " + matcher.group(2) + " ON " + rs.getString(1);
				}
			}
		}

		return sql;
	}

	/**
	 * The T-SQL as PostgreSQL takes it, with the views and procedures of sqlserver-compat.sql.
	 */
	private String rewriteTransactSql(String sql) throws SQLException
	{
		sql = MASTER.matcher(sql).replaceAll("");
		sql = CLUSTERED.matcher(sql).replaceAll("$1$2");
		sql = IDENTITY.matcher(sql).replaceAll("GENERATED BY DEFAULT AS IDENTITY (START WITH $1 INCREMENT BY $2)");
		sql = GRANT_EXECUTE.matcher(sql).replaceAll("$1ROUTINE ");

		Matcher matcher = EXEC.matcher(sql);

		if (matcher.matches())
		{
			return "CALL " + matcher.group(1) + "(" + matcher.group(2) + ")";
		}

		if ((matcher = DROP_INDEX.matcher(sql)).matches())
		{
			return "DROP INDEX " + matcher.group(1);
		}

		if ((matcher = ALTER_COLUMN.matcher(sql)).matches())
		{
			return "ALTER TABLE " + matcher.group(1) + " ALTER COLUMN " + matcher.group(2) + " TYPE " + matcher.group(3) + ", ALTER COLUMN "
				+ matcher.group(2) + (matcher.group(4) == null ? " DROP" : " SET") + " NOT NULL";
		}

		if ((matcher = ADD_DEFAULT.matcher(sql)).matches())
		{
			return "ALTER TABLE " + matcher.group(1) + " ALTER COLUMN " + matcher.group(4) + " SET DEFAULT " + matcher.group(3) + "; "
				+ nameDefault(matcher.group(1), matcher.group(4), matcher.group(2));
		}

		if ((matcher = ADD_COLUMN_DEFAULT.matcher(sql)).matches())
		{
			return matcher.group(1) + "; " + nameDefault(matcher.group(2), matcher.group(3), matcher.group(4));
		}

		if ((matcher = DROP_CONSTRAINT.matcher(sql)).matches())
		{
			try (PreparedStatement stmt = connection.prepareStatement("SELECT COL_NAME(o.parent_obj, c.colid) FROM sysobjects o"
				+ " JOIN sysconstraints c ON c.constid = o.id WHERE o.xtype = 'D' AND o.name = ? AND o.parent_obj = OBJECT_ID(?)"))
			{
				stmt.setString(1, matcher.group(2));
				stmt.setString(2, matcher.group(1));

				ResultSet rs = stmt.executeQuery();

				if (rs.next())
				{
					return "ALTER TABLE " + matcher.group(1) + " ALTER COLUMN " + rs.getString(1) + " DROP DEFAULT";
				}
			}
		}

		return sql;
	}

	/**
	 * The call that names the present default of the column.
	 */
	private static String nameDefault(String table, String column, String name)
	{
		return "CALL sys.name_default('" + table.replace("'", "''") + "', '" + column + "', '" + name + "')";
	}

	/**
	 * Wraps a statement so that its SQL is rewritten and its connection is this one.
	 */
	private <T extends Statement> T wrap(final T statement, Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				String name = method.getName();

				if (name.equals("getConnection"))
				{
					return SafeConnectionInstallerProxy.this;
				}

				if ((name.startsWith("execute") || name.equals("addBatch")) && args != null && args[0] instanceof String)
				{
					args[0] = rewrite((String)args[0]);
				}

				try
				{
					return method.invoke(statement, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			}
		}));
	}

	public Statement createStatement() throws SQLException
	{
		return wrap(connection.createStatement(), Statement.class);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return wrap(connection.prepareStatement(rewrite(sql)), PreparedStatement.class);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return wrap(connection.prepareCall(rewrite(sql)), CallableStatement.class);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return connection.nativeSQL(rewrite(sql));
	}

	public void setAutoCommit(boolean auto_commit) throws SQLException
	{
		connection.setAutoCommit(auto_commit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return connection.getAutoCommit();
	}

	public void commit() throws SQLException
	{
		connection.commit();
	}

	public void rollback() throws SQLException
	{
		connection.rollback();
	}

	/**
	 * Rolls back what was not committed, then closes.
	 */
	public void close() throws SQLException
	{
		// JDBC leaves it to the driver what close does with an active transaction. This proxy
		// discards that transaction first whenever auto-commit is off. A failure of that check or
		// of the rollback is ignored, so the close below still runs.
		try
		{
			if (!connection.isClosed() && !connection.getAutoCommit())
			{
				connection.rollback();
			}
		}
		catch (SQLException e)
		{
			// ignored
		}

		connection.close();
	}

	public boolean isClosed() throws SQLException
	{
		return connection.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return connection.getMetaData();
	}

	public void setReadOnly(boolean read_only) throws SQLException
	{
		connection.setReadOnly(read_only);
	}

	public boolean isReadOnly() throws SQLException
	{
		return connection.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		connection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return connection.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		connection.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return connection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return connection.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		connection.clearWarnings();
	}

	public Statement createStatement(int type, int concurrency) throws SQLException
	{
		return wrap(connection.createStatement(type, concurrency), Statement.class);
	}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
	{
		return wrap(connection.prepareStatement(rewrite(sql), type, concurrency), PreparedStatement.class);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
	{
		return wrap(connection.prepareCall(rewrite(sql), type, concurrency), CallableStatement.class);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return connection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		connection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		connection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return connection.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return connection.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		connection.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		connection.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
	{
		return wrap(connection.createStatement(type, concurrency, holdability), Statement.class);
	}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		return wrap(connection.prepareStatement(rewrite(sql), type, concurrency, holdability), PreparedStatement.class);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		return wrap(connection.prepareCall(rewrite(sql), type, concurrency, holdability), CallableStatement.class);
	}

	public PreparedStatement prepareStatement(String sql, int keys) throws SQLException
	{
		return wrap(connection.prepareStatement(rewrite(sql), keys), PreparedStatement.class);
	}

	public PreparedStatement prepareStatement(String sql, int[] columns) throws SQLException
	{
		return wrap(connection.prepareStatement(rewrite(sql), columns), PreparedStatement.class);
	}

	public PreparedStatement prepareStatement(String sql, String[] columns) throws SQLException
	{
		return wrap(connection.prepareStatement(rewrite(sql), columns), PreparedStatement.class);
	}

	public Clob createClob() throws SQLException
	{
		return connection.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return connection.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return connection.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return connection.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		connection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		connection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return connection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return connection.getClientInfo();
	}

	public Array createArrayOf(String type, Object[] elements) throws SQLException
	{
		return connection.createArrayOf(type, elements);
	}

	public Struct createStruct(String type, Object[] attributes) throws SQLException
	{
		return connection.createStruct(type, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		connection.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return connection.getSchema();
	}

	public void abort(Executor executor) throws SQLException
	{
		connection.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		connection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return connection.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return iface.isInstance(this) ? iface.cast(this) : connection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this) || connection.isWrapperFor(iface);
	}
}
