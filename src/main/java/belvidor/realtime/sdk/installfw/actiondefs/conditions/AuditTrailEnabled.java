/*
 * Checks whether a database reports its audit trail monitoring as on, by calling a stored function
 * through JDBC. A datasource child element is required. init swaps a reference placeholder for the
 * project's referenced DataSource, so evaluate must run after init.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.ElementNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;

public class AuditTrailEnabled extends AComponent implements ICondition
{
	/**
	 * Starts as the element added in the build file; after init it may be replaced by the
	 * referenced object.
	 */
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
	 * Check whether the audit trail is enabled for the data source
	 * 
	 * @return true if the audit trail is enabled
	 * @throws InstallException
	 */
	public boolean evaluate() throws InstallException
	{
		CallableStatement stmt               = null;
		Connection        cn                 = null;

		boolean           audit_trail_enabled = false;

		try
		{
			try 
			{
				cn = datasource_object.getConnection();
				// JDBC escape syntax: parameter 1 receives the function's return value as an
				// integer, and parameter 2, the single argument, is passed as SQL NULL.
				stmt = cn.prepareCall("{?= call at_is_monitoring_enabled(?)}");
				stmt.registerOutParameter(1, Types.INTEGER);
				stmt.setNull(2, Types.VARCHAR);          
				stmt.execute();
				
				// Only a return value of exactly 1 counts as enabled; 0 or any other number gives
				// false.
				audit_trail_enabled = stmt.getInt(1) == 1;
				cn.commit();
			}
			finally
			{
				// The connection is closed even when the call throws. Any SQLException from
				// opening, calling or closing is wrapped into an InstallException below.
				if (cn != null) cn.close();
			}

			return audit_trail_enabled;
		} 
		catch (SQLException e)
		{
			throw new InstallException(this, "Error occurred while determining whether the audit trail is active or not.", Project.Severity.ERROR, e);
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
			// The cast requires the reference to name a DataSource. A missing reference yields
			// null and the error below.
			datasource_object = (DataSource) getProject().getReference(ref_id);

			if (datasource_object == null)
			{
				throw new InstallException(this, "The referenced \"datasource\" does not exist.", Project.Severity.ERROR);
			}
		}
	}
}
