/*
 * Stand-in for the product's data source factory. DB2 LUW data sources are served by PostgreSQL
 * (the schema becomes the current schema, and the DB2 catalog views come from db2-compat.sql);
 * SQL Server data sources have no driver in this build and refuse to connect.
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
		PGSimpleDataSource driver = new PGSimpleDataSource();

		driver.setServerNames(new String[] { server });
		driver.setPortNumbers(new int[] { port });
		driver.setDatabaseName(database);
		driver.setUser(username);
		driver.setPassword(password);
		driver.setCurrentSchema(schema);
		driver.setEscapeSyntaxCallMode("callIfNoReturn");
		driver.setConnectTimeout(10);

		return new StandInDataSource(DatabasePlatform.DB2LUW, driver, description, server, port, database, schema,
			username, password);
	}

	public static DataSource getPreferredSQLServerDataSource(String description, String server, int port, String database,
		String username, String password)
	{
		return new StandInDataSource(DatabasePlatform.SQL_SERVER, null, description, server, port, database, null,
			username, password);
	}
}
