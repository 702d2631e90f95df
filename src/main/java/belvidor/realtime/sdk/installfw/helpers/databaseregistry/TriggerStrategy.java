package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Trigger operations on tables. Triggers are created and dropped on every platform, never renamed.
 */
public class TriggerStrategy
	extends AConstraintStrategy
{
	public TriggerStrategy(String datasource)
	{
		super(datasource);
	}

	public TriggerCreateHandler getObjectCreateHandler()
	{
		return new TriggerCreateHandler(datasource);
	}

	public TriggerDropHandler getObjectDropHandler()
	{
		return new TriggerDropHandler(datasource);
	}

	public ADatabaseObjectRenameHandler getObjectRenameHandler()
	{
		throw new XUnsupportedOperation("The renaming of triggers is not supported.");
	}
}
