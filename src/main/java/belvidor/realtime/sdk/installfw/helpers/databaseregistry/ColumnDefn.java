package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a column of a table.
 */
public class ColumnDefn extends ADatabaseObjectDefn
{
	private final String table_name;

	public ColumnDefn(String table_name, String name, String[] definition)
	{
		super(name, definition);
		this.table_name = table_name;
	}

	public String getTableName()
	{
		return table_name;
	}
}
