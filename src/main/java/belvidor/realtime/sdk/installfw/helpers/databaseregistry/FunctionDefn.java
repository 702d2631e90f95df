package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a function.
 */
public class FunctionDefn extends ADatabaseObjectDefn
{
	public FunctionDefn(String name, String[] definition)
	{
		super(name, definition);
	}
}
