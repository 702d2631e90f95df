/*
 * Each test creates objects on a fresh database using SQL Server style statements sent through
 * SafeConnectionInstallerProxy. installAndRollBack then runs registry actions inside a 3.0 install
 * revision and checks a catalog query against the expected text. It rolls the revision back and
 * requires the query to return exactly what it returned before the install. NAMES and DEFINITIONS
 * read pg_catalog, information_schema and sysobjects, leaving out dbreg registry objects, so the
 * comparison covers only objects that the test and the actions made.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;
import belvidor.realtime.sdk.jdbc.DataSourceFactory;
import belvidor.realtime.sdk.jdbc.JdbcManager.DatabasePlatform;
import belvidor.realtime.sdk.jdbc.SafeConnectionInstallerProxy;

/**
 * The SQL Server-only registry actions on the SQL Server stand-in, and the rollback of what they
 * record.
 */
public class SqlServerActionsTest
{
	@TempDir
	File dir;

	/**
	 * Its version 3.0 and its application and instance match the revision that installAndRollBack
	 * begins, so this rollback targets that revision.
	 */
	private static final String ROLLBACK = "<beginrollback application=\"app\" instance=\"i\" version=\"3.0\"/><rollback/><endrollback/>";

	/**
	 * The names of the tables, indexes, constraints, routines and columns.
	 */
	private static final String NAMES = "SELECT string_agg(x, ',' ORDER BY x) FROM ("
		+ "SELECT relname::text AS x FROM pg_class WHERE relnamespace = 'public'::regnamespace AND relkind IN ('r', 'i')"
		+ " UNION ALL SELECT conname FROM pg_constraint WHERE connamespace = 'public'::regnamespace"
		+ " UNION ALL SELECT proname FROM pg_proc WHERE pronamespace = 'public'::regnamespace"
		+ " UNION ALL SELECT attrelid::regclass || '.' || attname FROM pg_attribute WHERE attnum > 0 AND NOT attisdropped"
		+ " AND attrelid IN (SELECT oid FROM pg_class WHERE relnamespace = 'public'::regnamespace AND relkind = 'r')) s WHERE x NOT LIKE 'dbreg%'";

	/**
	 * The definitions of the constraints, indexes and columns (with their types, defaults and
	 * the names of the defaults), and the grants.
	 */
	private static final String DEFINITIONS = "SELECT string_agg(x, ' | ' ORDER BY x) FROM ("
		+ "SELECT conrelid::regclass || ' ' || conname || ' ' || pg_get_constraintdef(oid) AS x FROM pg_constraint"
		+ " WHERE connamespace = 'public'::regnamespace"
		+ " UNION ALL SELECT pg_get_indexdef(indexrelid) FROM pg_index JOIN pg_class ON pg_class.oid = indexrelid"
		+ " WHERE relnamespace = 'public'::regnamespace"
		+ " UNION ALL SELECT attrelid::regclass || '.' || attname || ' ' || format_type(atttypid, atttypmod)"
		+ " || CASE WHEN attnotnull THEN ' NOT NULL' ELSE '' END || CASE WHEN attidentity <> '' THEN ' IDENTITY' ELSE '' END"
		+ " || coalesce(' DEFAULT ' || pg_get_expr(adbin, adrelid), '') FROM pg_attribute LEFT JOIN pg_attrdef ON adrelid = attrelid"
		+ " AND adnum = attnum WHERE attnum > 0 AND NOT attisdropped"
		+ " AND attrelid IN (SELECT oid FROM pg_class WHERE relnamespace = 'public'::regnamespace AND relkind = 'r')"
		+ " UNION ALL SELECT 'default ' || name FROM sysobjects WHERE xtype = 'D'"
		+ " UNION ALL SELECT proname || ' ' || coalesce(proacl::text, '') FROM pg_proc WHERE pronamespace = 'public'::regnamespace"
		+ " UNION ALL SELECT grantee || ' ' || privilege_type || ' ' || table_name FROM information_schema.role_table_grants"
		+ " WHERE grantee = 'ss_user') s WHERE x NOT LIKE '%dbreg%'";

	/**
	 * The datasource uses sqlServerDatasource, so the installer treats the database as SQL Server.
	 */
	private Install run(String database, String registry) throws Exception
	{
		File file = Install.write(dir, "<sql>" + PostgreSQL.sqlServerDatasource("ss", database) + "<registry>" + registry + "</registry></sql>");
		return Install.run(null, file.getPath(), "-mode", "console");
	}

	/**
	 * Runs the actions in an install revision and checks the query's answer, then rolls the
	 * revision back and checks that the query answers as before.
	 */
	private void installAndRollBack(String database, String actions, String query, String expected) throws Exception
	{
		// The query is taken before installing, so the final assert compares against the real
		// starting state, including null when the query has no row.
		String before = query(database, query);
		Install run = run(database, "<begininstall application=\"app\" instance=\"i\" version=\"3.0\"/>" + actions + "<endinstall/>");

		assertEquals(0, run.exit, run.toString());
		assertEquals(expected, query(database, query), run.toString());

		run = run(database, ROLLBACK);

		assertEquals(0, run.exit, run.toString());
		assertEquals(before, query(database, query), run.toString());
	}

	/**
	 * A connection of the stand-in, through the proxy, so that T-SQL is taken.
	 */
	private static Connection connect(String database) throws Exception
	{
		return new SafeConnectionInstallerProxy(DatabasePlatform.SQL_SERVER, DataSourceFactory.getPreferredSQLServerDataSource("d",
			"127.0.0.1", PostgreSQL.port(), database, "installfw", "installfw").getConnection());
	}

	/**
	 * The statements run in order on one connection, so later ones can refer to objects and roles
	 * that earlier ones created.
	 */
	private static void setUp(String database, String... statements) throws Exception
	{
		try (Connection cn = connect(database); Statement stmt = cn.createStatement())
		{
			for (String statement : statements)
			{
				stmt.execute(statement);
			}
		}
	}

	private static String query(String database, String sql) throws Exception
	{
		try (Connection cn = connect(database); Statement stmt = cn.createStatement())
		{
			ResultSet rs = stmt.executeQuery(sql);
			// Returns the first column of the first row, or null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void renamesAreUndoneByRollback() throws Exception
	{
		String database = PostgreSQL.database("ss_renames");
		setUp(database, "CREATE TABLE customers (id integer CONSTRAINT pk_customers PRIMARY KEY, name varchar(40) CONSTRAINT uq_name UNIQUE,"
			+ " status varchar(10) CONSTRAINT ck_status CHECK (status <> ''))",
			"CREATE TABLE orders (cust integer CONSTRAINT fk_cust REFERENCES customers (id), note varchar(20))",
			"CREATE INDEX ix_cust ON orders (cust)", "CREATE PROCEDURE p_old() LANGUAGE sql AS 'DELETE FROM orders'");

		// Orders is named in mixed case yet matches table orders, and later actions use the new
		// name orders2. pk_c and uq_n appear twice, as constraint and index.
		installAndRollBack(database, "<renametable old=\"Orders\" new=\"Orders2\"/><renamecolumn table=\"orders2\" old=\"note\" new=\"remark\"/>"
			+ "<renameindex table=\"orders2\" old=\"ix_cust\" new=\"ix_c\"/><renameprimarykey old=\"pk_customers\" new=\"pk_c\"/>"
			+ "<renameuniqueconstraint old=\"uq_name\" new=\"uq_n\"/><renameforeignkey old=\"fk_cust\" new=\"fk_c\"/>"
			+ "<renamecheckconstraint old=\"ck_status\" new=\"ck_s\"/><renameprocedure old=\"p_old\" new=\"p_new\"/>", NAMES,
			"ck_s,customers,customers.id,customers.name,customers.status,fk_c,ix_c,orders2,orders2.cust,orders2.remark,p_new,pk_c,pk_c,uq_n,uq_n");
	}

	/**
	 * Drops with what depends on them (the foreign keys of a primary key, a column's default,
	 * check and identity), a type change, a procedure with its grant and a revoke.
	 */
	@Test
	public void dropsAndChangesAreUndoneByRollback() throws Exception
	{
		String database = PostgreSQL.database("ss_drops");
		// IDENTITY(5, 2), CLUSTERED and DEFAULT ... FOR are T-SQL forms that the proxy accepts.
		// The named default df_note is what the sysobjects part of DEFINITIONS reports.
		setUp(database, "DROP ROLE IF EXISTS ss_user", "CREATE ROLE ss_user",
			"CREATE TABLE customers (id integer CONSTRAINT pk_customers PRIMARY KEY, name varchar(40) CONSTRAINT uq_name UNIQUE,"
			+ " status varchar(10) CONSTRAINT ck_status CHECK (status <> ''))",
			"CREATE TABLE orders (id integer IDENTITY(5, 2) CONSTRAINT pk_orders PRIMARY KEY CLUSTERED,"
			+ " cust integer CONSTRAINT fk_cust REFERENCES customers (id) ON DELETE CASCADE, amount integer CONSTRAINT ck_amount CHECK (amount > 0),"
			+ " note varchar(20) NOT NULL)",
			"ALTER TABLE orders ADD CONSTRAINT df_note DEFAULT 'none' FOR note",
			"CREATE TABLE lines (ord integer CONSTRAINT fk_lines_order REFERENCES orders (id))", "CREATE INDEX ix_cust ON orders (cust DESC, amount)",
			"CREATE PROCEDURE p_clean() LANGUAGE sql AS 'DELETE FROM orders'", "GRANT EXECUTE ON p_clean TO ss_user",
			"GRANT SELECT, UPDATE ON orders TO ss_user");

		// After install, fk_lines_order is gone together with pk_orders, and the default, check
		// and identity go with their columns. Only the SELECT grant is left, and p_clean is
		// absent. Rollback must bring each of these back with its name, including the identity
		// column.
		installAndRollBack(database, "<dropprimarykey table=\"orders\" name=\"pk_orders\"/><dropforeignkey table=\"orders\" name=\"fk_cust\"/>"
			+ "<dropuniqueconstraint table=\"customers\" name=\"uq_name\"/><dropcheckconstraint table=\"customers\" name=\"ck_status\"/>"
			+ "<dropindex table=\"orders\" name=\"ix_cust\"/><dropcolumn table=\"orders\" name=\"note\"/><dropcolumn table=\"orders\" name=\"amount\"/>"
			+ "<dropcolumn table=\"orders\" name=\"id\"/><changecolumntype table=\"customers\" column=\"name\" type=\"varchar\" length=\"80\"/>"
			+ "<dropprocedure name=\"p_clean\"/><revokeprivilege object=\"orders\" objecttype=\"table\" grantee=\"ss_user\" privilege=\"UPDATE\"/>",
			DEFINITIONS, "CREATE UNIQUE INDEX pk_customers ON public.customers USING btree (id) | customers pk_customers PRIMARY KEY (id)"
			+ " | customers.id integer NOT NULL | customers.name character varying(80) | customers.status character varying(10)"
			+ " | lines.ord integer | orders.cust integer | ss_user SELECT orders");
	}

	@Test
	public void upgradePersistentTimedHashtableIsUndoneByRollback() throws Exception
	{
		String database = PostgreSQL.database("ss_ptht");
		// The upgradeptht action works through the mu_upgrade_pth and mu_rollback_pth procedures
		// defined here, which add and drop expires on backing_table_ followed by the hashtable
		// name.
		setUp(database, "CREATE TABLE backing_table_cache (k varchar(20))",
			"CREATE PROCEDURE mu_upgrade_pth(name varchar) LANGUAGE plpgsql AS $$ BEGIN"
			+ " EXECUTE format('ALTER TABLE %I ADD expires integer', 'backing_table_' || name); END $$",
			"CREATE PROCEDURE mu_rollback_pth(name varchar) LANGUAGE plpgsql AS $$ BEGIN"
			+ " EXECUTE format('ALTER TABLE %I DROP COLUMN expires', 'backing_table_' || name); END $$");
		// Columns are ordered by attnum, so the added expires column comes after k.
		String columns = "SELECT string_agg(attname, ',' ORDER BY attnum) FROM pg_attribute WHERE attrelid = 'backing_table_cache'::regclass"
			+ " AND attnum > 0 AND NOT attisdropped";

		// a hashtable without a backing table is left alone
		installAndRollBack(database, "<upgradeptht name=\"cache\"/><upgradeptht name=\"absent\"/>", columns, "k,expires");
	}
}
