package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Adds a foreign key to a table unless a constraint of the name exists; rollback and uninstall drop it.
 */
public class ForeignKeyCreateHandler
	extends AConstraintCreateHandler
{
	public ForeignKeyCreateHandler(String datasource)
	{
		super(datasource);
	}
}
