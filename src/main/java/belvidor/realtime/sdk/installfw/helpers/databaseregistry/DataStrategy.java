package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Installs and upgrades data. The SQL of a section may hold several statements, each ending
 * with a ";" at the end of a line.
 */
public class DataStrategy
	extends ADatabaseObjectHandler
{
	public DataStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * @return the statements of the lines, none for null
	 */
	private static List split(String[] lines)
	{
		List statements = new ArrayList();
		if (lines == null)
		{
			return statements;
		}
		StringBuilder statement = new StringBuilder();
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			boolean end = line.trim().endsWith(";");
			if (end)
			{
				line = line.substring(0, line.lastIndexOf(';'));
			}
			if (statement.length() > 0)
			{
				statement.append('\n');
			}
			statement.append(line);
			if (end || i == lines.length - 1)
			{
				if (statement.toString().trim().length() > 0)
				{
					statements.add(statement.toString());
				}
				statement.setLength(0);
			}
		}
		return statements;
	}

	/**
	 * Runs the statements of the data; nothing is recorded.
	 */
	public void install(DataSectionDefn defn) throws SQLException
	{
		executeAll(split(defn.getDefinition()));
	}

	/**
	 * Upgrades data when the condition returns a row (none when negated): an absent backup table
	 * is created like the install table, then the backup and install statements run. The rollback
	 * and uninstall statements are recorded.
	 */
	public void upgrade(String name, String[] condition, boolean negated, String[] backup, String install_table, String backup_table,
		String[] install, String[] rollback, String[] uninstall) throws SQLException
	{
		if (condition != null && condition.length > 0 && metadata_helper.exists(String.join("\n", condition)) == negated)
		{
			dbr_helper.log("The condition of the data upgrade \"" + name + "\" is not met; the data is not upgraded.", Project.Severity.INFO);
			return;
		}
		if (backup_table != null && !metadata_helper.doesTableExist(backup_table))
		{
			dbr_helper.executeSQL(metadata_helper.getBackupTableStatement(install_table, backup_table));
		}
		executeAll(split(backup));
		executeAll(split(install));
		record("DATA", "UPGRADE DATA: " + name, split(rollback), split(uninstall));
	}
}
