/*
 * Checks the wizard's screens through WizardDriver, which plays a semicolon-separated script of
 * waits, typing and presses and returns the exit code and a text dump of pages, shells and
 * properties. The graphical runs cover navigation, validation dialogs, cancelling, failing actions
 * and the license check. The console and silent runs use the same install files without a script.
 * Most counts are taken by splitting the dump on a marker, so a split length of n means the marker
 * appeared n - 1 times.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.WizardDriver;

/**
 * The wizard in graphical mode (under Xvfb), driven by WizardDriver, and the same screens in
 * console and silent mode.
 */
public class WizardTest
{
	/**
	 * Two screens, a progress step setting a and b, and a finish screen; several tests share this
	 * install.
	 */
	private static final String SCREENS = "<serverinfoscreen/>\n<currencyscreen property=\"cur\"/>\n"
		+ "<progress><property name=\"a\" value=\"1\"/><property name=\"b\" value=\"2\"/></progress>\n<finishscreen/>";

	/**
	 * The tokennumber zz makes the property action fail, which brings up the Error dialog with its
	 * Retry, Ignore and Abort choices.
	 */
	private static final String FAILING = "<progress><property name=\"x\" value=\"a b\" tokennumber=\"zz\"/></progress>\n<finishscreen/>";

	@TempDir
	File dir;

	@Test
	public void wizardShowsTheScreensInOrder() throws Exception
	{
		// An empty and then an unresolvable host name are tried before localhost; Back from
		// Currency must land on Server Information again.
		String[] run = WizardDriver.run("page:Server Information;text:;page:Server Information;text:no.such.host.invalid;"
			+ "press:Next;shell:Server Information;press:OK;page:Server Information;text:localhost;press:Next;"
			+ "page:Currency;press:Back;page:Server Information;press:Next;page:Currency;combo:Euro (978);press:Next;"
			+ "page:Installation Complete;press:Finish", Install.write(dir, SCREENS), "graphical", "");

		assertEquals("0", run[0], run[1]);
		// With the host field empty the page lists only Cancel as a button.
		assertTrue(run[1].contains("PAGE Server Information | Enter a host name. | Cancel\n"), run[1]);
		assertTrue(run[1].contains("PAGE Currency | Choose the default currency. | Back Next Cancel\n"), run[1]);
		// Five pieces means four Server Information pages: at the start, after the empty text,
		// after the error dialog and after Back.
		assertEquals(5, run[1].split("PAGE Server Information").length, run[1]);
		// The unresolvable host never becomes the value of a property.
		assertFalse(run[1].contains("no.such.host.invalid\""), run[1]);
		assertTrue(run[1].contains("\"server.hostname\" -> \"localhost\""), run[1]);
		assertTrue(run[1].contains("\"cur\" -> \"978\""), run[1]);
		assertTrue(run[1].contains("\"b\" -> \"2\""), run[1]);
		assertTrue(run[1].contains("PAGE Installation Complete | The Installation of Test 1.0 was successful. | Finish\n"), run[1]);
	}

	@Test
	public void failingActionOffersRetryIgnoreAndAbort() throws Exception
	{
		File file = Install.write(dir, FAILING);
		// Retry runs the property again and it fails again; Ignore goes on, and the double-click
		// on item 0 of the finish page opens the Error shell once more.
		String[] run = WizardDriver.run("shell:Error;page:Install in Progress;press:Retry;shell:Error;press:Ignore;"
			+ "page:Installation Complete;dblclick:0;shell:Error;press:OK;press:Finish", file, "graphical", "");

		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("PAGE Install in Progress | Please wait while Setup performs the Install of Test 1.0. | Cancel\n"), run[1]);
		// Three pieces: the property ran twice, the first time and on Retry.
		assertEquals(3, run[1].split("Executing component \"property\"").length, run[1]);
		assertTrue(run[1].contains("PAGE Installation Complete | The Installation of Test 1.0 finished with 1 problem(s). | Finish\n"), run[1]);

		// Declining the Abort confirmation returns to the Error dialog; confirming ends Setup with
		// exit code 1.
		run = WizardDriver.run("shell:Error;press:Abort;shell:Abort Installation;press:No;shell:Error;press:Abort;"
			+ "shell:Abort Installation;press:Yes", file, "graphical", "");
		assertEquals("1", run[0], run[1]);
	}

	@Test
	public void cancelAsksForConfirmation() throws Exception
	{
		// Closing the window asks the same confirmation as Cancel, and No keeps the wizard on its
		// page.
		String[] run = WizardDriver.run("page:Server Information;close:;shell:Cancel Setup;press:No;"
			+ "page:Server Information;press:Cancel;shell:Cancel Setup;press:Yes", Install.write(dir, SCREENS), "graphical", "");

		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("Setup has been cancelled by the user."), run[1]);
		// Cancelled before Next, so no host name was stored.
		assertFalse(run[1].contains("server.hostname"), run[1]);
	}

	@Test
	public void licenseScreenRefusesInEveryMode() throws Exception
	{
		File file = Install.write(dir, "<licensescreen property=\"lic\"/>\n<property name=\"after\" value=\"1\"/>");
		// Next with no license file chosen raises the validation error; the details are shown and
		// the page is offered again.
		String[] run = WizardDriver.run("page:License;press:Next;shell:License File Validation Error;press:Details;press:OK;"
			+ "page:License;press:Cancel;shell:Cancel Setup;press:Yes", file, "graphical", "");

		assertEquals("0", run[0], run[1]);
		// Two License pages, before and after the error dialog.
		assertEquals(3, run[1].split("PAGE License \\| Choose the license file for Test 1.0. \\| Next Cancel\n").length, run[1]);
		assertFalse(run[1].contains("\"lic\""), run[1]);

		// Without a screen the license check still fails: exit 1, and the following property is
		// never set.
		for (String mode : new String[] { "console", "silent" })
		{
			run = WizardDriver.run(null, file, mode, "");
			assertEquals("1", run[0], run[1]);
			assertTrue(run[1].contains("is not valid"), run[1]);
			assertFalse(run[1].contains("\"after\""), run[1]);
		}
	}

	@Test
	public void finishShownAgainKeepsTheLicenseCheck() throws Exception
	{
		// Back to the finish screen and Finish there shows the licence screen again, whose Cancel
		// works after the finish screen disabled it.
		String[] run = WizardDriver.run("page:Installation Complete;press:Finish;page:License;press:Next;shell:License File Validation Error;"
			+ "press:OK;press:Back;page:Installation Complete;press:Finish;page:License;press:Cancel;shell:Cancel Setup;press:Yes",
			Install.write(dir, "<finishscreen/>\n<licensescreen property=\"lic\"/>\n<property name=\"after\" value=\"1\"/>"), "graphical", "");

		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("Setup has been cancelled by the user.") && !run[1].contains("\"after\""), run[1]);
	}

	@Test
	public void databaseScreensShowEveryRowAndCheckTheLocation() throws Exception
	{
		// The DB2 data source screen skips its availability check. The SQL Server database screen
		// reports the given file locations as missing and stays on its page.
		String[] run = WizardDriver.run("page:Data Source: Test;press:Next;page:Database: Test;press:Next;shell:Location does not exist;"
			+ "press:OK;page:Database: Test;press:Cancel;shell:Cancel Setup;press:Yes", Install.write(dir,
			"<datasource id=\"db2\" type=\"db2\" database=\"shop\" schema=\"s\" username=\"u\" password=\"p\"/>\n"
			+ "<datasource id=\"mssql\" type=\"sqlserver\" server=\"127.0.0.1\" database=\"shop\" username=\"u\" password=\"p\"/>\n"
			+ "<datasourcescreen checkavailability=\"false\"><datasource refid=\"db2\"/></datasourcescreen>\n"
			+ "<databasescreen><datasource refid=\"mssql\"/><database datadevicefilename=\"shop_data.mdf\" logdevicefilename=\"shop_log.ldf\"/></databasescreen>"),
			"graphical", "");

		assertEquals("0", run[0], run[1]);
		// Four pieces: the Data Source page, and the Database page twice, before and after the
		// location error.
		assertEquals(4, run[1].split("PAGE Data").length, run[1]);
		assertEquals(-1, run[1].indexOf("| CUT"), run[1]);
	}

	@Test
	public void unattendedModesSkipTheScreensWithoutDisplay() throws Exception
	{
		File file = Install.write(dir, SCREENS);

		for (String mode : new String[] { "console", "silent" })
		{
			String[] run = WizardDriver.run(null, file, mode, "");
			assertEquals("0", run[0], run[1]);
			assertTrue(run[1].contains("The Installation of Test 1.0 was successful."), run[1]);
			assertFalse(run[1].contains("server.hostname"), run[1]);
		}

		// The console answer i is read for the failing property, and Setup finishes with one
		// problem.
		String[] run = WizardDriver.run(null, Install.write(dir, FAILING), "console", "i\n");
		assertTrue(run[1].contains("The Installation of Test 1.0 finished with 1 problem(s)."), run[1]);
	}
}
