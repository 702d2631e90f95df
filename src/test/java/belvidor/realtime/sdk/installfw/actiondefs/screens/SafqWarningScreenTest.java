/*
 * Builds two schemas with the tables the sink node warning reads, one with the
 * max_inflight_advices column and one without. It then drives the wizard over a warning screen for
 * each. The expected dump shows which nodes are listed, with which reconcile kind and in-flight
 * count.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.PostgreSQL;
import belvidor.realtime.sdk.installfw.WizardDriver;

/**
 * The sink node warning in the wizard (under Xvfb), on sink node tables in the DB2 stand-in.
 */
public class SafqWarningScreenTest
{
	@TempDir
	File dir;

	/**
	 * upgraded adds the max_inflight_advices column to tm_nodes; nodes holds extra INSERTs
	 * appended inside the same transaction.
	 */
	private static String tables(String schema, boolean upgraded, String nodes) throws Exception
	{
		return "<sql>" + PostgreSQL.datasource(schema, schema) + "<transaction>CREATE TABLE tm_nodes (node varchar(10), granularity integer"
			+ (upgraded ? ", max_inflight_advices integer" : "") + "); CREATE TABLE tm_sink_nodes (node varchar(10));"
			+ " CREATE TABLE tm_term_batch_lookup (node varchar(10)); CREATE TABLE tm_card_acceptor_batch_lookup (node varchar(10));"
			+ " CREATE TABLE tm_acquirer_batch_lookup (node varchar(10));" + nodes + "</transaction></sql>\n";
	}

	@Test
	public void warningListsSinkNodesOnlyBeforeTheUpgrade() throws Exception
	{
		String upgraded = PostgreSQL.schema("safq_new");
		String old = PostgreSQL.schema("safq_old");
		String body = tables(upgraded, true, " INSERT INTO tm_nodes VALUES ('X', 0); INSERT INTO tm_sink_nodes VALUES ('X')")
			+ tables(old, false, " INSERT INTO tm_nodes VALUES ('N1', 3), ('N2', 0), ('N3', 1), ('N4', 2), ('N5', 7), ('S', 0);"
				+ " INSERT INTO tm_sink_nodes VALUES ('N1'), ('N2'), ('N3'), ('N4'), ('N5');"
				+ " INSERT INTO tm_term_batch_lookup SELECT 'N2' FROM generate_series(1, 37);"
				+ " INSERT INTO tm_card_acceptor_batch_lookup SELECT 'N3' FROM generate_series(1, 4);"
				+ " INSERT INTO tm_acquirer_batch_lookup SELECT 'N4' FROM generate_series(1, 250)")
			+ "<safqwarningscreen>" + PostgreSQL.datasource("a", upgraded) + "</safqwarningscreen>\n"
			+ "<safqwarningscreen>" + PostgreSQL.datasource("b", old) + "</safqwarningscreen>\n<serverinfoscreen/>";

		// Next goes straight from the warning page to Server Information, so only one warning page
		// is shown. Its items are the old schema's nodes, and Back returns to it.
		String[] run = WizardDriver.run("page:Sink Node Configuration Warning;items:;press:Next;page:Server Information;press:Back;"
			+ "page:Sink Node Configuration Warning;items:;press:Cancel;shell:Cancel Setup;press:Yes", Install.write(dir, body), "graphical", "");

		assertEquals("0", run[0], run[1]);
		// N2's 37 terminal lookup rows give 37, while N3's 4 rows and N4's 250 rows are expected
		// as 10 and 100. N5's granularity 7 has no reconcile name, and S, not a sink node, is not
		// listed.
		String items = "ITEMS N1, Reconcile per Node, In-flight advices: 1|N2, Reconcile per Terminal, In-flight advices: 37|"
			+ "N3, Reconcile per Card Acceptor, In-flight advices: 10|N4, Reconcile per Acquirer, In-flight advices: 100|"
			+ "N5, Reconcile per null, In-flight advices: 10\n";
		// Three pieces means the item list was printed twice, on the first visit and after Back.
		assertEquals(3, run[1].split(items.replace("|", "\\|")).length, run[1]);
		assertTrue(run[1].contains("PAGE Sink Node Configuration Warning | Note the following changes to the Belvidor Realtime Framework"
			+ " database. | Next Cancel"), run[1]);
	}
}
