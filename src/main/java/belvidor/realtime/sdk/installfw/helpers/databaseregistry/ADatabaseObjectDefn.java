package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * A database object to install: its name and the lines of the statement that creates it.
 */
public abstract class ADatabaseObjectDefn
{
	private final String name;
	private final String[] definition;

	public ADatabaseObjectDefn(String name, String[] definition)
	{
		this.name = name;
		this.definition = definition;
	}

	public String getName()
	{
		return name;
	}

	public String[] getDefinition()
	{
		return definition;
	}
}
