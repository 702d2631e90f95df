/*
 * Upgrades an existing persistent timed hashtable on SQL Server by calling a stored procedure,
 * then records a matching rollback command in the database registry. init requires the table name
 * and execute expands it through project properties. Any other platform is refused. When the
 * backing table is absent, nothing is upgraded or registered.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ADatabaseMetaDataHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.jdbc.JdbcManager;

public class UpgradePersistentTimedHashtable
	extends AComponent
	implements IRegistryAction
{
	private String table_name = null;

	public UpgradePersistentTimedHashtable()
	{
		super();
	}

	public void init()
	{
		if (table_name == null)
		{
			throw new AttributeNotSetException(this, "name");
		}
	}

	public void setName(String table_name)
	{
		this.table_name = table_name;
	}

	public String getName()
	{
		return replaceProperties(table_name);
	}

	public void execute(IProgressMonitor monitor, String datasource)
	{
		String table_name = getName();
		ADatabaseMetaDataHelper metadata_helper =
			ADatabaseMetaDataHelper.getInstance(datasource);
		DatabaseRegistryHelper dbr_helper =
			DatabaseRegistryHelper.getInstance(datasource);

		Connection cn = null;
		CallableStatement stmt = null;
		try
		{
			JdbcManager.DatabasePlatform platform =
				JdbcManager.getDatabasePlatform(datasource);

			if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			{
				throw new InstallException("The upgrading of persistent " +
					"timed hashtables is not supported for the " +
					platform.toString() +
					" database platform.", Project.Severity.ERROR);
			}

			// The hashtable is taken to exist when a table named "backing_table_" plus the name
			// exists, so the name "orders" checks "backing_table_orders".
			if (
				metadata_helper.doesTableExist("backing_table_" +
				table_name))
			{
				try // The persistent timed hashtable exists, so upgrade
					// it
				{
					// The procedure call is committed and its connection cleaned up before any
					// registry work starts.
					cn = JdbcManager.getConnection(datasource);
					stmt = cn.prepareCall("{call mu_upgrade_pth(?)}");
					stmt.setString(1, table_name);
					stmt.execute();
					JdbcManager.commit(cn, stmt);
				}
				finally
				{
					JdbcManager.cleanup(cn, stmt);
				}

				// register the rollback command in case we need to
				// rollback the install
				int rollback_step_num = -1;
				int rollback_stmt_num = -1;

				// The rollback is stored as a new step holding one statement. That statement has a
				// single fragment that calls mu_rollback_pth with the name in single quotes, so
				// "orders" gives EXEC mu_rollback_pth 'orders'. The object description then ties
				// that step to a registry entry.
				rollback_step_num =
					dbr_helper.getNextStepNumber();
				rollback_stmt_num =
					dbr_helper.addSQLStatement(
						rollback_step_num);
				dbr_helper.addSQLFragment(
					rollback_step_num, rollback_stmt_num,
					"EXEC mu_rollback_pth '" + table_name +
					"'");
				String dbr_obj_desc = "UPGRADE PersistentTimedHashtable: "
					+ table_name;
				dbr_helper.addObject("TABLE", dbr_obj_desc,
					rollback_step_num, -1);
			}
		}
		catch(SQLException e)
		{
			// The platform refusal is an InstallException, not an SQLException, so it passes
			// through unwrapped. Only database errors get this table-specific message.
			final String msg = "An exception occured while upgrading "
				+ "the persistent timed hashtable \"" + table_name +
				"\"";
			throw new InstallException(this, msg, Project.Severity.ERROR, e);
		}
	}
}
