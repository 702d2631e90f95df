package belvidor.realtime.sdk.installfw.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.ui.dialogs.ErrorDialog;
import belvidor.realtime.sdk.installfw.ui.dialogs.MessageDialog;

/**
 * Talks to the user: dialogs in graphical mode, prompts on the console otherwise.
 */
public class WizardHelper
{
	private static WizardHelper wizard_helper = null;
	private static BufferedReader input = null;

	private final Project project;

	private WizardHelper(Project project)
	{
		this.project = project;
	}

	public static synchronized WizardHelper getInstance(Project project)
	{
		if (wizard_helper == null)
		{
			while (project.hasParentProject())
			{
				project = project.getParentProject();
			}

			wizard_helper = new WizardHelper(project);
		}

		return wizard_helper;
	}

	/**
	 * Returns 9 (Ignore), 8 (Retry), 7 (Abort) or 0 (OK, for a critical or informational status).
	 */
	public int showErrorDialog(IStatus status, boolean informational)
	{
		if (project.getMode() == Project.InstallMode.GRAPHICAL)
		{
			return ErrorDialog.openError(null, null, null, status, informational);
		}

		System.out.println("[" + status.getTitle() + "] " + status.getMessage());

		if (status.getSeverity() == Project.Severity.CRITICAL || informational)
		{
			return 0;
		}

		while (true)
		{
			String answer = ask("Ignore, Retry or Abort? [i/r/a]");

			if (answer == null || answer.equals("i") || answer.equals("ignore"))
			{
				return 9;
			}
			else if (answer.equals("r") || answer.equals("retry"))
			{
				return 8;
			}
			else if (answer.equals("a") || answer.equals("abort"))
			{
				return 7;
			}
		}
	}

	public boolean showQuestionDialog(String title, String question)
	{
		if (project.getMode() == Project.InstallMode.GRAPHICAL)
		{
			return MessageDialog.openQuestion(null, title, question);
		}

		while (true)
		{
			String answer = ask(title + ": " + question + " [y/n]");

			if (answer == null || answer.equals("n") || answer.equals("no"))
			{
				return false;
			}
			else if (answer.equals("y") || answer.equals("yes"))
			{
				return true;
			}
		}
	}

	/**
	 * The answer trimmed and in lower case, or null at the end of the input.
	 */
	private static synchronized String ask(String prompt)
	{
		System.out.print(prompt + " ");
		System.out.flush();

		try
		{
			if (input == null)
			{
				input = new BufferedReader(new InputStreamReader(System.in));
			}

			String line = input.readLine();

			return line == null ? null : line.trim().toLowerCase();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
