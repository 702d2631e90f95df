/*
 * Decides whether the configuration migrator publisher is active on a data source by looking for
 * its triggers in the database catalog. init requires a datasource element and resolves references
 * to the project's DataSource. evaluate picks a catalog query by database type and passes it to
 * the metadata helper's exists check.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.ElementNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ADatabaseMetaDataHelper;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;

public class ConfigMigratorPublisherEnabled extends AComponent implements ICondition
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
	 * Check if Config Migrator Publisher is active for the data source
	 * 
	 * @return true if the publisher triggers exist, false otherwise.
	 * @throws InstallException
	 */

	public boolean evaluate() throws InstallException
	{
		// The helper is obtained for the resolved data source before the type is known, so it is
		// created even for types that skip the query.
		ADatabaseMetaDataHelper meta_data_helper = ADatabaseMetaDataHelper.getInstance(this.datasource_object);
		String                  stmt             = null;

		if (datasource_object.getType().equalsIgnoreCase(DataSource.DataSourceType.SQLSERVER))
		{
			// SQL Server lists triggers in sysobjects with type 'TR'; trigger names are matched
			// against the pattern cm_%.
			stmt = "SELECT 1 FROM sysobjects WHERE name LIKE 'cm_%' AND type = 'TR'";
		}
		else if (datasource_object.getType().equalsIgnoreCase(DataSource.DataSourceType.DB2LUW))
		{
			// On DB2 LUW, only triggers in the session's current schema count, and only those
			// whose names match CM_INS%, CM_DEL% or CM_UPD%.
			stmt = "SELECT 1 FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = CURRENT_SCHEMA AND (TRIGNAME LIKE 'CM_INS%' OR TRIGNAME LIKE 'CM_DEL%' OR TRIGNAME LIKE 'CM_UPD%')";
		}

		try
		{
			// Any other data source type leaves no query, and the condition is false without
			// touching the database.
			if (stmt == null) return false;

			return meta_data_helper.exists(stmt);
		} 
		catch (SQLException e)
		{
			throw new InstallException(this, "Error occurred while determining whether or not the Belvidor Configuration Migrator Publisher is active for the \""+ datasource_object.getName() + "\" data source.", Project.Severity.ERROR, e);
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
			String ref_id = datasource_object.getRefId().getReferenceId();
			datasource_object = (DataSource) getProject().getReference(ref_id);

			if (datasource_object == null)
			{
				throw new InstallException(this, "The referenced \"datasource\" does not exist.", Project.Severity.ERROR);
			}
		}
	}
}
