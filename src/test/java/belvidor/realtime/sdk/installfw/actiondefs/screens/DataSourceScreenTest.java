/*
 * Drives the data source and database screens of the graphical wizard with a password that is
 * first wrong and then right. The first test starts a second JVM on this class's main, where a
 * robot thread finds widgets on the SWT display that Main opens and presses them. The second test
 * uses WizardDriver with a script of steps. Both tests pass only when the later sql action creates
 * its table through the data source the screen corrected.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.Install;
import belvidor.realtime.sdk.installfw.Main;
import belvidor.realtime.sdk.installfw.PostgreSQL;
import belvidor.realtime.sdk.installfw.WizardDriver;

public class DataSourceScreenTest
{
	@TempDir
	File dir;

	/**
	 * Under Xvfb, the data source screen edits the shared data source: a wrong password is
	 * reported by the connection test, the corrected one connects, and the later &lt;sql&gt; uses
	 * it. The database screen is skipped for DB2.
	 */
	@Test
	public void connectionTestReportsWrongPasswordThenConnects() throws Exception
	{
		String schema = PostgreSQL.schema("screen_ds");
		// The shared datasource gets id ds so the three actions can refer to it, and its password
		// is made wrong so the first connection test fails.
		File file = Install.write(dir, PostgreSQL.datasource("db", schema).replace("<datasource ", "<datasource id=\"ds\" ")
			.replace("password=\"installfw\"", "password=\"wrong\"")
			+ "<datasourcescreen><datasource refid=\"ds\"/></datasourcescreen>\n"
			+ "<databasescreen><datasource refid=\"ds\"/><database/></databasescreen>\n"
			+ "<sql><datasource refid=\"ds\"/><transaction>CREATE TABLE edited (id INTEGER)</transaction></sql>");

		// A separate JVM on this class's main runs Main with its own UI thread. Its output goes to
		// out.txt, which the assertions print when they fail.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), DataSourceScreenTest.class.getName(), file.getPath()));
		File output = new File(dir, "out.txt");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// Closing stdin ends the child's input at once, so a read from it does not wait.
		process.getOutputStream().close();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		// Forcibly ending the process after the 120 second wait makes sure no hung child JVM is
		// left; the assertion on ended reports that case.
		process.destroyForcibly().waitFor();
		String out = Files.readString(output.toPath());

		assertTrue(ended, out);
		assertEquals(0, process.exitValue(), out);
		// The robot prints this line when it closes the error dialog, so it shows the wrong
		// password was reported.
		assertTrue(out.contains("dialog: Data Source Error"), out);
		assertEquals("edited", PostgreSQL.query(schema, "SELECT table_name FROM information_schema.tables WHERE table_name = 'edited'"), out);
	}

	/**
	 * A SQL Server data source chosen on the screen: the connection test reports a wrong password
	 * and passes with the right one, and the database screen takes its default file locations
	 * from the server.
	 */
	@Test
	public void sqlServerConnectionTestAndDatabaseScreen() throws Exception
	{
		File file = Install.write(dir, PostgreSQL.sqlServerDatasource("ms", "installfw").replace("<datasource ", "<datasource id=\"ds\" description=\"ms\" ")
			+ "<datasourcescreen><datasource refid=\"ds\"/></datasourcescreen>\n"
			+ "<databasescreen><datasource refid=\"ds\"/><database/></databasescreen>\n"
			+ "<sql><datasource refid=\"ds\"/><transaction>CREATE TABLE screen_ms (id INTEGER)</transaction></sql>");

		// Each step is a WizardDriver command: wait for a page or shell, pick the combo entry,
		// type the password, or press a button. The wrong password must raise the error shell
		// before the right one passes.
		String[] run = WizardDriver.run("page:Data Source: ms;combo:Microsoft SQL Server;password:wrong;press:Next;shell:Data Source Error;"
			+ "press:OK;password:installfw;press:Next;page:Database: ms;press:Next", file, "graphical", "");

		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("SHELL Data Source Error"), run[1]);
		assertEquals("screen_ms", PostgreSQL.query("public", "SELECT table_name FROM information_schema.tables WHERE table_name = 'screen_ms'"), run[1]);
	}

	/**
	 * Runs Main in graphical mode while a robot answers the data source screen: Next with the
	 * given wrong password, close the error dialog, then the right password and Next.
	 */
	public static void main(String[] args) throws Exception
	{
		// Display.findDisplay needs the thread that creates the display, and Main.main runs on
		// this one.
		Thread main = Thread.currentThread();

		Thread robot = new Thread(() -> {
			try
			{
				Display display = null;

				// Polls until Main has created the display on the main thread.
				while ((display = Display.findDisplay(main)) == null)
				{
					Thread.sleep(100);
				}

				final Display ui = display;
				// The password field is kept for the second attempt; await returns only once the
				// wizard shows it.
				Text password = (Text)await(ui, () -> find(ui, "password"));
				// asyncExec lets the robot go on while the Next handler runs; the error shell is
				// then found by polling.
				ui.asyncExec(() -> ((Button)find(ui, "Next")).notifyListeners(SWT.Selection, new Event()));
				Shell error = (Shell)await(ui, () -> {
					for (Shell shell : ui.getShells())
					{
						if (shell.isVisible() && "Data Source Error".equals(shell.getText()))
						{
							return shell;
						}
					}

					return null;
				});
				// syncExec because widgets may only be touched on the UI thread; the printed line
				// is what the first test looks for.
				ui.syncExec(() -> {
					System.out.println("dialog: " + error.getText());
					error.close();
				});
				ui.asyncExec(() -> {
					password.setText("installfw");
					((Button)find(ui, "Next")).notifyListeners(SWT.Selection, new Event());
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		// A daemon thread does not keep the JVM alive once Main returns, even while the robot is
		// still waiting.
		robot.setDaemon(true);
		robot.start();

		Main.main(new String[] { args[0], "-mode", "graphical" });
	}

	private interface Finder
	{
		Object find();
	}

	/**
	 * Polls every 200 ms, running the finder on the UI thread through syncExec, until it returns
	 * non-null. There is no time limit, so a screen that never appears is ended only by the
	 * caller's 120 second wait.
	 */
	private static Object await(Display display, Finder finder) throws InterruptedException
	{
		Object[] found = new Object[1];

		while (found[0] == null)
		{
			Thread.sleep(200);
			display.syncExec(() -> found[0] = finder.find());
		}

		return found[0];
	}

	/**
	 * The enabled Next button, or the password field, of the active wizard.
	 */
	private static Control find(Display display, String what)
	{
		// Shells are tried in the order getShells gives, and a match inside a hidden shell is
		// passed over.
		for (Shell shell : display.getShells())
		{
			Control control = find(shell, what);

			if (shell.isVisible() && control != null)
			{
				return control;
			}
		}

		return null;
	}

	private static Control find(Control control, String what)
	{
		// For password, any Text with the PASSWORD style matches. Otherwise only an enabled Button
		// whose label contains the text matches, so a disabled Next is never returned and await
		// keeps polling.
		if (what.equals("password") ? control instanceof Text && (control.getStyle() & SWT.PASSWORD) != 0
			: control instanceof Button && ((Button)control).getText().contains(what) && control.isEnabled())
		{
			return control;
		}

		// Depth-first search through composites; the first match wins.
		if (control instanceof Composite)
		{
			for (Control child : ((Composite)control).getChildren())
			{
				Control found = find(child, what);

				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}
}
