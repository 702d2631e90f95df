/*
 * Stand-in for the product's metadata adapter: metadata lookups where a null schema means the
 * current one and names are folded to the case the database stores.
 */
package belvidor.realtime.sdk.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseMetaDataAdapter
{
	private final DatabaseMetaData meta_data;

	public DatabaseMetaDataAdapter(DatabaseMetaData meta_data)
	{
		this.meta_data = meta_data;
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return meta_data.getExportedKeys(catalog, schema(schema), fold(table));
	}

	public boolean doesTableExist(String table) throws SQLException
	{
		try (ResultSet rs = meta_data.getTables(null, pattern(schema(null)), pattern(fold(table)), null))
		{
			return rs.next();
		}
	}

	/**
	 * The name as a search pattern that matches only itself.
	 */
	private String pattern(String name) throws SQLException
	{
		String escape = meta_data.getSearchStringEscape();

		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	private String schema(String schema) throws SQLException
	{
		return schema == null ? meta_data.getConnection().getSchema() : fold(schema);
	}

	private String fold(String name) throws SQLException
	{
		if (name == null)
		{
			return null;
		}

		if (meta_data.storesLowerCaseIdentifiers())
		{
			return name.toLowerCase();
		}

		return meta_data.storesUpperCaseIdentifiers() ? name.toUpperCase() : name;
	}
}
