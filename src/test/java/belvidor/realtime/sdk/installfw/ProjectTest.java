package belvidor.realtime.sdk.installfw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * A child project's reports, which go to its root.
 */
public class ProjectTest
{
	@Test
	public void childReportWithoutDialogShowsNone() throws Exception
	{
		Project root = new Project();
		root.setMode(Project.InstallMode.CONSOLE);
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));

		try
		{
			// A dialog would ask Ignore, Retry or Abort; the end of input answers Ignore (9).
			assertEquals(0, new Project(root).reportException(new InstallException("failed", 1), false, false));
			assertEquals(1, root.getStatusEvents().size());
		}
		finally
		{
			System.setIn(in);
		}
	}
}
