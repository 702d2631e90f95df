package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * View operations. Views are created and dropped on every platform, never renamed.
 */
public class ViewStrategy
	extends ADatabaseObjectStrategy
{
	public ViewStrategy(String datasource)
	{
		super(datasource);
	}

	public ViewCreateHandler getObjectCreateHandler()
	{
		return new ViewCreateHandler(datasource);
	}

	public ViewDropHandler getObjectDropHandler()
	{
		return new ViewDropHandler(datasource);
	}

	public ADatabaseObjectRenameHandler getObjectRenameHandler()
	{
		throw new XUnsupportedOperation("The renaming of views is not supported.");
	}
}
