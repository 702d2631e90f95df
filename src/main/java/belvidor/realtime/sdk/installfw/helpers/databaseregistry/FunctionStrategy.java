/*
 * Supplies the create and drop handlers for functions, each built fresh on the datasource. Asking
 * for a rename handler fails at once, so callers must not rename functions through this strategy.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * Function operations. Functions are created and dropped on every platform, never renamed.
 */
public class FunctionStrategy
	extends ADatabaseObjectStrategy
{
	public FunctionStrategy(String datasource)
	{
		super(datasource);
	}

	public FunctionCreateHandler getObjectCreateHandler()
	{
		return new FunctionCreateHandler(datasource);
	}

	public FunctionDropHandler getObjectDropHandler()
	{
		return new FunctionDropHandler(datasource);
	}

	public ADatabaseObjectRenameHandler getObjectRenameHandler()
	{
		// The exception is thrown from the getter itself, so even asking for a rename handler
		// fails before any rename is tried.
		throw new XUnsupportedOperation("The renaming of functions is not supported.");
	}
}
