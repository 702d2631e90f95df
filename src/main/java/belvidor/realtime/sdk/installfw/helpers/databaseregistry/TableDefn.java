package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a table.
 */
public class TableDefn extends ADatabaseObjectDefn
{
	public TableDefn(String name, String[] definition)
	{
		super(name, definition);
	}
}
