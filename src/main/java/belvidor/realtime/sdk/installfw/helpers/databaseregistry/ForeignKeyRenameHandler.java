package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Renames a foreign key; rollback renames it back.
 */
public class ForeignKeyRenameHandler
	extends AConstraintRenameHandler
{
	public ForeignKeyRenameHandler(String datasource)
	{
		super(datasource);
	}
}
