package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

/**
 * Drops a unique constraint after saving its definition; rollback adds it again.
 */
public class UniqueConstraintDropHandler
	extends AConstraintDropHandler
{
	public UniqueConstraintDropHandler(String datasource)
	{
		super(datasource);
	}

	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return lines(metadata_helper.getUniqueConstraintDefn(table_name, name));
	}
}
