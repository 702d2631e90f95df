/*
 * Runs drop, change, revoke, rename and prefix-drop actions inside a registry element on a db2luw
 * data source at the PostgreSQL test port, then checks the catalogs. Objects are first created
 * through DataSourceFactory's DB2 data source. An install revision between begininstall and
 * endinstall then records what each action removes or changes, and a second run with ROLLBACK
 * replays that record. The assertions compare catalog listings before the install, after it and
 * after the rollback.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;
import belvidor.realtime.sdk.jdbc.DataSourceFactory;

/**
 * The drop, change, revoke and rename actions on the DB2 stand-in, and the rollback of what they
 * record.
 */
public class ObjectActionsTest
{
	@TempDir
	File dir;

	/**
	 * Each call writes a new install file and runs it in console mode; the schema name is also
	 * used as the data source name.
	 */
	private Install run(String schema, String registry) throws Exception
	{
		File file = Install.write(dir, "<sql>" + PostgreSQL.datasource(schema, schema) + "<registry>" + registry + "</registry></sql>");
		return Install.run(null, file.getPath(), "-mode", "console");
	}

	private static void setUp(String schema, String sql) throws Exception
	{
		// through the stand-in, which loads its catalog views on first use
		try (Connection cn = DataSourceFactory.getPreferredDB2DataSource("d", "127.0.0.1", PostgreSQL.port(), "installfw", schema, "installfw",
			"installfw").getConnection(); Statement stmt = cn.createStatement())
		{
			stmt.execute(sql);
		}
	}

	/**
	 * Rolls back the revision of app instance i version 3.0 that install() opens, and closes it.
	 */
	private static final String ROLLBACK = "<beginrollback application=\"app\" instance=\"i\" version=\"3.0\"/><rollback/><endrollback/>";

	private static String install(String actions)
	{
		return "<begininstall application=\"app\" instance=\"i\" version=\"3.0\"/>" + actions + "<endinstall/>";
	}

	/**
	 * Routines with their grants, views and triggers as the catalog lists them.
	 */
	private static String objects(String schema) throws Exception
	{
		// Lists routines with their non-PUBLIC grantees, views with their SELECT grantees, and
		// triggers, sorted into one comma-joined string. The catalog returns names in upper case,
		// so f with its grant becomes F:DROP_USER.
		return PostgreSQL.query(schema, "SELECT string_agg(o, ',' ORDER BY o) FROM ("
			+ "SELECT r.routinename || ':' || coalesce(a.grantee, '') AS o FROM syscat.routines r LEFT JOIN syscat.routineauth a"
			+ " ON a.specificname = r.specificname AND a.grantee <> 'PUBLIC' WHERE r.routineschema = CURRENT_SCHEMA"
			+ " UNION ALL SELECT viewname || ':' || coalesce((SELECT string_agg(grantee, '') FROM syscat.tabauth WHERE tabname = viewname"
			+ " AND tabschema = viewschema AND selectauth = 'Y'), '') FROM syscat.views WHERE viewschema = CURRENT_SCHEMA"
			+ " UNION ALL SELECT trigname FROM syscat.triggers WHERE trigschema = CURRENT_SCHEMA) x");
	}

	@Test
	public void dropsSaveTextAndGrantsForTheRollback() throws Exception
	{
		String schema = PostgreSQL.schema("drops");
		setUp(schema, "DROP ROLE IF EXISTS drop_user; CREATE ROLE drop_user; CREATE TABLE t (id integer);"
			+ "CREATE VIEW v AS SELECT id FROM t; GRANT SELECT ON v TO drop_user;"
			+ "CREATE FUNCTION f(x integer) RETURNS integer LANGUAGE sql AS 'SELECT x + 1'; GRANT EXECUTE ON FUNCTION f TO drop_user;"
			+ "CREATE PROCEDURE p() LANGUAGE sql AS 'DELETE FROM t'; GRANT EXECUTE ON PROCEDURE p TO drop_user;"
			+ "CREATE FUNCTION tf() RETURNS trigger LANGUAGE plpgsql AS 'BEGIN RETURN NEW; END';"
			+ "CREATE TRIGGER trg BEFORE INSERT ON t FOR EACH ROW EXECUTE FUNCTION tf();");
		String before = objects(schema);
		// TF has no grant other than PUBLIC, so its entry ends in a colon.
		assertEquals("F:DROP_USER,P:DROP_USER,TF:,TRG,V:DROP_USER", before);

		// Dropping the view gone, which does not exist, still leaves the exit code at 0.
		Install run = run(schema, install("<dropprocedure name=\"p\"/><dropfunction name=\"f\"/><dropview name=\"v\"/>"
			+ "<droptrigger table=\"t\" name=\"trg\"/><dropview name=\"gone\"/>"));

		assertEquals(0, run.exit, run.toString());
		// Only the trigger function, which no action drops, is left.
		assertEquals("TF:", objects(schema), run.toString());

		run = run(schema, ROLLBACK);

		assertEquals(0, run.exit, run.toString());
		// The rollback recreates the routines, view and trigger with their grants.
		assertEquals(before, objects(schema), run.toString());
	}

	@Test
	public void columnChangesAndRevokeAreUndoneByRollback() throws Exception
	{
		String schema = PostgreSQL.schema("columns");
		setUp(schema, "DROP ROLE IF EXISTS col_user; CREATE ROLE col_user; CREATE TABLE t (id integer, name varchar(10), code varchar(5) DEFAULT 'Z');"
			+ "INSERT INTO t VALUES (NULL, 'a', 'c'); GRANT UPDATE ON t TO col_user");
		String columns = "SELECT string_agg(column_name || ' ' || data_type || ' ' || coalesce(character_maximum_length, 0) || ' ' || is_nullable"
			+ " || ' ' || coalesce(column_default, '-'), ', ' ORDER BY ordinal_position) FROM information_schema.columns WHERE table_schema = '"
			+ schema + "' AND table_name = 't'";
		String grants = "SELECT count(*) FROM syscat.tabauth WHERE tabschema = '" + schema + "' AND grantee = 'COL_USER' AND updateauth = 'Y'";
		String before = PostgreSQL.query(schema, columns);

		// The nulls change fills the existing NULL id with 7 and the type change widens name to
		// 30. The two default changes remove code's default and give name the default 'n'.
		Install run = run(schema, install("<changecolumnnulls table=\"t\" column=\"id\" nullable=\"false\" defaultvalue=\"7\"/>"
			+ "<changecolumntype table=\"t\" column=\"name\" type=\"varchar\" length=\"30\"/>"
			+ "<changecolumndefault table=\"t\" column=\"code\" hasdefault=\"false\"/>"
			+ "<changecolumndefault table=\"t\" column=\"name\" hasdefault=\"true\" value=\"'n'\"/>"
			+ "<revokeprivilege object=\"t\" objecttype=\"table\" grantee=\"col_user\" privilege=\"UPDATE\"/>"));

		assertEquals(0, run.exit, run.toString());
		// id has no default ('-'): the 7 filled the existing row but was not left as the column
		// default.
		assertEquals("id integer 0 NO -, name character varying 30 YES 'n'::character varying, code character varying 5 YES -",
			PostgreSQL.query(schema, columns), run.toString());
		assertEquals("7", PostgreSQL.query(schema, "SELECT id FROM t"));
		assertEquals("0", PostgreSQL.query(schema, grants));

		run = run(schema, ROLLBACK);

		assertEquals(0, run.exit, run.toString());
		assertEquals(before, PostgreSQL.query(schema, columns), run.toString());
		// The revoked UPDATE grant is back after the rollback.
		assertEquals("1", PostgreSQL.query(schema, grants));
	}

	@Test
	public void dropRollbackObjectsByPrefix() throws Exception
	{
		String schema = PostgreSQL.schema("prefix");
		setUp(schema, "CREATE TABLE rb_a (id integer PRIMARY KEY); CREATE TABLE dep (id integer REFERENCES rb_a (id));"
			+ "CREATE TABLE rb_tree (id integer PRIMARY KEY, parent integer REFERENCES rb_tree (id));"
			+ "CREATE TABLE rb_b (id integer); CREATE TABLE rbxc (id integer); CREATE PROCEDURE rb_p() LANGUAGE sql AS 'SELECT 1';"
			+ "CREATE PROCEDURE keep_p() LANGUAGE sql AS 'SELECT 1'");

		Install run = run(schema, "<droprollbacktable prefix=\"rb_\"/><droprollbackprocedure prefix=\"rb_\"/>");

		assertEquals(0, run.exit, run.toString());
		// rb_a, rb_tree and rb_b are dropped, and so is dep, which references rb_a. rbxc stays, so
		// the underscore is matched as itself and not as a LIKE wildcard. dbreg tables are left
		// out of the listing.
		assertEquals("rbxc", PostgreSQL.query(schema, "SELECT string_agg(relname, ',') FROM pg_class WHERE relnamespace = '" + schema
			+ "'::regnamespace AND relkind = 'r' AND relname NOT LIKE 'dbreg%'"));
		// Only the rb_ procedure is dropped.
		assertEquals("keep_p", PostgreSQL.query(schema, "SELECT string_agg(proname, ',') FROM pg_proc WHERE pronamespace = '" + schema
			+ "'::regnamespace"));
	}

	@Test
	public void operationsUnsupportedOnDb2AreReported() throws Exception
	{
		String schema = PostgreSQL.schema("unsupported");
		setUp(schema, "CREATE TABLE t (id integer CONSTRAINT pk PRIMARY KEY, c integer); CREATE INDEX ix ON t (c)");

		Install run = run(schema, "<renametable old=\"t\" new=\"t2\"/><renamecolumn table=\"t\" old=\"c\" new=\"d\"/>"
			+ "<renameindex table=\"t\" old=\"ix\" new=\"ix2\"/><renameprimarykey old=\"pk\" new=\"pk2\"/>"
			+ "<renameuniqueconstraint old=\"pk\" new=\"pk2\"/><renamecheckconstraint old=\"pk\" new=\"pk2\"/>"
			+ "<renameforeignkey old=\"pk\" new=\"pk2\"/><renameprocedure old=\"p\" new=\"p2\"/><upgradeptht name=\"x\"/>"
			+ "<dropindex table=\"t\" name=\"ix\"/><dropprimarykey table=\"t\" name=\"pk\"/>");

		// Exit code 1 comes from the dropindex; the earlier unsupported actions are reported, and
		// Setup goes on past them.
		assertEquals(1, run.exit, run.toString());
		for (String what : new String[] { "renaming of tables", "renaming of columns", "renaming of indexes", "renaming of primary keys",
			"renaming of uniqueness constraints", "renaming of check constraints", "renaming of foreign keys", "renaming of procedures",
			"upgrading of persistent timed hashtables", "dropping of indexes" })
		{
			assertTrue(run.toString().contains("The " + what + " is not supported for the DB2LUW database platform."), what + "\n" + run);
		}
		// the unsupported drop is critical and ends Setup
		assertFalse(run.toString().contains("dropping of primary keys"), run.toString());
		// Both indexes remain, so the reported drop did nothing.
		assertEquals("ix,pk", PostgreSQL.query(schema, "SELECT string_agg(relname, ',' ORDER BY relname) FROM pg_class WHERE relnamespace = '"
			+ schema + "'::regnamespace AND relkind = 'i' AND relname NOT LIKE 'dbreg%'"));
	}
}
