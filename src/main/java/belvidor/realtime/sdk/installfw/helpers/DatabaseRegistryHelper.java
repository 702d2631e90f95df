package belvidor.realtime.sdk.installfw.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.InstallHandler;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.RollbackHandler;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.UninstallHandler;
import belvidor.realtime.sdk.jdbc.DatabaseMetaDataAdapter;
import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * The database registry of one datasource: tables in the target database that hold, per revision
 * (application, instance and version), the SQL that undoes (rollback) or removes (uninstall) each
 * change made to the database. Each SQL call uses a connection of its own and commits.
 */
public class DatabaseRegistryHelper
{
	private static final Map<String, DatabaseRegistryHelper> helpers = new HashMap<String, DatabaseRegistryHelper>();

	/** SQL is stored in fragments of at most this many characters. */
	private static final int FRAGMENT_SIZE = 2000;

	private final String datasource;
	private Project project = null;
	private boolean tables_checked = false;
	private int last_step_num = 0;

	private InstallHandler install_handler = null;
	private RollbackHandler rollback_handler = null;

	protected DatabaseRegistryHelper(String datasource)
	{
		this.datasource = datasource;
	}

	/**
	 * Get the helper of a datasource; there is one per datasource name.
	 *
	 * @param datasource the name of a bound datasource.
	 */
	public static synchronized DatabaseRegistryHelper getInstance(String datasource)
	{
		DatabaseRegistryHelper helper = helpers.get(datasource);

		if (helper == null)
		{
			helper = new DatabaseRegistryHelper(datasource);
			helpers.put(datasource, helper);
		}

		return helper;
	}

	/**
	 * Set the project the helper logs to.
	 */
	public void setProject(Project project)
	{
		this.project = project;
	}

	/**
	 * Log a message to the project, if one is set.
	 */
	public void log(String message, int priority)
	{
		if (project != null)
		{
			project.log(message, priority);
		}
	}

	/**
	 * A new install handler for the revision, which becomes the current one.
	 */
	public InstallHandler getInstallHandler(String application_name, String instance_name, String version)
	{
		install_handler = new InstallHandler(this, datasource, application_name, instance_name, version);
		return install_handler;
	}

	/**
	 * The current install handler; one without a revision when no install was begun.
	 */
	public InstallHandler getInstallHandler()
	{
		if (install_handler == null)
		{
			install_handler = new InstallHandler(this, datasource, null, null, null);
		}

		return install_handler;
	}

	/**
	 * A new rollback handler for the revision, which becomes the current one.
	 */
	public RollbackHandler getRollbackHandler(String application_name, String instance_name, String version)
	{
		rollback_handler = new RollbackHandler(this, application_name, instance_name, version);
		return rollback_handler;
	}

	/**
	 * The current rollback handler; one without a revision when no rollback was begun.
	 */
	public RollbackHandler getRollbackHandler()
	{
		if (rollback_handler == null)
		{
			rollback_handler = new RollbackHandler(this, null, null, null);
		}

		return rollback_handler;
	}

	/**
	 * A handler that uninstalls the installed revisions of an application instance.
	 */
	public UninstallHandler getUninstallHandler(String application_name, String instance_name)
	{
		return new UninstallHandler(this, application_name, instance_name);
	}

	/**
	 * Whether an install revision is open on this helper.
	 */
	public boolean hasActiveRevisions()
	{
		return install_handler != null && install_handler.getRevisionId() != null;
	}

	/**
	 * A step number not used before.
	 */
	public synchronized int getNextStepNumber() throws SQLException
	{
		int step_num = Math.max(queryInt("SELECT MAX(step_num) FROM DBReg_SQL_Statements"),
			Math.max(queryInt("SELECT MAX(rollback_step) FROM DBReg_Object_Defns"),
				queryInt("SELECT MAX(uninstall_step) FROM DBReg_Object_Defns")));

		last_step_num = Math.max(step_num, last_step_num) + 1;
		return last_step_num;
	}

	/**
	 * Add a statement to a step.
	 *
	 * @return the number of the statement in the step.
	 */
	public int addSQLStatement(int step_num) throws SQLException
	{
		int stmt_num = queryInt("SELECT MAX(stmt_num) FROM DBReg_SQL_Statements WHERE step_num = ?", step_num) + 1;

		update("INSERT INTO DBReg_SQL_Statements (step_num, stmt_num) VALUES (?, ?)", step_num, stmt_num);
		return stmt_num;
	}

	/**
	 * Add SQL to a statement of a step; it is stored in fragments.
	 */
	public void addSQLFragment(int step_num, int stmt_num, String sql) throws SQLException
	{
		int fragment_num = queryInt("SELECT MAX(fragment_num) FROM DBReg_SQL_Fragments WHERE step_num = ? AND stmt_num = ?",
			step_num, stmt_num);

		for (int i = 0; i < sql.length(); i += FRAGMENT_SIZE)
		{
			update("INSERT INTO DBReg_SQL_Fragments (step_num, stmt_num, fragment_num, fragment) VALUES (?, ?, ?, ?)",
				step_num, stmt_num, ++fragment_num, sql.substring(i, Math.min(sql.length(), i + FRAGMENT_SIZE)));
		}
	}

	/**
	 * Record an object of the open install revision (none when no install is open). Views,
	 * procedures, functions and triggers are dependant objects, the rest independant.
	 *
	 * @param rollback_step the step that undoes the change, -1 for none.
	 * @param uninstall_step the step that removes the object, -1 for none.
	 */
	public void addObject(String object_type, String description, int rollback_step, int uninstall_step) throws SQLException
	{
		String type = object_type.toUpperCase();
		String install_mode = (type.equals("VIEW") || type.equals("PROCEDURE") || type.equals("FUNCTION") || type.equals("TRIGGER"))
			? "dependant" : "independant";
		Integer revision_id = install_handler == null ? null : install_handler.getRevisionId();

		update("INSERT INTO DBReg_Object_Defns (object_id, revision_id, object_type, description, install_mode, rollback_step,"
			+ " uninstall_step, state) VALUES (?, ?, ?, ?, ?, ?, ?, 'INSTALLED')",
			queryInt("SELECT MAX(object_id) FROM DBReg_Object_Defns") + 1, revision_id, object_type, description, install_mode,
			rollback_step < 0 ? null : Integer.valueOf(rollback_step), uninstall_step < 0 ? null : Integer.valueOf(uninstall_step));
	}

	/**
	 * Execute one statement and commit.
	 */
	public void executeSQL(String sql) throws SQLException
	{
		log("Executing SQL statement: \"" + sql + "\"", Project.Severity.VERBOSE);

		Connection cn = JdbcManager.getConnection(datasource);
		Statement stmt = null;

		try
		{
			stmt = cn.createStatement();
			stmt.execute(sql);
			JdbcManager.commit(cn, stmt);
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt);
		}
	}

	/**
	 * Execute the lines, joined with new lines, as one statement and commit.
	 */
	public void executeSQLLines(String[] lines) throws SQLException
	{
		executeSQL(String.join("\n", lines));
	}

	/**
	 * A connection to the datasource; the registry tables are created first when absent.
	 */
	public Connection getConnection() throws SQLException
	{
		Connection cn = JdbcManager.getConnection(datasource);

		try
		{
			if (!tables_checked && !new DatabaseMetaDataAdapter(cn.getMetaData()).doesTableExist("DBReg_Object_Defns"))
			{
				log("Creating the database registry tables.", Project.Severity.INFO);

				try (Statement stmt = cn.createStatement())
				{
					for (String sql : readDefinitions().split(";"))
					{
						if (sql.trim().length() > 0)
						{
							stmt.execute(sql.trim());
						}
					}
				}

				cn.commit();
			}
		}
		catch (SQLException e)
		{
			JdbcManager.cleanup(cn);
			throw e;
		}

		tables_checked = true;
		return cn;
	}

	/**
	 * The first column of the first row as an int, 0 for none or NULL.
	 */
	public int queryInt(String sql, Object... values) throws SQLException
	{
		Connection cn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = prepare(cn, sql, values);
			rs = stmt.executeQuery();

			int value = rs.next() ? rs.getInt(1) : 0;

			JdbcManager.commit(cn, stmt, rs);
			return value;
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt, rs);
		}
	}

	/**
	 * Execute an update with the values as parameters and commit.
	 */
	public void update(String sql, Object... values) throws SQLException
	{
		Connection cn = getConnection();
		PreparedStatement stmt = null;

		try
		{
			stmt = prepare(cn, sql, values);
			stmt.executeUpdate();
			JdbcManager.commit(cn, stmt);
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt);
		}
	}

	/**
	 * Prepare a statement with the values as its parameters; null values are integers.
	 */
	public static PreparedStatement prepare(Connection cn, String sql, Object... values) throws SQLException
	{
		PreparedStatement stmt = cn.prepareStatement(sql);

		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == null)
			{
				stmt.setNull(i + 1, Types.INTEGER);
			}
			else if (values[i] instanceof Integer)
			{
				stmt.setInt(i + 1, ((Integer)values[i]).intValue());
			}
			else
			{
				stmt.setString(i + 1, values[i].toString());
			}
		}

		return stmt;
	}

	private static String readDefinitions() throws SQLException
	{
		try (InputStream in = DatabaseRegistryHelper.class.getResourceAsStream("dbregistry.sql"))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		catch (IOException | NullPointerException e)
		{
			throw new SQLException("The database registry definitions cannot be read.", e);
		}
	}
}
