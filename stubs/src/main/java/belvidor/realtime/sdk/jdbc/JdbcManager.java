/*
 * Stand-in for the JDBC manager of the product's runtime: named data sources live in a JNDI
 * context (an in-process one unless java.naming.factory.initial is set) and connections come
 * wrapped in a SafeConnectionInstallerProxy with auto-commit off.
 */
package belvidor.realtime.sdk.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class JdbcManager
{
	/**
	 * The database platforms a data source can be on.
	 */
	public enum DatabasePlatform
	{
		SQL_SERVER, DB2LUW
	}

	private static Context context = null;

	/**
	 * The naming context holding the data sources.
	 */
	public static synchronized Context getInitialContext() throws NamingException
	{
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) != null)
		{
			return new InitialContext();
		}

		if (context == null)
		{
			context = new MapContext();
		}

		return context;
	}

	/**
	 * A connection to the named data source, auto-commit off.
	 */
	public static Connection getConnection(String name) throws SQLException
	{
		StandInDataSource datasource = lookup(name);
		Connection cn = new SafeConnectionInstallerProxy(datasource.getPlatform(), datasource.getConnection());

		cn.setAutoCommit(false);
		return cn;
	}

	public static DatabasePlatform getDatabasePlatform(String name) throws SQLException
	{
		return lookup(name).getPlatform();
	}

	public static String getCurrentSchema(String name) throws SQLException
	{
		Connection cn = getConnection(name);

		try
		{
			return cn.getSchema();
		}
		finally
		{
			cleanup(cn);
		}
	}

	public static ADriverStrategy getDriverStrategy(String name) throws SQLException
	{
		final StandInDataSource datasource = lookup(name);

		return new ADriverStrategy()
		{
			protected StandInDataSource getStandIn()
			{
				return datasource;
			}
		};
	}

	public static void commit(Connection cn) throws SQLException
	{
		cn.commit();
	}

	public static void commit(Connection cn, Statement stmt) throws SQLException
	{
		cn.commit();
	}

	public static void commit(Connection cn, Statement stmt, ResultSet rs) throws SQLException
	{
		cn.commit();
	}

	public static void cleanup(Connection cn)
	{
		cleanup(cn, null, null);
	}

	public static void cleanup(Connection cn, Statement stmt)
	{
		cleanup(cn, stmt, null);
	}

	/**
	 * Closes what is given, ignoring errors.
	 */
	public static void cleanup(Connection cn, Statement stmt, ResultSet rs)
	{
		for (AutoCloseable closeable : new AutoCloseable[] { rs, stmt, cn })
		{
			try
			{
				if (closeable != null)
				{
					closeable.close();
				}
			}
			catch (Exception e)
			{
				// ignored
			}
		}
	}

	private static StandInDataSource lookup(String name) throws SQLException
	{
		Object object;

		try
		{
			object = getInitialContext().lookup(name);
		}
		catch (NamingException e)
		{
			throw new SQLException("No data source named \"" + name + "\" is bound.", e);
		}

		if (!(object instanceof StandInDataSource))
		{
			throw new SQLException("The name \"" + name + "\" is not bound to a data source.");
		}

		return (StandInDataSource)object;
	}

	/**
	 * The in-process naming context: a map of names.
	 */
	private static class MapContext extends InitialContext
	{
		private final Map<String, Object> bindings = new HashMap<String, Object>();

		MapContext() throws NamingException
		{
			super(true);
		}

		/**
		 * Unlike the Context contract, where an empty name gives a new instance of the context, an
		 * empty name here is looked up in the map like any other name. Only these String forms use
		 * the map. The Name forms and the other Context methods stay InitialContext's own, so they
		 * go to the default context that its environment names and never see these bindings.
		 */
		public synchronized Object lookup(String name) throws NamingException
		{
			if (!bindings.containsKey(name))
			{
				throw new NameNotFoundException(name);
			}

			return bindings.get(name);
		}

		public synchronized void bind(String name, Object object) throws NamingException
		{
			if (bindings.containsKey(name))
			{
				throw new NameAlreadyBoundException(name);
			}

			bindings.put(name, object);
		}

		public synchronized void rebind(String name, Object object)
		{
			bindings.put(name, object);
		}

		public synchronized void unbind(String name)
		{
			bindings.remove(name);
		}
	}
}
