/*
 * Builds vendor-specific JDBC DataSource objects from a type string and connection settings,
 * binds, unbinds and looks them up in a JNDI naming context, opens connections for them, and fills
 * an install-time data source definition from a JdbcManager driver strategy. Every JNDI method
 * picks its context the same way: when both a factory and a URL are given it builds a private
 * InitialContext and closes it afterwards, otherwise it uses the context from JdbcManager and
 * leaves it open. Recognised types are the SQLSERVER and DB2LUW constants of DataSourceType; any
 * other type raises InstallException. One shared instance is kept in a static field.
 */
package belvidor.realtime.sdk.installfw.helpers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.DataSource.DataSourceType;
import belvidor.realtime.sdk.jdbc.ADriverStrategy;
import belvidor.realtime.sdk.jdbc.DataSourceFactory;
import belvidor.realtime.sdk.jdbc.JdbcManager;
import belvidor.realtime.sdk.jdbc.JdbcManager.DatabasePlatform;
import belvidor.realtime.sdk.jdbc.SafeConnectionInstallerProxy;

/**
 * <tt>DataSourceHelper</tt> provides some handy shortcut methods for creating, looking up and populating data sources.
 * <p>
 */
public class DataSourceHelper {
    /******************************************************************************
     * CLASS MEMBERS
     ******************************************************************************/

    private static DataSourceHelper datasource_helper = null;

    /******************************************************************************
     * INSTANCE MEMBERS
     ******************************************************************************/

    // OWNED

    private Project project = null;

    /******************************************************************************
     * CONSTRUCTION
     ******************************************************************************/

    protected DataSourceHelper(final Project project) {
        this.project = project;
    }

    /**
     * Lazily creates the shared instance; only the project passed on the first call is stored, and
     * the argument of later calls is ignored.
     */
    public static DataSourceHelper getInstance(final Project project) {
        if (datasource_helper == null) {
            datasource_helper = new DataSourceHelper(project);
        }

        return datasource_helper;
    }

    /******************************************************************************
     * DATASOURCE METHODS
     ******************************************************************************/

    public void createDataSource(final String name, final String type, final String description, final String server,
            final int port, final String database, final String schema, final String username, final String password,
            final String context_factory, final String context_url) throws NamingException {
        // CONSTRUCT DATASOURCE
        final DataSource datasource = constructDataSource(type, description, server, port, database, schema, username,
                password);

        // Context choice and closing are repeated in each JNDI method, so a change to how contexts
        // are obtained must be made in all of them.
        Context initial_context = null;

        // Both values are required; if only one is supplied the shared context is used and the
        // supplied value is ignored.
        if (context_factory != null && context_url != null) {
            initial_context = getInitialContext(context_factory, context_url);
        } else {
            initial_context = JdbcManager.getInitialContext();
        }

        try {
            // Standard JNDI bind fails with NameAlreadyBoundException when the name is already
            // taken, so an existing binding is never replaced here.
            initial_context.bind(name, datasource);
        } finally {
            // Closes only the context built by this method; the JdbcManager context stays open
            // because other calls go on using it.
            if (context_factory != null && context_url != null) {
                initial_context.close();
            }
        }
    }

    /**
     * Binds whatever the definition's getDataSource() returns under its name, without building a
     * DataSource from the definition's other fields.
     */
    public void createDataSource(final belvidor.realtime.sdk.installfw.typedefs.DataSource datasource,
            final String context_factory, final String context_url) throws NamingException {
        Context initial_context = null;

        if (context_factory != null && context_url != null) {
            initial_context = getInitialContext(context_factory, context_url);
        } else {
            initial_context = JdbcManager.getInitialContext();
        }

        try {
            initial_context.bind(datasource.getName(), datasource.getDataSource());
        } finally {
            if (context_factory != null && context_url != null) {
                initial_context.close();
            }
        }
    }

    /**
     * Delegates with the DataSource held by the definition and its type string.
     */
    public Connection constructConnection(final belvidor.realtime.sdk.installfw.typedefs.DataSource datasource)
            throws SQLException {
        return constructConnection(datasource.getDataSource(), datasource.getType());
    }

    public Connection constructConnection(final DataSource datasource, final String type) throws SQLException {
        DatabasePlatform jdbc_manager_platform = null;

        // Matching here ignores case, while constructDataSource compares exactly, so a type that
        // differs from a constant only in case can be connected but not constructed.
        if (type.equalsIgnoreCase(DataSourceType.SQLSERVER)) {
            jdbc_manager_platform = DatabasePlatform.SQL_SERVER;
        } else if (type.equalsIgnoreCase(DataSourceType.DB2LUW)) {
            jdbc_manager_platform = DatabasePlatform.DB2LUW;
        } else {
            // InstallException is thrown without being declared, so it is unchecked; it is raised
            // before any connection is opened.
            throw new InstallException("Unrecognise datasource platform type \"" + type + "\".", Project.Severity.ERROR);
        }

        // datasource.getConnection() opens the physical connection, and the proxy is given the
        // platform matched above.
        final Connection safe_connection = new SafeConnectionInstallerProxy(jdbc_manager_platform,
                datasource.getConnection());

        // DISABLE AUTO COMMIT
        safe_connection.setAutoCommit(false);

        // The returned connection has auto-commit turned off, so under JDBC no change is kept
        // until the caller commits; the caller must also close it.
        return safe_connection;
    }

    /**
     * The port is held as a string and parsed here, e.g. "50000" becomes 50000; a non-numeric or
     * null port throws NumberFormatException before any DataSource is built.
     */
    public DataSource constructDataSource(final belvidor.realtime.sdk.installfw.typedefs.DataSource datasource) {
        return constructDataSource(datasource.getType(), datasource.getDescription(), datasource.getServer(),
                Integer.parseInt(datasource.getPort()), datasource.getDatabase(), datasource.getSchema(),
                datasource.getUsername(), datasource.getPassword());
    }

    public DataSource constructDataSource(final String type, final String description, final String server,
            final int port, final String database, final String schema, final String username, final String password) {

        DataSource datasource = null;

        // The schema argument is passed only to the DB2 factory; for SQL Server it is ignored.
        if (type.equals(DataSourceType.SQLSERVER)) {
            datasource = DataSourceFactory.getPreferredSQLServerDataSource(description, server, port, database,
                    username, password);
        } else if (type.equals(DataSourceType.DB2LUW)) {
            datasource = DataSourceFactory.getPreferredDB2DataSource(description, server, port, database, schema,
                    username, password);
        } else {
            throw new InstallException("Unrecognise datasource platform type \"" + type + "\".", Project.Severity.ERROR);
        }

        return datasource;
    }

    /**
     * Any NamingException from getting the context, unbinding or closing is caught and rethrown as
     * InstallException with the original as its cause.
     */
    public void deleteDataSource(final String datasource_name, final String context_factory, final String context_url)
            throws NamingException {
        try {
            Context initial_context = null;

            if (context_factory != null && context_url != null) {
                initial_context = getInitialContext(context_factory, context_url);
            } else {
                initial_context = JdbcManager.getInitialContext();
            }

            try {
                initial_context.unbind(datasource_name);
            } finally {
                if (context_factory != null && context_url != null) {
                    initial_context.close();
                }
            }
        } catch (final NamingException e) {
            throw new InstallException("Unable to delete datasource \"" + datasource_name + "\"", Project.Severity.ERROR, e);
        }
    }

    /**
     * Returns true when the lookup yields a non-null object and false on NameNotFoundException;
     * any other NamingException propagates to the caller.
     */
    public boolean doesDataSourceExist(final String datasource_name, final String context_factory,
            final String context_url) throws NamingException {
        try {
            Context initial_context = null;

            if (context_factory != null && context_url != null) {
                initial_context = getInitialContext(context_factory, context_url);
            } else {
                initial_context = JdbcManager.getInitialContext();
            }

            try {
                final Object object = initial_context.lookup(datasource_name);

                // The finally block closes a private context before this value is returned.
                return (object != null);
            } finally {
                if (context_factory != null && context_url != null) {
                    initial_context.close();
                }
            }
        } catch (final NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Passes a null encryption provider, so the encryption system property keeps its current
     * value.
     */
    public void populate(final belvidor.realtime.sdk.installfw.typedefs.DataSource datasource,
            final String context_factory, final String context_url) throws SQLException {
        populate(datasource, context_factory, context_url, null);
    }

    /**
     * Temporarily overrides JVM-wide system properties around the call to
     * JdbcManager.getDriverStrategy, then copies the strategy's settings and DataSource into the
     * definition.
     */
    public void populate(final belvidor.realtime.sdk.installfw.typedefs.DataSource datasource,
            final String context_factory, final String context_url, final String encryption_provider)
            throws SQLException {
        // The current values are read first so the finally block can restore them even when no
        // override is made.
        Object prev_context_url = System.getProperties().get(javax.naming.Context.PROVIDER_URL);
        Object prev_context_factory = System.getProperties().get(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
        Object prev_encryption_provider = System.getProperties().get("belvidor.jndi.encryption.provider");

        // As in the JNDI methods, both the factory and the URL must be given for either to be
        // overridden.
        if (context_factory != null && context_url != null) {
            // Properties.put returns the previous value, which equals the value already captured
            // above.
            prev_context_factory = System.getProperties().put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,
                    context_factory);
            prev_context_url = System.getProperties().put(javax.naming.Context.PROVIDER_URL, context_url);
        }

        if (encryption_provider != null) {
            prev_encryption_provider = System.getProperties().put("belvidor.jndi.encryption.provider",
                    encryption_provider);
        }

        try {
            // GET STRATEGY
            final ADriverStrategy driver_strategy = JdbcManager.getDriverStrategy(datasource.getName());

            // SET DATASOURCE
            datasource.setDescription(driver_strategy.getDescription());
            // The definition's fields are overwritten with the strategy's values, so previous
            // settings on the definition are lost.
            datasource.setDatabase(driver_strategy.getDatabase());
            datasource.setServer(driver_strategy.getServer());
            datasource.setSchema(driver_strategy.getSchema());
            datasource.setPort(driver_strategy.getPort());
            datasource.setUsername(driver_strategy.getUsername());
            datasource.setPassword(driver_strategy.getPassword());

            // A platform other than these two leaves the definition's type unchanged.
            if (driver_strategy.getPlatform().equals(DatabasePlatform.SQL_SERVER)) {
                datasource.setType(DataSourceType.SQLSERVER);
            } else if (driver_strategy.getPlatform().equals(DatabasePlatform.DB2LUW)) {
                datasource.setType(DataSourceType.DB2LUW);
            }

            // After this the definition can be passed to the createDataSource overload or to
            // constructConnection, which use the held DataSource.
            datasource.setDataSource(driver_strategy.getDataSource());
        } finally {
            // RESTORE PREVIOUS SYSTEM PROPERTIES
            if (prev_context_url != null) {
                // A property that was absent before the call is removed rather than left with the
                // override, returning the system properties to their earlier state.
                System.getProperties().put(javax.naming.Context.PROVIDER_URL, prev_context_url);
            } else {
                System.getProperties().remove(javax.naming.Context.PROVIDER_URL);
            }

            if (prev_context_factory != null) {
                System.getProperties().put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, prev_context_factory);
            } else {
                System.getProperties().remove(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
            }

            if (prev_encryption_provider != null) {
                System.getProperties().put("belvidor.jndi.encryption.provider", prev_encryption_provider);
            } else {
                System.getProperties().remove("belvidor.jndi.encryption.provider");
            }
        }
    }

    /******************************************************************************
     * HELPER METHODS
     ******************************************************************************/

    protected Context getInitialContext(final String factory, final String url) throws NamingException {
        // Cloning the system properties carries all other JVM settings into the context
        // environment while keeping the factory and URL overrides out of the global properties.
        final Properties environment = (Properties) System.getProperties().clone();

        // SET VALUES
        environment.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, factory);
        environment.put(javax.naming.Context.PROVIDER_URL, url);

        return new InitialContext(environment);
    }

    /******************************************************************************
     * ACCESS METHODS
     ******************************************************************************/

    protected Project getProject() {
        return project;
    }
}
