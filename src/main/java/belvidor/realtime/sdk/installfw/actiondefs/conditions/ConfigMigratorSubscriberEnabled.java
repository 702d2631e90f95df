package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.ElementNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ADatabaseMetaDataHelper;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;

/**
 * This class determines if the Config Migrator Subscriber scheduled job is enabled.
 */
public class ConfigMigratorSubscriberEnabled extends AComponent implements ICondition
{
	private DataSource datasource_object = null;

	// ===============================================================================================
	// Setters
	// ===============================================================================================

	public void addDataSource(DataSource datasource_object)
	{
		this.datasource_object = datasource_object;
	}

	// ===============================================================================================
	// ICondition interface methods
	// ===============================================================================================

	/**
	 * Check if Config Migrator Subscriber is active for the data source
	 * 
	 * @return true if the subscriber scheduled job is enabled, false otherwise.
	 * @throws InstallException
	 */

	public boolean evaluate() throws InstallException
	{
		ADatabaseMetaDataHelper meta_data_helper = ADatabaseMetaDataHelper.getInstance(this.datasource_object);
		String					stmt             = null;
		
		// Requires the exact job name and enabled = 1. A disabled or differently named job gives
		// false.
		stmt = "SELECT 1 FROM scheduled_jobs WHERE job_name = '/belvidor/realtime/configmigrator/subscriber' AND enabled = 1";

		// The table check runs first, so a database without scheduled_jobs gives false instead of
		// an SQL error. Other SQL errors are rethrown rather than read as disabled.
		try
		{
			// Short Circuit here if the table doesnt exist
			if (!meta_data_helper.doesTableExist("scheduled_jobs")) 
				return false;

			return meta_data_helper.exists(stmt);
		} 
		catch (SQLException e)
		{
			throw new InstallException(this, "Error occurred while determining whether or not the Belvidor Configuration Migrator Subscriber scheduled job is enabled for the \""+ datasource_object.getName() + "\" data source.", Project.Severity.ERROR, e);
		}
	}

	// ===============================================================================================
	// IDirective interface methods
	// ===============================================================================================

	public void init() throws InstallException	
	{
		//
		// Make sure that we have a datasource.
		//

		if (datasource_object == null) throw new ElementNotSetException(this, "datasource");
		
		//
		// If the data source is a reference, then make sure that it exists and get it.
		//
		
		if (datasource_object.isReference())
		{
			// Same reference resolution as the other datasource conditions, and it must run before
			// evaluate.
			String ref_id = datasource_object.getRefId().getReferenceId();
			datasource_object = (DataSource) getProject().getReference(ref_id);

			if (datasource_object == null)
			{
				throw new InstallException(this, "The referenced \"datasource\" does not exist.", Project.Severity.ERROR);
			}
		}
	}
}
