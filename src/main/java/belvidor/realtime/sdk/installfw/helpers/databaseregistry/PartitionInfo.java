package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.jdbc.JdbcManager;

/**
 * The partition numbers listed in a partition info table, and the replacement of the partition
 * wildcards in names and SQL.
 */
public class PartitionInfo
{
	/** stands for the partition number in object names and SQL */
	public static final String PARTITION_WILDCARD = "#PARTITION#";

	/** stands for the partition number in constraint names */
	public static final String CONSTRAINT_PARTITION_WILDCARD = "#CPARTITION#";

	private final String partition_table_name;
	private final List partition_numbers;

	private PartitionInfo(String partition_table_name, List partition_numbers)
	{
		this.partition_table_name = partition_table_name;
		this.partition_numbers = partition_numbers;
	}

	/**
	 * Reads the distinct partition numbers of the info table.
	 * @param datasource the name of the datasource
	 * @param info_table the table with a partition_number column, may be null
	 * @return null when info_table is null or lists no partition
	 * @throws SQLException if the table cannot be read
	 */
	public static PartitionInfo getInstance(String datasource, String info_table) throws SQLException
	{
		if (info_table == null)
		{
			return null;
		}

		List numbers = new ArrayList();
		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			cn = JdbcManager.getConnection(datasource);
			stmt = cn.createStatement();
			// a table name cannot be a parameter
			rs = stmt.executeQuery("SELECT DISTINCT partition_number FROM " + info_table + " ORDER BY 1");
			while (rs.next())
			{
				numbers.add(Integer.valueOf(rs.getInt(1)));
			}
			JdbcManager.commit(cn, stmt, rs);
		}
		finally
		{
			JdbcManager.cleanup(cn, stmt, rs);
		}

		if (numbers.isEmpty())
		{
			return null;
		}
		return new PartitionInfo(info_table, numbers);
	}

	/**
	 * @return the partition numbers (Integer), ascending
	 */
	public List getPartitionNumbers()
	{
		return partition_numbers;
	}

	/**
	 * @return the name of the partition info table
	 */
	public String getPartitionTableName()
	{
		return partition_table_name;
	}

	public static String replacePartitionWildcard(String text, String partition_number)
	{
		return text == null ? null : text.replace(PARTITION_WILDCARD, partition_number);
	}

	public static String[] replacePartitionWildcard(String[] text, String partition_number)
	{
		String[] result = new String[text.length];
		for (int i = 0; i < text.length; i++)
		{
			result[i] = replacePartitionWildcard(text[i], partition_number);
		}
		return result;
	}

	public static String replaceConstraintPartitionWildcard(String text, String partition_number)
	{
		return text == null ? null : text.replace(CONSTRAINT_PARTITION_WILDCARD, partition_number);
	}

	public static String[] replaceConstraintPartitionWildcard(String[] text, String partition_number)
	{
		String[] result = new String[text.length];
		for (int i = 0; i < text.length; i++)
		{
			result[i] = replaceConstraintPartitionWildcard(text[i], partition_number);
		}
		return result;
	}
}
