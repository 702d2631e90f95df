package belvidor.realtime.sdk.installfw.typedefs;

import java.sql.Connection;
import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DataSourceHelper;

/**
 * Data type describing a datasource. An instance can be used by reference; the getters then return the values of
 * the referenced datasource.
 */
public class DataSource extends ADataType {
	/**
	 * All fields hold raw text, including the password. The getters resolve properties on each
	 * call.
	 */
	private String name = null, type = null, server = null, port = null, database = null, schema = null, username = null,
			password = null;
	/**
	 * Cached after the first getDataSource call or set by setDataSource. On a reference,
	 * getDataSource never reads it because it delegates.
	 */
	private javax.sql.DataSource datasource = null;
	
	/**
	 * Create a blank datasource data type.
	 */
	public DataSource()
	{
	}
	
	/**
	 * Create a datasource data type.
	 * @param project the project this data type belongs to.
	 */
	public DataSource(Project project)
	{
		super.setProject(project);
	}

	/**
	 * Get a connection for the datasource, using the specified parameters.
	 * 
	 * @return a connection for the datasource, using this instance's parameters.
	 */
	public Connection getConnection() throws SQLException
	{
		// Goes through the helper for this instance's project on every call; it does not read the
		// cached datasource field.
		return DataSourceHelper.getInstance(getProject()).constructConnection(this);
	}

	/**
	 * Get the database name to which this instance was pointed.
	 * 
	 * @return the database name to which this instance was pointed, if any.
	 */
	public String getDatabase()
	{
		if (this.isReference())
			return getReferenceObject().getDatabase();
		
		return replaceProperties(this.database);
	}

	/**
	 * Get the datasource for this dataSource instance. If the actual datasource object hasn't yet been constructed,
	 * construct it.
	 * 
	 * @return the datasource for this dataSource instance.
	 */
	public javax.sql.DataSource getDataSource()
	{
		if (this.isReference())
			return getReferenceObject().getDataSource();
		
		/* if no datasource has been created, create it, then return it */
		if (this.datasource == null)
			this.datasource = DataSourceHelper.getInstance(getProject()).constructDataSource(this);
		
		return this.datasource;
	}

	/**
	 * Get the inherited description, or the project name if no description is set.
	 */
	@Override
	public String getDescription()
	{
		// Not delegated to a reference. A null description falls back to the project name, so a
		// project must be set.
		String description = super.getDescription();
		
		if (description == null)
			description = getProject().getName();
		
		return description;
	}

	/**
	 * Get the name.
	 * 
	 * @return the name.
	 */
	public String getName()
	{
		if (this.isReference())
			return getReferenceObject().getName();
		
		return replaceProperties(this.name);
	}

	/**
	 * Get the password for the datasource.
	 * 
	 * @return the password for the datasource.
	 */
	public String getPassword()
	{
		if (this.isReference())
			return getReferenceObject().getPassword();
		
		return replaceProperties(this.password);
	}

	/**
	 * Get the port for this instance.
	 * 
	 * @return the port for this instance.
	 */
	public String getPort()
	{
		if (this.isReference())
			return getReferenceObject().getPort();
		
		return replaceProperties(this.port);
	}

	/**
	 * Get the file extension for the script to be run on the datasource. The file extension depends on the type of script required - for example a "tsql" script is required for a "sqlserver" datasource.
	 * 
	 * @return the file extension for the script to be run on the datasource.
	 */
	public String getScriptExtension()
	{
		// Compared against the property-resolved type. CUSTOM and any other value end in the
		// exception below.
		if (this.getType().equals(DataSourceType.SQLSERVER))
			return "tsql";
		
		if (this.getType().equals(DataSourceType.DB2LUW))
			return "db2sql";

		throw new InstallException(this, "No script extension available for datasource \"" + this.getName() + "\" with type \"" + this.getType() + "\".", Project.Severity.ERROR);
	}

	/**
	 * Get the schema/user for this instance.
	 * 
	 * @return the schema/user for this instance.
	 */
	public String getSchema()
	{
		if (this.isReference())
			return getReferenceObject().getSchema();
		
		return replaceProperties(this.schema);
	}

	/**
	 * Get the server for this instance.
	 * 
	 * @return the server for this instance.
	 */
	public String getServer()
	{
		if (this.isReference())
			return getReferenceObject().getServer();
		
		return replaceProperties(this.server);
	}

	/**
	 * Get a connection to the server itself; for SQL Server this connects to the "master" database.
	 * 
	 * @return a server connection. If the platform type is not known, an InstallException is thrown.
	 */
	public Connection getServerConnection()
	{
		Connection cn = null;
		javax.sql.DataSource datasource = null;
		
		try {
			// SQL Server uses a separate datasource with the same settings but the master
			// database, and it is not cached. The port must parse as an integer; otherwise
			// NumberFormatException escapes unwrapped.
			if (this.getType().equals(DataSourceType.SQLSERVER)) {
				datasource = DataSourceHelper.getInstance(getProject()).constructDataSource(getType(), getDescription(), getServer(), Integer.parseInt(getPort()), "master", getSchema(),
						getUsername(), getPassword());
				cn = DataSourceHelper.getInstance(getProject()).constructConnection(datasource, getType());
			} else if (this.getType().equals(DataSourceType.DB2LUW)) {
				// DB2 LUW connects with this instance's own settings, including its database.
				cn = DataSourceHelper.getInstance(getProject()).constructConnection(this);
			} else {
				throw new InstallException("Unrecognised datasource platform type \"" + this.type + "\".", Project.Severity.ERROR);
			}

			return cn;
		} catch (SQLException e) {
			throw new InstallException(this, "Error occurred while performing a server connection to datasource \"" + this.getName() + "\".", Project.Severity.ERROR, e);
		}
	}

	/**
	 * Get the type of datasource platform.
	 * 
	 * @return the type of datasource platform.
	 */
	public String getType()
	{
		if (this.isReference())
			return getReferenceObject().getType();
		
		return replaceProperties(this.type);
	}

	/**
	 * Get the username used to connect to this instance.
	 * 
	 * @return the username used to connect to this instance.
	 */
	public String getUsername()
	{
		if (this.isReference())
			return getReferenceObject().getUsername();
		
		return replaceProperties(this.username);
	}

	/**
	 * Get whether trusted authentication is required. This is true when no username was specified.
	 * 
	 * @return whether trusted authentication is required.
	 */
	public boolean isTrustedAuthentication()
	{
		if (this.isReference())
			return getReferenceObject().isTrustedAuthentication();
		
		// Tests the stored field before property replacement, so only a username that was never
		// set, or set to null, means trusted.
		return (this.username == null);
	}

	/**
	 * Set the database name to which this instance points.
	 * 
	 * @param database the database name.
	 */
	public void setDatabase(String database)
	{
		this.database = database;
		this.datasource = null;
	}

	/**
	 * Set the datasource for this instance, also on the referenced instance if this is a reference.
	 * 
	 * @param datasource the datasource to set.
	 */
	public void setDataSource(javax.sql.DataSource datasource)
	{
		// On a reference, both this instance and the referenced one get the value. getDataSource
		// still returns the referenced one.
		if (this.isReference()) {
			getReferenceObject().setDataSource(datasource);
		}
		
		this.datasource = datasource;
	}

	/**
	 * Set the name.
	 * 
	 * @param name the name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Set the password for the datasource.
	 * 
	 * @param password the password for the datasource.
	 */
	public void setPassword(String password)
	{
		this.password = password;
		this.datasource = null;
	}

	/**
	 * Set the port for this instance.
	 * 
	 * @param port the port for this instance.
	 */
	public void setPort(String port)
	{
		this.port = port;
		this.datasource = null;
	}

	/**
	 * Set the schema/user for this instance.
	 * 
	 * @param schema the schema/user for this instance.
	 */
	public void setSchema(String schema)
	{
		this.schema = schema;
		this.datasource = null;
	}

	/**
	 * Set the server for this instance.
	 * 
	 * @param server the server for this instance.
	 */
	public void setServer(String server)
	{
		this.server = server;
		this.datasource = null;
	}

	/**
	 * Set the type of datasource instance to be found/constructed.
	 * 
	 * @param type the type of datasource instance to get.
	 */
	public void setType(DataSourceType type)
	{
		// Stores the enumerated value's string, so both overloads leave type as plain text
		// compared against the constants below.
		this.type = type.getValue();
		this.datasource = null;
	}

	/**
	 * Set the type of datasource instance to be found/constructed.
	 * 
	 * @param type the type of datasource instance to get.
	 */
	public void setType(String type)
	{
		this.type = type;
		this.datasource = null;
	}

	/**
	 * Set the username used to connect to this instance.
	 * 
	 * @param username the username used to connect to this instance.
	 */
	public void setUsername(String username)
	{
		this.username = username;
		this.datasource = null;
	}

	/**
	 * Get the reference object.
	 * 
	 * @return returns the reference object, valid only if a reference was passed in.
	 */
	protected DataSource getReferenceObject()
	{	
		/* get the object, this checks for a valid reference too. */
		return (DataSource) super.getCheckedReferenceObject(DataSource.class, "datasource");
	}
	
	/**
	 * The DataSourceType class represents a platform-type for datasources.
	 */
	public static class DataSourceType extends AEnumeratedAttribute {
		/**
		 * Only DB2LUW and SQLSERVER have branches in getScriptExtension and getServerConnection.
		 * CUSTOM reaches their error paths.
		 */
		public static final String CUSTOM = "custom";
		
		public static final String DB2LUW = "db2luw";

		public static final String SQLSERVER = "sqlserver";

		@Override
		public String[] getValues()
		{	
			return new String[] {
					CUSTOM,				
					DB2LUW,
					SQLSERVER
			};
		}
	}
}
