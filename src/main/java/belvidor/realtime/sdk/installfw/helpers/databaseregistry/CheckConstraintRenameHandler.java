package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Renames a check constraint; rollback renames it back.
 */
public class CheckConstraintRenameHandler
	extends AConstraintRenameHandler
{
	public CheckConstraintRenameHandler(String datasource)
	{
		super(datasource);
	}
}
