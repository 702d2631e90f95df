package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Renames a primary key; rollback renames it back.
 */
public class PrimaryKeyRenameHandler
	extends AConstraintRenameHandler
{
	public PrimaryKeyRenameHandler(String datasource)
	{
		super(datasource);
	}
}
