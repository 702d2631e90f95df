package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Adds a check constraint to a table unless a constraint of the name exists; rollback and uninstall drop it.
 */
public class CheckConstraintCreateHandler
	extends AConstraintCreateHandler
{
	public CheckConstraintCreateHandler(String datasource)
	{
		super(datasource);
	}
}
