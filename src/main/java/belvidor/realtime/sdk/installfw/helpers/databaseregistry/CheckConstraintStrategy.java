/*
 * Supplies handlers for check constraints. Create works on any platform, while drop and rename
 * first read the datasource's platform and throw XUnsupportedOperation for anything but SQL
 * Server. No handler is built, and so no SQL runs, when the check fails.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Check constraint operations. Drop and rename are SQL Server only.
 */
public class CheckConstraintStrategy
	extends AConstraintStrategy
{
	public CheckConstraintStrategy(String datasource)
	{
		super(datasource);
	}

	public CheckConstraintCreateHandler getObjectCreateHandler()
	{
		return new CheckConstraintCreateHandler(datasource);
	}

	public CheckConstraintDropHandler getObjectDropHandler() throws SQLException
	{
		// The platform is read again on each call rather than cached, so each drop request repeats
		// the check.
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The dropping of check constraints is not supported for the " + platform.toString() + " database platform.");

		return new CheckConstraintDropHandler(datasource);
	}

	public CheckConstraintRenameHandler getObjectRenameHandler() throws SQLException
	{
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of check constraints is not supported for the " + platform.toString() + " database platform.");

		return new CheckConstraintRenameHandler(datasource);
	}
}
