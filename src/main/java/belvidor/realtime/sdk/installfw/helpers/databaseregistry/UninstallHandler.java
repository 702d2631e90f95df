/*
 * Undoes an application instance's installed database objects through the base class's replay,
 * then marks the revisions that held them as uninstalled. Both statements pick revisions by
 * application name, instance name and the INSTALLED state.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Uninstalls an application instance: replays the uninstall steps of the objects of its installed
 * revisions, highest step first.
 */
public class UninstallHandler
	extends ARevisionHandler
{
	public UninstallHandler(DatabaseRegistryHelper dbr_helper, String application_name, String instance_name)
	{
		super(dbr_helper, application_name, instance_name, null);
	}

	public void uninstall(IProgressMonitor monitor) throws SQLException
	{
		// Shared subquery whose two placeholders are bound from application_name and instance_name
		// in each statement below.
		String revisions = "SELECT revision_id FROM DBReg_Revisions WHERE application_name = ? AND instance_name = ? AND state = 'INSTALLED'";

		// Descending order runs the highest uninstall step first; among objects with the same
		// step, the higher object_id goes first.
		replay(monitor, "Uninstalling database registry objects", null, "UNINSTALLED",
			"SELECT object_id, description, uninstall_step FROM DBReg_Object_Defns WHERE state = 'INSTALLED' AND revision_id IN ("
				+ revisions + ") ORDER BY uninstall_step DESC, object_id DESC", application_name, instance_name);
		// Must follow the replay: the object query reaches objects only through revisions still
		// marked INSTALLED, so marking the revisions first would leave nothing to replay.
		dbr_helper.update("UPDATE DBReg_Revisions SET state = 'UNINSTALLED' WHERE revision_id IN (" + revisions + ")",
			application_name, instance_name);
	}
}
