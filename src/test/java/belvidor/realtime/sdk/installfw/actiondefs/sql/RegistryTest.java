/*
 * Records install revisions in the dbreg tables of a PostgreSQL schema and checks that rollback
 * and uninstall remove what was recorded. The first two tests go through install files with
 * begininstall, script, rollback and uninstall actions. The third calls DatabaseRegistryHelper
 * directly, in the order a run would: beginInstall, step numbers, statements and objects,
 * endInstall, then beginRollback and rollback.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;
import belvidor.realtime.sdk.installfw.helpers.DataSourceHelper;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.NullProgressMonitor;

/**
 * The database registry: revisions, and the replay of what they recorded on rollback and
 * uninstall.
 */
public class RegistryTest
{
	/**
	 * Two tables and a view on t1; the view is what the dependant-object rollback removes.
	 */
	private static final String SCRIPT = "<dbscript><object type=\"table\" name=\"t1\"><definition>CREATE TABLE t1 (id integer)</definition></object>"
		+ "<object type=\"table\" name=\"t2\"><definition>CREATE TABLE t2 (id integer)</definition></object>"
		+ "<object type=\"view\" name=\"v1\"><definition>CREATE VIEW v1 AS SELECT id FROM t1</definition></object></dbscript>";

	@TempDir
	File dir;

	private Install run(String schema, String registry) throws Exception
	{
		File file = Install.write(dir, "<sql>" + PostgreSQL.datasource("db", schema) + "<registry>" + registry + "</registry></sql>");
		return Install.run(null, file.getPath(), "-mode", "console");
	}

	private static String tables(String schema) throws Exception
	{
		// Tables and views of the schema, without the dbreg bookkeeping tables.
		return PostgreSQL.query(schema, "SELECT string_agg(relname, ',' ORDER BY relname) FROM pg_class WHERE relnamespace = '" + schema
			+ "'::regnamespace AND relkind IN ('r', 'v') AND relname NOT LIKE 'dbreg%'");
	}

	/**
	 * An install revision is recorded; a rollback replays first the dependant objects only, then
	 * the included ones (pattern and version), then the rest, and closes the revision.
	 */
	@Test
	public void rollbackReplaysWhatTheRevisionRecorded() throws Exception
	{
		String schema = PostgreSQL.schema("reg_rb");
		Files.writeString(new File(dir, "objs.db2sql").toPath(), SCRIPT);
		String begin = "<begininstall application=\"app\" version=\"1.0\"/>";

		// The script is recorded in one run and the revision is ended in a second run with the
		// same begininstall. The single revision 1 below shows that the revision stays open across
		// runs until endinstall.
		Install run = run(schema, begin + "<script file=\"objs\"/>");
		run = run(schema, begin + "<endinstall/>");

		assertEquals(0, run.exit, run.toString());
		// Without an instance attribute the instance name equals the application name, giving 1
		// app app 1.0 INSTALLED.
		assertEquals("1 app app 1.0 INSTALLED", PostgreSQL.query(schema, "SELECT string_agg(revision_id || ' ' || application_name || ' '"
			+ " || instance_name || ' ' || version || ' ' || state, ',') FROM dbreg_revisions"));
		assertEquals("t1,t2,v1", tables(schema));

		// rollbackdependantobjects removes v1. The include pattern asks for version 2.0, so t2,
		// recorded under 1.0, stays.
		run = run(schema, "<beginrollback application=\"app\" version=\"1.0\"/><rollbackdependantobjects/>"
			+ "<rollback><include name=\"*T2* (2.0)\"/></rollback>");

		assertEquals("t1,t2", tables(schema), run.toString());

		// This pattern with version 1.0 matches t2 and removes it; t1 is still left.
		run = run(schema, "<beginrollback application=\"app\" version=\"1.0\"/><rollback><include name=\"APP.*t2 (1.0)\"/></rollback>");

		assertEquals("t1", tables(schema), run.toString());

		run = run(schema, "<beginrollback application=\"app\" version=\"1.0\"/><rollback/><endrollback/>");

		assertEquals(0, run.exit, run.toString());
		// The full rollback removes t1 too, and string_agg over no rows gives null.
		assertEquals(null, tables(schema), run.toString());
		assertEquals("ROLLED_BACK", PostgreSQL.query(schema, "SELECT state FROM dbreg_revisions"));
		assertEquals("ROLLED_BACK", PostgreSQL.query(schema, "SELECT DISTINCT state FROM dbreg_object_defns"));
	}

	/**
	 * Uninstall replays the uninstall steps of the installed revisions of one instance only.
	 */
	@Test
	public void uninstallTakesTheInstalledRevisionsOfTheInstance() throws Exception
	{
		String schema = PostgreSQL.schema("reg_un");
		// Instance a gets t1 and t3 with the view cut out; instance b gets t4, t2 and v2, a view
		// on t4.
		Files.writeString(new File(dir, "a.db2sql").toPath(), SCRIPT.replace("t2", "t3").replaceAll("<object type=\"view\".*</object>", ""));
		Files.writeString(new File(dir, "b.db2sql").toPath(), SCRIPT.replace("t1", "t4").replace("v1", "v2"));

		Install run = run(schema, "<begininstall application=\"app\" instance=\"a\" version=\"1.0\"/><script file=\"a\"/><endinstall/>"
			+ "<begininstall application=\"app\" instance=\"b\" version=\"1.0\"/><script file=\"b\"/><endinstall/>"
			+ "<uninstall application=\"app\" instance=\"b\"/>");

		assertEquals(0, run.exit, run.toString());
		// Only b's t4, t2 and v2 are gone; a's t1 and t3 stay.
		assertEquals("t1,t3", tables(schema), run.toString());
		// Both revisions are kept: a is still INSTALLED and b is marked UNINSTALLED.
		assertEquals("a INSTALLED,b UNINSTALLED", PostgreSQL.query(schema, "SELECT string_agg(instance_name || ' ' || state, ',' ORDER BY 1)"
			+ " FROM dbreg_revisions"));
	}

	/**
	 * The helper's own recording: new step numbers, statements kept in order and long SQL in
	 * fragments; a rollback replays the highest step first.
	 */
	@Test
	public void recordedStepsReplayInOrder() throws Exception
	{
		String schema = PostgreSQL.schema("reg_steps");
		// Binds a db2luw data source named steps at the PostgreSQL port so the helper can be got
		// by that name.
		DataSourceHelper.getInstance(null).createDataSource("steps", "db2luw", "steps", "127.0.0.1", PostgreSQL.port(), "installfw", schema,
			"installfw", "installfw", null, null);
		DatabaseRegistryHelper helper = DatabaseRegistryHelper.getInstance("steps");
		// The two lines form one statement, so the column list split between them still creates
		// log.
		helper.executeSQLLines(new String[] { "CREATE TABLE log (n serial,", "msg text)" });
		String long_text = "x".repeat(4500);

		// The three-argument call creates the handler that the no-argument getInstallHandler at
		// endInstall returns; getRollbackHandler below follows the same order.
		helper.getInstallHandler("app", "app", "1.0").beginInstall();
		assertTrue(helper.hasActiveRevisions());
		int first = helper.getNextStepNumber();
		// addSQLStatement gives the statement number under which addSQLFragment stores the text
		// for the given step.
		helper.addSQLFragment(first, helper.addSQLStatement(first), "INSERT INTO log (msg) VALUES ('" + long_text + "')");
		helper.addSQLFragment(first, helper.addSQLStatement(first), "INSERT INTO log (msg) VALUES ('second')");
		helper.addObject("TABLE", "first", first, -1);
		int next = helper.getNextStepNumber();
		helper.addSQLFragment(next, helper.addSQLStatement(next), "INSERT INTO log (msg) VALUES ('third')");
		helper.addObject("view", "next", next, -1);
		helper.getInstallHandler().endInstall();
		assertFalse(helper.hasActiveRevisions());

		assertTrue(next > first);
		// The statement of over 4500 characters is kept as three fragments under statement 1 of
		// the first step.
		assertEquals("3", PostgreSQL.query(schema, "SELECT count(*) FROM dbreg_sql_fragments WHERE stmt_num = 1 AND step_num = " + first));
		// The object added as view is recorded with install mode dependant.
		assertEquals("dependant", PostgreSQL.query(schema, "SELECT install_mode FROM dbreg_object_defns WHERE description = 'next'"));

		helper.getRollbackHandler("app", "app", "1.0").beginRollback();
		helper.getRollbackHandler().rollback(new NullProgressMonitor());

		// ORDER BY n gives the replay order. third, from the higher step, comes first; within the
		// first step the long insert, shown by its length 4500, runs before second.
		assertEquals("third,4500,second", PostgreSQL.query(schema, "SELECT string_agg(CASE WHEN length(msg) > 10 THEN length(msg)::text"
			+ " ELSE msg END, ',' ORDER BY n) FROM log"));
	}
}
