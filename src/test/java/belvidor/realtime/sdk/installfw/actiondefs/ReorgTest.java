/*
 * Runs reorg and rebindprocsandpackages first against a SQL Server datasource, then against a DB2
 * one backed by a PostgreSQL schema. The SQL Server runs must finish without errors. The DB2 runs
 * must clear the schema's rows in sysibmadm.reorg_pending and call the rebind procedure once with
 * the schema name.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;

/**
 * Reorg and rebind on the DB2 stand-in, and their skipping on SQL Server.
 */
public class ReorgTest
{
	@TempDir
	File dir;

	@Test
	public void reorgAndRebindRunOnDb2Only() throws Exception
	{
		String schema = PostgreSQL.schema("reorg");
		// the first connection loads the catalog of the stand-in
		File file = Install.write(dir, "<sql>" + PostgreSQL.datasource("db", schema) + "<transaction>CREATE TABLE t1 (id integer);"
			+ " CREATE TABLE t2 (id integer); CREATE TABLE t3 (id integer); CREATE TABLE calls (arg varchar(40));"
			+ " CREATE PROCEDURE mnt_fix_invalid_pkgs_n_procs(s varchar) LANGUAGE sql AS 'INSERT INTO calls VALUES (s)';"
			+ " INSERT INTO sysibmadm.reorg_pending VALUES ('" + schema + "', 'T1'), ('" + schema + "', 'T3')</transaction></sql>"
			+ "<sql><datasource name=\"ms\" type=\"sqlserver\" server=\"127.0.0.1\" port=\"1433\" database=\"d\" username=\"u\" password=\"p\"/></sql>"
			+ "<reorg datasource=\"ms\"/><rebindprocsandpackages datasource=\"ms\"/>"
			+ "<reorg>" + PostgreSQL.datasource("db", schema) + "</reorg><rebindprocsandpackages datasource=\"db\"/>");

		Install run = Install.run(null, file.getPath(), "-mode", "console");

		assertEquals(0, run.exit, run.toString());
		// query returns null when no row matches, so the rows for both T1 and T3 must be gone.
		assertEquals(null, PostgreSQL.query(schema, "SELECT tabname FROM sysibmadm.reorg_pending WHERE tabschema = '" + schema + "'"));
		// string_agg joins the argument of every call, so exactly one call, with the schema name,
		// is expected.
		assertEquals(schema, PostgreSQL.query(schema, "SELECT string_agg(arg, ',') FROM calls"));
		assertFalse(run.toString().contains("[Error]"), run.toString());
	}
}
