package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a data section.
 */
public class DataSectionDefn extends ADatabaseObjectDefn
{
	public DataSectionDefn(String name, String[] definition)
	{
		super(name, definition);
	}
}
