/*
 * Stand-in for the product's driver strategy: the settings and data source behind a bound name.
 */
package belvidor.realtime.sdk.jdbc;

import javax.sql.DataSource;

import belvidor.realtime.sdk.jdbc.JdbcManager.DatabasePlatform;

public abstract class ADriverStrategy
{
	/**
	 * The bound data source this strategy describes.
	 */
	protected abstract StandInDataSource getStandIn();

	public String getDescription()
	{
		return getStandIn().getDescription();
	}

	public String getDatabase()
	{
		return getStandIn().getDatabase();
	}

	public String getServer()
	{
		return getStandIn().getServer();
	}

	public String getSchema()
	{
		return getStandIn().getSchema();
	}

	public String getPort()
	{
		return String.valueOf(getStandIn().getPort());
	}

	public String getUsername()
	{
		return getStandIn().getUsername();
	}

	public String getPassword()
	{
		return getStandIn().getPassword();
	}

	public DatabasePlatform getPlatform()
	{
		return getStandIn().getPlatform();
	}

	public DataSource getDataSource()
	{
		return getStandIn();
	}
}
