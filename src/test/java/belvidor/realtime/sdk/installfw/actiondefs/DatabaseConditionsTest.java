/*
 * Checks the three database conditions that dependency elements can hold, against PostgreSQL
 * schemas. cond_on holds objects that signal enabled, cond_off holds the same objects signalling
 * disabled, and cond_none holds none of them. Each warning dependency's message is expected in the
 * output only when its condition answers false.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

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

/**
 * The database conditions in dependencies, against a schema with the product's objects and one
 * without them.
 */
public class DatabaseConditionsTest
{
	@TempDir
	File dir;

	/**
	 * Wraps a condition element, which contains a datasource element, in a dependency of severity
	 * warning whose message names the expected outcome.
	 */
	private static String dependency(String message, String condition, String datasource)
	{
		return "<dependency message=\"" + message + "\" severity=\"warning\"><" + condition + ">" + datasource + "</" + condition
			+ "></dependency>";
	}

	@Test
	public void conditionsAnswerFromTheDatabase() throws Exception
	{
		String on = PostgreSQL.schema("cond_on");
		String off = PostgreSQL.schema("cond_off");
		try (Connection cn = PostgreSQL.connect(); Statement stmt = cn.createStatement())
		{
			for (String schema : new String[] { on, off })
			{
				// The function returns 1 in cond_on and 2 in cond_off; only the 1 is expected to
				// count as the audit trail being active.
				stmt.execute("CREATE FUNCTION " + schema + ".at_is_monitoring_enabled(v varchar) RETURNS integer LANGUAGE sql AS 'SELECT "
					+ (schema.equals(on) ? 1 : 2) + "'");
				stmt.execute("CREATE TABLE " + schema + ".scheduled_jobs (job_name varchar(200), enabled integer)");
				// The subscriber job row is enabled (1) in cond_on and disabled (0) in cond_off.
				stmt.execute("INSERT INTO " + schema + ".scheduled_jobs VALUES ('/belvidor/realtime/configmigrator/subscriber', "
					+ (schema.equals(on) ? 1 : 0) + ")");
			}
			stmt.execute("CREATE FUNCTION " + on + ".cm_f() RETURNS trigger LANGUAGE plpgsql AS 'BEGIN RETURN NEW; END'");
			// The publisher condition is expected to be true for the trigger cm_upd_jobs in
			// cond_on and false for xcm_ins_jobs in cond_off; both triggers use cond_on's
			// function.
			stmt.execute("CREATE TRIGGER cm_upd_jobs AFTER UPDATE ON " + on + ".scheduled_jobs FOR EACH ROW EXECUTE FUNCTION " + on + ".cm_f()");
			stmt.execute("CREATE TRIGGER xcm_ins_jobs AFTER UPDATE ON " + off + ".scheduled_jobs FOR EACH ROW EXECUTE FUNCTION " + on + ".cm_f()");
		}
		// cond_none is created empty, with no function, table or trigger.
		String none = PostgreSQL.schema("cond_none");
		StringBuilder body = new StringBuilder("<dependencies>");
		String[] conditions = { "audittrailenabled", "configmigratorpublisherenabled", "configmigratorsubscriberenabled" };
		for (String condition : conditions)
		{
			body.append(dependency("yes-" + condition, condition, PostgreSQL.datasource("on", on)));
			body.append(dependency("no-" + condition, condition, PostgreSQL.datasource("off", off)));
		}
		// In the empty schema the subscriber condition must answer false, so its message shows.
		// The audit check instead fails with an error, and the run still exits 0.
		body.append(dependency("none-subscriber", "configmigratorsubscriberenabled", PostgreSQL.datasource("none", none)));
		body.append(dependency("none-audit", "audittrailenabled", PostgreSQL.datasource("none", none)));
		body.append("</dependencies>");

		Install run = Install.run(null, Install.write(dir, body.toString()).getPath(), "-mode", "console");

		assertEquals(0, run.exit, run.toString());
		for (String condition : conditions)
		{
			assertFalse(run.out.contains("yes-" + condition), run.toString());
			assertTrue(run.out.contains("no-" + condition), run.toString());
		}
		assertTrue(run.out.contains("none-subscriber"), run.toString());
		// a missing function is an error, not a false answer
		assertTrue(run.toString().contains("Error occurred while determining whether the audit trail is active or not."), run.toString());
	}
}
