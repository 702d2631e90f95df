package belvidor.realtime.sdk.installfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvidor.realtime.sdk.installfw.ui.viewers.dependency.DependencyViewer;

/**
 * The dependencies and service screens in a real window (Xvfb), driven by WizardDriver.
 */
public class ConditionScreensTest
{
	@TempDir
	File dir;

	@Test
	public void errorsRetryAndWarningsAsk() throws Exception
	{
		// The service reads as started from its second check on (the screen's first check stops at
		// the warning), so Retry clears the error.
		File services = new File(dir, "services");
		services.mkdirs();
		File script = new File(services, "svc");
		Files.writeString(script.toPath(), "#!/bin/sh\n[ \"$1\" = name ] && echo svc && exit\nn=$(cat " + dir + "/count 2>/dev/null || echo 0)\n"
			+ "echo $((n+1)) > " + dir + "/count\n[ $n -ge 1 ] && echo 'svc is running.' || echo 'svc is stopped.'\n");
		script.setExecutable(true);
		Files.writeString(new File(services, "svc.pid").toPath(), "1");
		File file = Install.write(dir, "<dependencies name=\"Tool\">"
			+ "<dependency title=\"W1\" message=\"warning text\" severity=\"warning\"><or/></dependency>"
			+ "<dependency title=\"E1\" message=\"error text\"><service name=\"svc\" state=\"started\"/></dependency>"
			+ "</dependencies>\n<property name=\"done\" value=\"yes\"/>");

		// The error is listed before the warning, Retry re-checks and, with only the warning left,
		// Next asks; No stays.
		String[] run = WizardDriver.run("page:Tool Requirements;labels:error text;press:Retry;press:Next;"
			+ "shell:Existing dependencies;press:No;press:Next;shell:Existing dependencies;press:Yes", file, "graphical", "", "-Dbelvidor.dir=" + dir);
		String out = run[1];
		assertEquals("0", run[0], out);
		int first = out.indexOf("LABEL E1\nLABEL error text\n");
		assertTrue(first > 0 && out.indexOf("LABEL W1\nLABEL warning text\n") > first, out);
		assertEquals(2, out.split("SHELL Existing dependencies", -1).length - 1, out);
		assertEquals("4", Files.readString(new File(dir, "count").toPath()).trim(), out);
		assertTrue(out.contains("\"done\" -> \"yes\""), out);
	}

	@Test
	public void criticalLeavesOnlyFinish() throws Exception
	{
		File file = Install.write(dir, "<dependencies><dependency message=\"m\" severity=\"critical\"><or/></dependency>"
			+ "<dependency message=\"e\"><or/></dependency></dependencies>\n<property name=\"done\" value=\"yes\"/>");
		// Finish ends Setup only while Next is disabled.
		String[] run = WizardDriver.run("page:Test Requirements;press:Finish", file, "graphical", "");
		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("cancelled by pressing Finish") && !run[1].contains("\"done\""), run[1]);
	}

	@Test
	public void serviceScreenStoresTheAccount() throws Exception
	{
		String accounts = "HKEY_LOCAL_MACHINE\\\\SECURITY\\\\Accounts\\\\";
		String services = "HKEY_LOCAL_MACHINE\\\\SYSTEM\\\\CurrentControlSet\\\\Services\\\\";
		File registry = new File(dir, "registry.properties");
		Files.writeString(registry.toPath(), accounts + "DOM\\\\svc\\\\Password=secret\n" + accounts + "held\\\\SVC\\\\password=secret\n"
			+ accounts + "HELD\\\\svc\\\\Rights=SeServiceLogonRight\n" + services + "Alpha\\\\State=started\n" + services + "Beta\\\\State=stopped");
		File file = Install.write(dir, "<servicescreen><serviceaccount domain=\"NONE\" username=\"svc\"/></servicescreen>\n"
			+ "<dependencies><dependency severity=\"warning\" message=\"m\"><service state=\"started\" failuresproperty=\"down\">"
			+ "<list>Alpha\nBeta\nGamma</list></service></dependency></dependencies>\n<property name=\"done\" value=\"yes\"/>");
		// NONE\svc is unknown; DOM\svc lacks the right (Yes grants it) and fails its logon with the
		// wrong password (No stays); HELD\svc holds the right and logs on.
		// The JVM options make WindowsDriver the main class; its arguments start with the driver's
		// own "-cp <path> WizardDriver".
		String[] run = WizardDriver.run("page:Service Account;password:wrong;press:Next;labels:The specified account cannot be found.;press:OK;"
			+ "text:DOM;press:Next;shell:Logon As Service;press:Yes;shell:Authentication Error;press:No;"
			+ "text:HELD;password:secret;press:Next;page:Test Requirements;press:Next;shell:Existing dependencies;press:Yes", file, "graphical", "",
			"-Dbelvidor.registry.file=" + registry, "-cp", System.getProperty("java.class.path"), WindowsDriver.class.getName());
		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("\"service.domain\" -> \"HELD\"") && run[1].contains("\"service.username\" -> \"svc\"")
			&& run[1].contains("\"service.password\" -> \"******\"") && run[1].contains("\"done\""), run[1]);
		assertTrue(run[1].contains("\"down\" -> \"Beta, Gamma\""), run[1]);
		assertTrue(Files.readString(registry.toPath()).endsWith("DOM\\\\svc\\\\Rights=SeServiceLogonRight\n"));
	}

	/**
	 * A full refresh of the dependency viewer rebuilds its items from the input.
	 */
	@Test
	public void dependencyViewerRefreshesFromItsInput() throws Exception
	{
		Shell shell = new Shell(Display.getDefault());
		DependencyViewer viewer = new DependencyViewer(shell, SWT.NONE);
		viewer.setContentProvider(new ArrayContentProvider());
		ArrayList<Object> input = new ArrayList<Object>();
		viewer.setInput(input);
		viewer.refresh(input);
		assertEquals(0, viewer.size());
		shell.dispose();
	}

	/**
	 * Runs WizardDriver on a machine that reads as Windows once SWT has loaded, so the service
	 * screen passes its Windows-only shouldShow and services are answered by the Windows strategy.
	 */
	public static class WindowsDriver
	{
		public static void main(String[] args)
		{
			Display.getDefault();
			// Loads JFace's SVG icons while the platform still reads as what it is.
			org.eclipse.jface.resource.JFaceResources.getImage(org.eclipse.jface.dialogs.TitleAreaDialog.DLG_IMG_TITLE_BANNER);
			System.setProperty("os.name", "Windows 10");
			WizardDriver.main(Arrays.copyOfRange(args, 3, args.length));
		}
	}
}
