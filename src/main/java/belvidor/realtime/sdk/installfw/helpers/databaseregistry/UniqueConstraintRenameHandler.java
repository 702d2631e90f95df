package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Renames a unique constraint; rollback renames it back.
 */
public class UniqueConstraintRenameHandler
	extends AConstraintRenameHandler
{
	public UniqueConstraintRenameHandler(String datasource)
	{
		super(datasource);
	}
}
