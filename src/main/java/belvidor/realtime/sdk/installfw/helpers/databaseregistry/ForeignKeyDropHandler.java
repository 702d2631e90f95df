package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a foreign key after saving its definition; rollback adds it again.
 */
public class ForeignKeyDropHandler
	extends AConstraintDropHandler
{
	public ForeignKeyDropHandler(String datasource)
	{
		super(datasource);
	}

	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return lines(metadata_helper.getForeignKeyDefn(table_name, name));
	}
}
