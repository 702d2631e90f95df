/*
 * Turns create, drop and rename calls for one kind of database object into calls on handlers that
 * subclasses build, each call asking for a new handler. Subclasses pick the handler types, and
 * those handlers must override the matching create, drop or rename, since the base handler
 * versions only throw XIncorrectMethodCall.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * The operations on one kind of database object, carried out by the platform's handlers.
 */
public abstract class ADatabaseObjectStrategy
{
	/** the name of the datasource */
	protected String datasource = null;

	public ADatabaseObjectStrategy(String datasource)
	{
		this.datasource = datasource;
	}

	public JdbcManager.DatabasePlatform getDatabasePlatform() throws SQLException
	{
		return JdbcManager.getDatabasePlatform(datasource);
	}

	public abstract ADatabaseObjectCreateHandler getObjectCreateHandler();

	public abstract ADatabaseObjectDropHandler getObjectDropHandler() throws SQLException;

	public abstract ADatabaseObjectRenameHandler getObjectRenameHandler() throws SQLException;

	public void create(ADatabaseObjectDefn defn) throws SQLException
	{
		getObjectCreateHandler().create(defn);
	}

	public void drop(String name) throws SQLException
	{
		// The cast selects the drop(String, PartitionInfo) overload; a bare null would match
		// drop(String, String) as well and not compile. Without partition info the handler works
		// on the name alone.
		getObjectDropHandler().drop(name, (PartitionInfo) null);
	}

	public void rename(String old_name, String new_name) throws SQLException
	{
		// A null partition info makes the handler act on the given names only, not on one name per
		// partition.
		getObjectRenameHandler().rename(old_name, new_name, null);
	}
}
