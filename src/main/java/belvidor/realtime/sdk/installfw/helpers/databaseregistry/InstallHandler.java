/*
 * Manages the install revision in DBReg_Revisions. beginInstall must run first so changes have a
 * revision id to be recorded under, and endInstall marks it INSTALLED and clears that id. Between
 * those calls, the strategy getters hand out objects bound to the same datasource, and those
 * objects make the schema changes.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;

/**
 * Opens and closes the install revision that the changes made to the database are recorded in,
 * and gives the strategies that make the changes.
 */
public class InstallHandler
	extends ARevisionHandler
{
	/**
	 * Every strategy this handler returns is built on this datasource name.
	 */
	protected final String datasource;

	public InstallHandler(DatabaseRegistryHelper dbr_helper, String datasource, String application_name, String instance_name,
		String version)
	{
		super(dbr_helper, application_name, instance_name, version);
		this.datasource = datasource;
	}

	/**
	 * Open the revision: an unfinished install of the same application instance and version is
	 * taken up again, else a new revision is added.
	 */
	public void beginInstall() throws SQLException
	{
		// A result of 0 is treated as no unfinished install, so an interrupted run with the same
		// application, instance and version carries on in its old revision.
		int id = dbr_helper.queryInt("SELECT MAX(revision_id) FROM DBReg_Revisions WHERE application_name = ? AND instance_name = ?"
			+ " AND version = ? AND state = 'INSTALLING'", application_name, instance_name, version);

		if (id == 0)
		{
			// The new id is one past the highest in the table, for example 8 when revisions 1 to 7
			// exist, so a result of 0 for an empty table gives id 1.
			id = dbr_helper.queryInt("SELECT MAX(revision_id) FROM DBReg_Revisions") + 1;
			dbr_helper.update("INSERT INTO DBReg_Revisions (revision_id, application_name, instance_name, version, state)"
				+ " VALUES (?, ?, ?, ?, 'INSTALLING')", id, application_name, instance_name, version);
		}

		// The revision id must be set before any change is recorded, and it stays set until
		// endInstall.
		revision_id = Integer.valueOf(id);
		dbr_helper.log("Database registry revision " + id + " open for \"" + application_name + "\" version \"" + version + "\".", Project.Severity.INFO);
	}

	/**
	 * Close the revision as installed.
	 */
	public void endInstall() throws SQLException
	{
		// Without an open revision, this does nothing, so calling endInstall twice or without
		// beginInstall is harmless.
		if (revision_id != null)
		{
			setRevisionState("INSTALLED");
			// Clearing the id keeps a later endInstall from changing the state again.
			revision_id = null;
		}
	}

	public TableStrategy getTableStrategy()
	{
		// Each getter returns a new strategy; none of them is cached or shared between calls.
		return new TableStrategy(datasource);
	}

	public ProcedureStrategy getProcedureStrategy()
	{
		return new ProcedureStrategy(datasource);
	}

	public FunctionStrategy getFunctionStrategy()
	{
		return new FunctionStrategy(datasource);
	}

	public TriggerStrategy getTriggerStrategy()
	{
		return new TriggerStrategy(datasource);
	}

	public ViewStrategy getViewStrategy()
	{
		return new ViewStrategy(datasource);
	}

	public DataStrategy getDataStrategy()
	{
		return new DataStrategy(datasource);
	}

	public ColumnStrategy getColumnStrategy()
	{
		return new ColumnStrategy(datasource);
	}

	public UniqueConstraintStrategy getUniqueConstraintStrategy()
	{
		return new UniqueConstraintStrategy(datasource);
	}

	public CheckConstraintStrategy getCheckConstraintStrategy()
	{
		return new CheckConstraintStrategy(datasource);
	}

	public PrimaryKeyStrategy getPrimaryKeyStrategy()
	{
		return new PrimaryKeyStrategy(datasource);
	}

	public ForeignKeyStrategy getForeignKeyStrategy()
	{
		return new ForeignKeyStrategy(datasource);
	}

	public IndexStrategy getIndexStrategy()
	{
		return new IndexStrategy(datasource);
	}

	public PrivilegeStrategy getPrivilegeStrategy()
	{
		return new PrivilegeStrategy(datasource);
	}
}
