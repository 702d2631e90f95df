package belvidor.realtime.sdk.installfw;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test support: one throwaway PostgreSQL cluster per JVM (stubs/postgres.sh on a free port,
 * stopped at exit), the stand-in of the DB2 LUW and SQL Server databases. Each DB2 test works in a
 * schema of its own, each SQL Server test in a database of its own.
 */
public class PostgreSQL
{
	private static String dir = null;
	private static int port = 0;

	/**
	 * The port of the cluster; the first call starts it.
	 */
	public static synchronized int port() throws Exception
	{
		if (dir == null)
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}

			ProcessBuilder builder = new ProcessBuilder(script(), "start").redirectErrorStream(true);
			builder.environment().put("PGPORT", String.valueOf(port));
			Process process = builder.start();
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();

			if (process.waitFor() != 0)
			{
				throw new IllegalStateException("stubs/postgres.sh start failed: " + out);
			}

			String[] lines = out.split("\n");
			dir = lines[lines.length - 1].split(" ")[0];
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try
				{
					new ProcessBuilder(script(), "stop", dir).start().waitFor();
				}
				catch (Exception e)
				{
					// the JVM ends anyway
				}
			}));
		}

		return port;
	}

	public static String url() throws Exception
	{
		return "jdbc:postgresql://127.0.0.1:" + port() + "/installfw";
	}

	public static Connection connect() throws Exception
	{
		return DriverManager.getConnection(url(), "installfw", "installfw");
	}

	/**
	 * Creates the schema afresh and returns its name.
	 */
	public static String schema(String name) throws Exception
	{
		try (Connection cn = connect(); Statement stmt = cn.createStatement())
		{
			stmt.execute("DROP SCHEMA IF EXISTS " + name + " CASCADE");
			stmt.execute("CREATE SCHEMA " + name);
		}

		return name;
	}

	/**
	 * A db2luw datasource element on the cluster, working in the schema.
	 */
	public static String datasource(String name, String schema) throws Exception
	{
		return "<datasource name=\"" + name + "\" type=\"db2luw\" server=\"127.0.0.1\" port=\"" + port()
			+ "\" database=\"installfw\" schema=\"" + schema + "\" username=\"installfw\" password=\"installfw\"/>";
	}

	/**
	 * Creates the database afresh and returns its name; a SQL Server data source works in its
	 * schema public.
	 */
	public static String database(String name) throws Exception
	{
		try (Connection cn = connect(); Statement stmt = cn.createStatement())
		{
			stmt.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			stmt.execute("CREATE DATABASE " + name);
		}

		return name;
	}

	/**
	 * A sqlserver datasource element on the cluster, working in the database.
	 */
	public static String sqlServerDatasource(String name, String database) throws Exception
	{
		return "<datasource name=\"" + name + "\" type=\"sqlserver\" server=\"127.0.0.1\" port=\"" + port() + "\" database=\""
			+ database + "\" username=\"installfw\" password=\"installfw\"/>";
	}

	/**
	 * The first column of the first row of a query, null without rows.
	 */
	public static String query(String schema, String sql) throws Exception
	{
		try (Connection cn = connect(); Statement stmt = cn.createStatement())
		{
			cn.setSchema(schema);
			var rs = stmt.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String script()
	{
		return new File("stubs/postgres.sh").getAbsolutePath();
	}
}
