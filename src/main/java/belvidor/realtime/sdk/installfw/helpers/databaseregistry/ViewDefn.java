package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a view.
 */
public class ViewDefn extends ADatabaseObjectDefn
{
	public ViewDefn(String name, String[] definition)
	{
		super(name, definition);
	}
}
