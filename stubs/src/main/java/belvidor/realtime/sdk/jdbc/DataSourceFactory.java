/*
 * Stand-in for the product's data source factory: PostgreSQL serves both platforms. A DB2 LUW data
 * source works in its schema (the current schema) with the DB2 catalog views of db2-compat.sql; a
 * SQL Server data source works in schema public with the SQL Server catalog views, functions and
 * procedures of sqlserver-compat.sql (schema sys) on its search path, and passes string parameters
 * untyped so that they convert as in T-SQL.
 */
package belvidor.realtime.sdk.jdbc;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

import belvidor.realtime.sdk.jdbc.JdbcManager.DatabasePlatform;

public class DataSourceFactory
{
	public static DataSource getPreferredDB2DataSource(String description, String server, int port, String database,
		String schema, String username, String password)
	{
		return new StandInDataSource(DatabasePlatform.DB2LUW, driver(server, port, database, schema, username, password),
			description, server, port, database, schema, username, password);
	}

	public static DataSource getPreferredSQLServerDataSource(String description, String server, int port, String database,
		String username, String password)
	{
		PGSimpleDataSource driver = driver(server, port, database, "public,sys", username, password);

		driver.setStringType("unspecified");
		return new StandInDataSource(DatabasePlatform.SQL_SERVER, driver, description, server, port, database, null,
			username, password);
	}

	/**
	 * The PostgreSQL data source, with the schemas as its search path.
	 */
	private static PGSimpleDataSource driver(String server, int port, String database, String schemas, String username,
		String password)
	{
		PGSimpleDataSource driver = new PGSimpleDataSource();

		driver.setServerNames(new String[] { server });
		driver.setPortNumbers(new int[] { port });
		driver.setDatabaseName(database);
		driver.setUser(username);
		driver.setPassword(password);
		driver.setCurrentSchema(schemas);
		driver.setEscapeSyntaxCallMode("callIfNoReturn");
		driver.setConnectTimeout(10);

		return driver;
	}
}
