package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Base of the database registry handlers: a revision of an application instance and the replay
 * of the SQL steps recorded for its objects.
 */
public abstract class ARevisionHandler
{
	protected final DatabaseRegistryHelper dbr_helper;
	protected final String application_name, instance_name, version;
	/** The revision worked on, null when there is none. */
	protected Integer revision_id = null;

	protected ARevisionHandler(DatabaseRegistryHelper dbr_helper, String application_name, String instance_name, String version)
	{
		this.dbr_helper = dbr_helper;
		this.application_name = application_name;
		this.instance_name = instance_name;
		this.version = version;
	}

	public String getApplicationName()
	{
		return application_name;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * The revision worked on, null when there is none.
	 */
	public Integer getRevisionId()
	{
		return revision_id;
	}

	/**
	 * Set the state of the revision worked on.
	 */
	protected void setRevisionState(String state) throws SQLException
	{
		dbr_helper.update("UPDATE DBReg_Revisions SET state = ? WHERE revision_id = ?", state, revision_id);
	}

	/**
	 * Replays, for each object the query selects (object_id, description, step; in that order),
	 * the statements of its step and sets the object's new state, committing object by object.
	 *
	 * @param filter the objects to take, null for all.
	 */
	protected void replay(IProgressMonitor monitor, String task, ObjectFilter filter, String new_state, String sql,
		Object... values) throws SQLException
	{
		List<Object[]> objects = new ArrayList<Object[]>();
		Connection cn = dbr_helper.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = DatabaseRegistryHelper.prepare(cn, sql, values);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				int step_num = rs.getInt(3);

				if (filter == null || filter.accept(rs.getString(2)))
				{
					objects.add(new Object[] { rs.getInt(1), rs.getString(2), rs.wasNull() ? null : step_num });
				}
			}

			JdbcManager.commit(cn, stmt, rs);
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt, rs);
		}

		monitor.startTask(task, objects.size());

		for (Object[] object : objects)
		{
			cn = dbr_helper.getConnection();

			try
			{
				if (object[2] != null)
				{
					dbr_helper.log(task + ": " + object[1], Project.Severity.INFO);

					for (String statement : getStatements(cn, ((Integer)object[2]).intValue()))
					{
						dbr_helper.log("Executing SQL statement: \"" + statement + "\"", Project.Severity.VERBOSE);

						try (Statement execute = cn.createStatement())
						{
							execute.execute(statement);
						}
					}
				}

				try (PreparedStatement update = DatabaseRegistryHelper.prepare(cn,
					"UPDATE DBReg_Object_Defns SET state = ? WHERE object_id = ?", new_state, object[0]))
				{
					update.executeUpdate();
				}

				JdbcManager.commit(cn);
			}
			finally
			{
				JdbcManager.cleanup(cn);
			}

			monitor.worked(1);
		}

		monitor.done();
	}

	/**
	 * The statements of a step in order, each joined from its fragments.
	 */
	private static List<String> getStatements(Connection cn, int step_num) throws SQLException
	{
		List<String> statements = new ArrayList<String>();
		StringBuilder statement = null;
		int stmt_num = 0;

		try (PreparedStatement stmt = DatabaseRegistryHelper.prepare(cn, "SELECT stmt_num, fragment FROM DBReg_SQL_Fragments"
			+ " WHERE step_num = ? ORDER BY stmt_num, fragment_num", step_num); ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				if (statement == null || rs.getInt(1) != stmt_num)
				{
					statement = new StringBuilder();
					statements.add(null);
					stmt_num = rs.getInt(1);
				}

				statement.append(rs.getString(2));
				statements.set(statements.size() - 1, statement.toString());
			}
		}

		return statements;
	}

	/**
	 * Chooses the objects to replay by description.
	 */
	protected interface ObjectFilter
	{
		boolean accept(String description);
	}
}
