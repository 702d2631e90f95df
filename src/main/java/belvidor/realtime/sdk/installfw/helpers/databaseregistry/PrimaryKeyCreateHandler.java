package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Adds a primary key to a table unless a constraint of the name exists; rollback and uninstall drop it.
 */
public class PrimaryKeyCreateHandler
	extends AConstraintCreateHandler
{
	public PrimaryKeyCreateHandler(String datasource)
	{
		super(datasource);
	}
}
