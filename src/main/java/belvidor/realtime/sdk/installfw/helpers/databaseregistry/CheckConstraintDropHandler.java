package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a check constraint after saving its definition; rollback adds it again.
 */
public class CheckConstraintDropHandler
	extends AConstraintDropHandler
{
	public CheckConstraintDropHandler(String datasource)
	{
		super(datasource);
	}

	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return lines(metadata_helper.getCheckConstraintDefn(table_name, name));
	}
}
