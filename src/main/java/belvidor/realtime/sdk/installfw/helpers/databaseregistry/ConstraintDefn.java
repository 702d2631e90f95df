package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a constraint of a table.
 */
public class ConstraintDefn extends ADatabaseObjectDefn
{
	private final String table_name;

	public ConstraintDefn(String table_name, String name, String[] definition)
	{
		super(name, definition);
		this.table_name = table_name;
	}

	public String getTableName()
	{
		return table_name;
	}
}
