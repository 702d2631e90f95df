package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Adds a unique constraint to a table unless a constraint of the name exists; rollback and uninstall drop it.
 */
public class UniqueConstraintCreateHandler
	extends AConstraintCreateHandler
{
	public UniqueConstraintCreateHandler(String datasource)
	{
		super(datasource);
	}
}
