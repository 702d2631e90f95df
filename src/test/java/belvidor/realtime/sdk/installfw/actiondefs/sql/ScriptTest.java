package belvidor.realtime.sdk.installfw.actiondefs.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;

/**
 * Database scripts on the DB2 stand-in: what a script creates and records, and the rollback and
 * uninstall that undo it.
 */
public class ScriptTest
{
	private static final String SCRIPT = "<dbscript>\n"
		+ "<object type=\"table\" name=\"${t}\" version=\"2.0\"><pre>CREATE TABLE log (msg varchar(20))</pre>\n"
		+ "<definition>\nCREATE TABLE ${t} (id integer NOT NULL,\n name varchar(20), code varchar(5))\n</definition>\n"
		+ "<column name=\"email\">ALTER TABLE ${t} ADD COLUMN email varchar(40)</column>\n"
		+ "<primarykey name=\"pk_cust\">ALTER TABLE ${t} ADD CONSTRAINT pk_cust PRIMARY KEY (id)</primarykey>\n"
		+ "<constraint name=\"uq_cust\">ALTER TABLE ${t} ADD CONSTRAINT uq_cust UNIQUE (code)</constraint>\n"
		+ "<constraint name=\"ck_cust\">ALTER TABLE ${t} ADD CONSTRAINT ck_cust CHECK (id > 0)</constraint>\n"
		+ "<index name=\"ix_cust\">CREATE INDEX ix_cust ON ${t} (name)</index>\n"
		+ "<privilege grantee=\"script_user\" type=\"SELECT\"/></object>\n"
		+ "<object type=\"table\" name=\"ord\"><definition>CREATE TABLE ord (cust integer)</definition>\n"
		+ "<foreignkey name=\"fk_ord\">ALTER TABLE ord ADD CONSTRAINT fk_ord FOREIGN KEY (cust) REFERENCES cust (id)</foreignkey></object>\n"
		+ "<object type=\"view\" name=\"v_cust\"><definition>CREATE VIEW v_cust AS SELECT id FROM cust</definition>\n"
		+ "<privilege grantee=\"script_user\" type=\"SELECT\"/></object>\n"
		+ "<object type=\"function\" name=\"f_up\"><definition>CREATE FUNCTION f_up() RETURNS trigger LANGUAGE plpgsql\n"
		+ "AS 'BEGIN NEW.name := upper(NEW.name); RETURN NEW; END'</definition></object>\n"
		+ "<object type=\"trigger\" name=\"t_cust\"><definition>CREATE TRIGGER t_cust BEFORE INSERT ON cust FOR EACH ROW EXECUTE FUNCTION f_up()"
		+ "</definition></object>\n"
		+ "<object type=\"procedure\" name=\"p_log\"><definition><![CDATA[CREATE PROCEDURE p_log() LANGUAGE sql AS $$ INSERT INTO log VALUES ('p') $$"
		+ "]]></definition><privilege grantee=\"script_user\" type=\"EXECUTE\"/></object>\n"
		+ "<object type=\"sql\" name=\"seed\"><condition negated=\"true\">SELECT 1 FROM cust WHERE id = 1</condition>\n"
		+ "<definition>INSERT INTO cust (id, name, code) VALUES (1, 'ann', 'A')</definition></object>\n"
		+ "<object type=\"sql\" name=\"none\"><condition>SELECT 1 FROM cust WHERE id = 9</condition>\n"
		+ "<definition>INSERT INTO log VALUES ('none')</definition></object>\n"
		+ "<object type=\"sql\" name=\"old\" version=\"1.0\"><definition>INSERT INTO log VALUES ('old')</definition></object>\n"
		+ "<object type=\"data\" name=\"more\"><definition>\nINSERT INTO cust (id, name, code) VALUES (2, 'bo', 'B');\n"
		+ "INSERT INTO cust (id, name, code) VALUES (3, 'cy', 'C');\n</definition><post>INSERT INTO log VALUES ('post')</post></object>\n"
		+ "<object type=\"data\" name=\"recode\"><condition>SELECT 1 FROM cust WHERE code = 'B'</condition>\n"
		+ "<backup installtable=\"cust\" backuptable=\"cust_bak\">INSERT INTO cust_bak SELECT * FROM cust</backup>\n"
		+ "<install>UPDATE cust SET code = lower(code)</install><rollback>UPDATE cust SET code = upper(code)</rollback></object>\n"
		+ "</dbscript>";

	@TempDir
	File dir;

	private Install run(String schema, String registry) throws Exception
	{
		File file = Install.write(dir, "<property name=\"previous.version\" value=\"1.0\"/><property name=\"t\" value=\"cust\"/>"
			+ "<sql>" + PostgreSQL.datasource(schema, schema) + "<registry>" + registry + "</registry></sql>");
		return Install.run(null, file.getPath(), "-mode", "console");
	}

	private static String objects(String schema) throws Exception
	{
		return PostgreSQL.query(schema, "SELECT string_agg(name, ',' ORDER BY name) FROM (SELECT relname AS name FROM pg_class"
			+ " WHERE relnamespace = '" + schema + "'::regnamespace AND relkind IN ('r', 'v', 'i')"
			+ " UNION ALL SELECT proname FROM pg_proc WHERE pronamespace = '" + schema + "'::regnamespace"
			+ " UNION ALL SELECT conname FROM pg_constraint WHERE connamespace = '" + schema + "'::regnamespace"
			+ " UNION ALL SELECT tgname FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid WHERE NOT tgisinternal AND c.relnamespace = '"
			+ schema + "'::regnamespace) o WHERE name NOT LIKE 'dbreg%'");
	}

	@Test
	public void scriptCreatesObjectsThatRollbackAndUninstallRemove() throws Exception
	{
		Files.writeString(new File(dir, "objects.db2sql").toPath(), SCRIPT);
		try (Connection cn = PostgreSQL.connect(); Statement stmt = cn.createStatement())
		{
			stmt.execute("DROP ROLE IF EXISTS script_user");
			stmt.execute("CREATE ROLE script_user");
		}
		String begin = "<begininstall application=\"app\" instance=\"i\" version=\"2.0\"/>";
		String[] undo = { "<beginrollback application=\"app\" instance=\"i\" version=\"2.0\"/><rollback/><endrollback/>",
			"<uninstall application=\"app\" instance=\"i\"/>" };
		for (int i = 0; i < undo.length; i++)
		{
			String schema = PostgreSQL.schema("script_" + i);
			Install run = run(schema, begin + "<script file=\"objects\"/><endinstall/>");

			assertEquals(0, run.exit, run.toString());
			assertEquals("ck_cust,cust,cust_bak,f_up,fk_ord,ix_cust,log,ord,p_log,pk_cust,pk_cust,t_cust,uq_cust,uq_cust,v_cust",
				objects(schema), run.toString());
			assertEquals("1 ANN a|2 BO b|3 CY c", PostgreSQL.query(schema, "SELECT string_agg(id || ' ' || name || ' ' || code, '|' ORDER BY id) FROM cust"));
			assertEquals("post", PostgreSQL.query(schema, "SELECT string_agg(msg, ',') FROM log"));
			assertEquals("3", PostgreSQL.query(schema, "SELECT count(*) FROM cust_bak"));
			assertEquals("cust select,p_log execute,v_cust select", PostgreSQL.query(schema, "SELECT string_agg(lower(t), ',' ORDER BY t) FROM ("
				+ "SELECT tabname || ' SELECT' AS t FROM syscat.tabauth WHERE grantee = 'SCRIPT_USER' AND selectauth = 'Y' AND tabschema = '" + schema
				+ "' UNION ALL SELECT routinename || ' EXECUTE' FROM syscat.routines r JOIN syscat.routineauth a ON a.specificname = r.specificname"
				+ " WHERE grantee = 'SCRIPT_USER' AND routineschema = '" + schema + "') g"));

			run = run(schema, undo[i]);

			assertEquals(0, run.exit, run.toString());
			// the pre SQL and the backup table are not recorded
			assertEquals("cust_bak,log", objects(schema), run.toString());
		}
		assertEquals("ROLLED_BACK", PostgreSQL.query("script_0", "SELECT state FROM dbreg_revisions"));
		assertEquals("UNINSTALLED", PostgreSQL.query("script_1", "SELECT state FROM dbreg_revisions"));
	}

	@Test
	public void scriptErrorsAreReported() throws Exception
	{
		String schema = PostgreSQL.schema("script_err");
		Files.writeString(new File(dir, "bad.db2sql").toPath(), "<dbscript><object type=\"table\" name=\"a\"><definition>CREATE TABLE a (</definition>"
			+ "</object><object type=\"table\" name=\"b\"><definition>CREATE TABLE b (id integer)</definition></object></dbscript>");
		Files.writeString(new File(dir, "unknown.db2sql").toPath(), "<dbscript><object type=\"table\" name=\"a\"><colum name=\"c\"/></object></dbscript>");

		Install run = run(schema, "<script file=\"bad\"/><script file=\"unknown\"/><script file=\"missing\"/><script resource=\"missing\"/>");

		assertEquals(0, run.exit, run.toString());
		assertTrue(run.toString().contains("during the installation of a database object of type \"TABLE\" with the name \"a\""), run.toString());
		assertEquals("b", objects(schema));
		assertTrue(run.toString().contains("An I/O exception occured while attempting to parse the SQL script file \"unknown\"."), run.toString());
		assertTrue(run.toString().contains("Unknown element \"colum\""), run.toString());
		assertTrue(run.toString().contains("SQL script file \"missing.db2sql\" not found."), run.toString());
		assertTrue(run.toString().contains("The SQL script resource \"missing.db2sql\" could not be found for processing."), run.toString());
		assertNull(PostgreSQL.query(schema, "SELECT revision_id FROM dbreg_object_defns WHERE description = 'CREATE TABLE: b'"));
	}
}
