/*
 * Runs small install scripts through Install in console mode against PostgreSQL and checks the
 * database afterwards, plus one direct call to DataSourceHelper.populate. Each script is written
 * into the per-test temporary directory, where the db2sql files named by a transaction's file
 * attribute are also placed. Every run is expected to exit 0 even when a statement or a datasource
 * fails, so failures are checked in the run's printed text.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.naming.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;
import belvidor.realtime.sdk.installfw.helpers.DataSourceHelper;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;

public class SqlTest
{
	/**
	 * JUnit fills this with a fresh temporary directory for each test; Install.write and the
	 * db2sql files go there.
	 */
	@TempDir
	File dir;

	/**
	 * A transaction's inline text (with properties) and file land in one commit; a failing
	 * statement is reported and nothing of its transaction is committed.
	 */
	@Test
	public void transactionsCommitWholeOrNothing() throws Exception
	{
		String schema = PostgreSQL.schema("sql_tx");
		// Written before the run because the first transaction's file attribute names it without
		// its extension.
		Files.writeString(new File(dir, "more.db2sql").toPath(), "INSERT INTO t VALUES (2);\nINSERT INTO t VALUES (3)");
		File file = Install.write(dir, "<property name=\"table\" value=\"t\"/>\n<sql>" + PostgreSQL.datasource("db", schema)
			+ "<transaction file=\"more\">CREATE TABLE ${table} (id INTEGER);\nINSERT INTO ${table} VALUES (1)</transaction></sql>\n"
			+ "<sql datasource=\"db\"><transaction>INSERT INTO t VALUES (4); INSERT INTO missing VALUES (5)</transaction></sql>");

		Install run = Install.run(null, file.getPath(), "-mode", "console");

		assertEquals(0, run.exit, run.toString());
		// Only 1, 2 and 3 count: the inline text creates t and inserts 1, and the file adds 2 and
		// 3. The second transaction's 4 is not kept because its other statement fails, so the sum
		// is 6.
		assertEquals("6", PostgreSQL.query(schema, "SELECT SUM(id) FROM t"));
		assertTrue(run.toString().contains("An exception occured while executing the previous SQL statements."), run.toString());
		assertTrue(run.toString().contains("missing"), run.toString());
	}

	/**
	 * A sqlserver datasource whose server does not answer is reported, and so is a nested datasource
	 * without a name.
	 */
	@Test
	public void datasourceErrorsAreReported() throws Exception
	{
		File file = Install.write(dir, "<sql><datasource name=\"ms\" type=\"sqlserver\" server=\"127.0.0.1\" port=\"1433\" database=\"d\""
			+ " username=\"u\" password=\"p\"/><transaction>SELECT 1</transaction></sql>\n"
			+ "<sql><datasource type=\"db2luw\" server=\"127.0.0.1\" port=\"1\" database=\"d\"/><transaction>SELECT 1</transaction></sql>");

		Install run = Install.run(null, file.getPath(), "-mode", "console");

		// Both datasource errors are reported without ending Setup, so the exit code stays 0.
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.toString().contains("Connection to 127.0.0.1:1433 refused"), run.toString());
		assertTrue(run.toString().contains("The datasource of the \"sql\" action has no name."), run.toString());
	}

	/**
	 * populate fills a data source from the bound one, and leaves the JVM-wide naming properties it
	 * is not given as they were.
	 */
	@Test
	public void populateKeepsThePropertiesItIsNotGiven() throws Exception
	{
		DataSourceHelper helper = DataSourceHelper.getInstance(null);
		helper.createDataSource("populated", "db2luw", "d", "127.0.0.1", 50000, "installfw", "s", "u", "p", null, null);
		DataSource datasource = new DataSource();
		datasource.setName("populated");
		// Set before populate so the test can see whether populate leaves them as they were.
		System.setProperty(Context.PROVIDER_URL, "url");
		System.setProperty("belvidor.jndi.encryption.provider", "provider");

		try
		{
			helper.populate(datasource, null, null);
			assertEquals("url", System.getProperty(Context.PROVIDER_URL));
			assertEquals("provider", System.getProperty("belvidor.jndi.encryption.provider"));
		}
		finally
		{
			// Cleared in finally so these JVM-wide values do not reach later tests, even when an
			// assertion fails.
			System.clearProperty(Context.PROVIDER_URL);
			System.clearProperty("belvidor.jndi.encryption.provider");
		}

		// Server and port come from the data source bound under the same name by createDataSource
		// above.
		assertEquals("127.0.0.1 50000", datasource.getServer() + " " + datasource.getPort());
	}
}
