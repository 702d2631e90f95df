package belvidor.realtime.sdk.installfw.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import belvidor.realtime.sdk.installfw.actiondefs.screens.AScreen;
import belvidor.realtime.sdk.installfw.actiondefs.screens.ProgressScreen;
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

	/** The screens registered with the wizard */
	private final List<AScreen> screens = new ArrayList<AScreen>();

	/** The screens shown since the last progress screen, in order */
	private final List<AScreen> history = new ArrayList<AScreen>();

	private Display display = null;
	private Wizard wizard = null;
	private InstallWizardDialog dialog = null;

	/** The screen on the wizard's page */
	private AScreen current = null;

	/** The screen whose show() waits; null when nothing waits */
	private AScreen awaited = null;

	/** What complete() or show() threw while the events were pumped */
	private RuntimeException failure = null;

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
	 * Returns the answer as an IDialogConstants id: IGNORE_ID, RETRY_ID, ABORT_ID, or OK_ID for a
	 * critical or informational status.
	 */
	public int showErrorDialog(IStatus status, boolean informational)
	{
		if (project.getMode() == Project.InstallMode.GRAPHICAL)
		{
			return ErrorDialog.openError(getShell(), null, null, status, informational);
		}

		System.out.println("[" + status.getTitle() + "] " + status.getMessage());

		if (status.getSeverity() == Project.Severity.CRITICAL || informational)
		{
			return IDialogConstants.OK_ID;
		}

		while (true)
		{
			String answer = ask("Ignore, Retry or Abort? [i/r/a]");

			if (answer == null || answer.equals("i") || answer.equals("ignore"))
			{
				return IDialogConstants.IGNORE_ID;
			}
			else if (answer.equals("r") || answer.equals("retry"))
			{
				return IDialogConstants.RETRY_ID;
			}
			else if (answer.equals("a") || answer.equals("abort"))
			{
				return IDialogConstants.ABORT_ID;
			}
		}
	}

	public boolean showQuestionDialog(String title, String question)
	{
		if (project.getMode() == Project.InstallMode.GRAPHICAL)
		{
			return MessageDialog.openQuestion(getShell(), title, question);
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
	 * Registers a screen; its page joins the wizard when the screen is first shown.
	 */
	public void addScreen(AScreen screen)
	{
		if (!screens.contains(screen))
		{
			screens.add(screen);
		}
	}

	/**
	 * Shows the screen in the wizard, opening the wizard first if needed, and waits until the user
	 * completes it with Next or Finish. A progress screen returns at once.
	 */
	public void show(AScreen screen)
	{
		addScreen(screen);
		getDisplay();

		history.remove(screen);

		if (screen instanceof ProgressScreen)
		{
			history.clear();
		}
		else
		{
			history.add(screen);
		}

		awaited = screen;
		failure = null;

		if (dialog == null)
		{
			wizard = new InstallWizard();
			wizard.addPage(screen.getWizardPage());
			dialog = new InstallWizardDialog(wizard);
			dialog.setBlockOnOpen(false);
			current = screen;
			dialog.open();
		}
		else
		{
			if (screen.getWizardPage().getWizard() == null)
			{
				wizard.addPage(screen.getWizardPage());
			}

			if (!dialog.getShell().isVisible())
			{
				dialog.getShell().setVisible(true);
			}
		}

		try
		{
			display(screen);
		}
		catch (RuntimeException e)
		{
			failure = e;
		}

		while (awaited == screen && failure == null && !(screen instanceof ProgressScreen))
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}

		if (failure != null)
		{
			RuntimeException e = failure;
			failure = null;
			awaited = null;
			dialog.updateButtons();
			throw e;
		}
	}

	/**
	 * The wizard dialog, null before the first screen shows.
	 */
	public InstallWizardDialog getWizardDialog()
	{
		return dialog;
	}

	/**
	 * The display of the main thread, made on first use.
	 */
	public Display getDisplay()
	{
		if (display == null)
		{
			display = Display.getDefault();
		}

		return display;
	}

	/**
	 * The wizard's shell while it is shown, else null.
	 */
	private Shell getShell()
	{
		if (dialog != null && dialog.getShell() != null && dialog.getShell().isVisible())
		{
			return dialog.getShell();
		}

		getDisplay();
		return null;
	}

	/**
	 * Puts the screen on the wizard's page and calls its show() last, then grows the wizard to
	 * the title, message and rows that show() set.
	 */
	private void display(AScreen screen)
	{
		current = screen;
		dialog.showPage(screen.getWizardPage());
		dialog.updateButtons();
		screen.show();
		dialog.updateSize();
	}

	private void nextPressed()
	{
		try
		{
			if (!current.complete())
			{
				return;
			}

			if (current == awaited)
			{
				awaited = null;
				dialog.updateButtons();
				return;
			}

			for (int i = history.indexOf(current) + 1; i < history.size(); i++)
			{
				AScreen screen = history.get(i);

				if (screen == awaited || screen.shouldShow())
				{
					display(screen);
					return;
				}
			}
		}
		catch (RuntimeException e)
		{
			failure = e;
		}
	}

	private void backPressed()
	{
		try
		{
			for (int i = history.indexOf(current) - 1; i >= 0; i--)
			{
				AScreen screen = history.get(i);

				if (screen.shouldShow())
				{
					display(screen);
					return;
				}
			}
		}
		catch (RuntimeException e)
		{
			failure = e;
		}
	}

	private void finishPressed()
	{
		// Only the awaited screen ends the wait; Finish on a screen shown again goes on as Next
		// does, so each later screen is completed again.
		if (current != awaited)
		{
			nextPressed();
			return;
		}

		try
		{
			if (current.complete())
			{
				awaited = null;
				dialog.getShell().setVisible(false);
			}
		}
		catch (RuntimeException e)
		{
			failure = e;
		}
	}

	/**
	 * The wizard of the installer: its pages are the screens shown so far.
	 */
	private class InstallWizard extends Wizard
	{
		InstallWizard()
		{
			setNeedsProgressMonitor(true);
			setForcePreviousAndNextButtons(true);
			setWindowTitle(project.getProjectDisplayName());
		}

		/** {@inheritDoc} */
		public boolean canFinish()
		{
			return false;
		}

		/** {@inheritDoc} */
		public boolean performFinish()
		{
			return false;
		}
	}

	/**
	 * The wizard dialog: its buttons drive the screens, and getButton is public.
	 */
	public class InstallWizardDialog extends WizardDialog
	{
		/** The number of run() calls in progress */
		private int runs = 0;

		InstallWizardDialog(Wizard wizard)
		{
			super(null, wizard);
		}

		/** {@inheritDoc} */
		public Button getButton(int id)
		{
			return super.getButton(id);
		}

		/** {@inheritDoc} */
		public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException
		{
			runs++;

			try
			{
				super.run(fork, cancelable, runnable);
			}
			finally
			{
				runs--;
			}
		}

		/** {@inheritDoc} */
		public void updateButtons()
		{
			Button back = getButton(IDialogConstants.BACK_ID);
			Button next = getButton(IDialogConstants.NEXT_ID);
			Button finish = getButton(IDialogConstants.FINISH_ID);

			if (back == null || next == null || current == null)
			{
				return;
			}

			boolean active = awaited != null && !(current instanceof ProgressScreen);
			back.setEnabled(active && history.indexOf(current) > 0);
			next.setEnabled(active && current.getWizardPage().isPageComplete());
			finish.setEnabled(false);
			getButton(IDialogConstants.CANCEL_ID).setEnabled(true);

			if (next.isEnabled())
			{
				getShell().setDefaultButton(next);
			}
		}

		/** {@inheritDoc} */
		protected void nextPressed()
		{
			WizardHelper.this.nextPressed();
		}

		/** {@inheritDoc} */
		protected void backPressed()
		{
			WizardHelper.this.backPressed();
		}

		/** {@inheritDoc} */
		protected void finishPressed()
		{
			WizardHelper.this.finishPressed();
		}

		/** {@inheritDoc} */
		protected void cancelPressed()
		{
			if (runs > 0)
			{
				super.cancelPressed();
			}
			else
			{
				project.confirmAbort();
			}
		}

		/** {@inheritDoc} */
		protected void handleShellCloseEvent()
		{
			if (runs > 0)
			{
				super.handleShellCloseEvent();
			}
			else
			{
				project.confirmAbort();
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
