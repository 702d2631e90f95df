package belvidor.realtime.sdk.installfw.helpers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;
import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Database shortcuts shared by the SQL actions and the database screens.
 */
public class DatabaseHelper
{
	private static DatabaseHelper database_helper = null;

	private final Project project;

	protected DatabaseHelper(Project project)
	{
		this.project = project;
	}

	/**
	 * The first call creates the single shared helper with the given project.
	 */
	public static synchronized DatabaseHelper getInstance(Project project)
	{
		if (database_helper == null)
		{
			database_helper = new DatabaseHelper(project);
		}

		return database_helper;
	}

	/**
	 * Gives a script name without an extension in its last path segment the extension of the
	 * data source's platform: "db2sql" for DB2 LUW, "tsql" for SQL Server.
	 *
	 * @param datasource the name of a bound data source.
	 * @param filename the script's file or resource name, may be null.
	 * @return the name with an extension, or null for null.
	 */
	public String resolveScriptExtension(String datasource, String filename)
	{
		if (filename == null)
		{
			return null;
		}

		String segment = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);

		if (segment.indexOf('.') >= 0)
		{
			return filename;
		}

		try
		{
			if (JdbcManager.getDatabasePlatform(datasource).equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			{
				return filename + ".tsql";
			}

			return filename + ".db2sql";
		}
		catch (SQLException e)
		{
			throw new InstallException("The platform of the datasource \"" + datasource + "\" cannot be determined.", Project.Severity.ERROR, e);
		}
	}

	/**
	 * Get the directory that holds the server's databases: the parent of the directory of the
	 * master database's primary file. SQL Server only.
	 *
	 * @param datasource the data source of the server.
	 * @return the path of the directory.
	 */
	public String getDatabasePath(DataSource datasource) throws SQLException
	{
		if (!DataSource.DataSourceType.SQLSERVER.equals(datasource.getType()))
		{
			throw new SQLException("The database path is only known for SQL Server datasources, not for \"" + datasource.getType() + "\".");
		}

		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			cn = datasource.getServerConnection();
			stmt = cn.prepareStatement("SELECT filename FROM master..sysfiles WHERE fileid = 1");
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				throw new SQLException("The primary file of the master database cannot be found.");
			}

			String filename = rs.getString(1).trim();

			JdbcManager.commit(cn, stmt, rs);
			return new File(filename).getParentFile().getParent();
		}
		catch (InstallException e)
		{
			// a failed connection is reported as what it is
			if (e.getCause() instanceof SQLException)
			{
				throw (SQLException)e.getCause();
			}

			throw e;
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt, rs);
		}
	}

	protected Project getProject()
	{
		return project;
	}
}
