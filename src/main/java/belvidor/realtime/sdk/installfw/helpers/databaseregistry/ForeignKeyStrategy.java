/*
 * Supplies the three foreign key handler factories for AConstraintStrategy. The create handler is
 * returned on every platform. The drop and rename handlers are built only when getDatabasePlatform
 * reports SQL Server; on any other platform an XUnsupportedOperation naming that platform is
 * thrown instead.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * Foreign key operations. Drop and rename are SQL Server only.
 */
public class ForeignKeyStrategy
	extends AConstraintStrategy
{
	public ForeignKeyStrategy(String datasource)
	{
		super(datasource);
	}

	public ForeignKeyCreateHandler getObjectCreateHandler()
	{
		return new ForeignKeyCreateHandler(datasource);
	}

	public ForeignKeyDropHandler getObjectDropHandler() throws SQLException
	{
		// The check comes before construction, so no drop handler is ever built on another
		// platform.
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The dropping of foreign keys is not supported for the " + platform.toString() + " database platform.");

		return new ForeignKeyDropHandler(datasource);
	}

	public ForeignKeyRenameHandler getObjectRenameHandler() throws SQLException
	{
		// This check is the same as the drop check, applied here to renaming.
		JdbcManager.DatabasePlatform platform = getDatabasePlatform();
		if (!platform.equals(JdbcManager.DatabasePlatform.SQL_SERVER))
			throw new XUnsupportedOperation("The renaming of foreign keys is not supported for the " + platform.toString() + " database platform.");

		return new ForeignKeyRenameHandler(datasource);
	}
}
