package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import belvidor.realtime.sdk.installfw.actiondefs.AAction;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.WizardHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Base of every wizard screen. A screen is an action: in graphical mode executing it shows its
 * page in the wizard and waits until the user completes it; in the other modes it runs its
 * unattended behaviour, if it has one. The page state (title, message, complete) can be set before
 * the page is shown.
 */
public abstract class AScreen extends AAction
{
	/** The wizard page of this screen; a plain object until the wizard shows it */
	private final ScreenPage page = new ScreenPage();

	/**
	 * Creates the controls of the screen.
	 *
	 * @param parent  The parent composite.
	 * @return The top control of the screen.
	 */
	public abstract Control createContent(Composite parent);

	/** {@inheritDoc} */
	public abstract void init() throws InstallException;

	/**
	 * Called each time the screen is shown, after its controls exist.
	 */
	public abstract void show() throws InstallException;

	/**
	 * Called when the user presses Next or Finish.
	 *
	 * @return Whether the screen may be left.
	 */
	public boolean complete()
	{
		return true;
	}

	/**
	 * Whether the screen should be shown.
	 */
	public boolean shouldShow() throws InstallException
	{
		return true;
	}

	/**
	 * Whether the screen does something in console and silent mode.
	 */
	public boolean handleUnattended()
	{
		return false;
	}

	/**
	 * The work of the screen in console and silent mode.
	 */
	public boolean executeUnattended()
	{
		return true;
	}

	/** {@inheritDoc} */
	public void execute(IProgressMonitor monitor)
	{
		if (getProject().getMode() == Project.InstallMode.GRAPHICAL)
		{
			if (shouldShow())
			{
				WizardHelper.getInstance(getProject()).show(this);
			}
			else
			{
				log("Skipping screen \"" + getElementName() + "\" as it should not show.");
			}
		}
		else if (handleUnattended())
		{
			executeUnattended();
		}
		else
		{
			log("Skipping screen \"" + getElementName() + "\" in unattended mode.");
		}
	}

	public void setTitle(String title)
	{
		page.setTitle(title);
	}

	/**
	 * Returns the title as set, null when unset.
	 */
	public String getTitle()
	{
		return page.getTitle();
	}

	public void setMessage(String message)
	{
		page.setMessage(message);
	}

	public void setErrorMessage(String message)
	{
		page.setErrorMessage(message);
	}

	public void clearErrorMessage()
	{
		page.setErrorMessage(null);
	}

	public void setComplete(boolean complete)
	{
		page.setPageComplete(complete);
	}

	public WizardPage getWizardPage()
	{
		return page;
	}

	public Shell getShell()
	{
		return page.getShell();
	}

	public WizardHelper.InstallWizardDialog getWizardDialog()
	{
		return WizardHelper.getInstance(getProject()).getWizardDialog();
	}

	public Button getButton(int id)
	{
		return getWizardDialog().getButton(id);
	}

	public void initializeDialogUnits(Control control)
	{
		page.initializeDialogUnits(control);
	}

	public int convertHorizontalDLUsToPixels(int dlus)
	{
		return page.convertHorizontalDLUsToPixels(dlus);
	}

	public int convertVerticalDLUsToPixels(int dlus)
	{
		return page.convertVerticalDLUsToPixels(dlus);
	}

	/**
	 * Runs the runnable in a separate thread while the wizard's progress bar shows its progress.
	 */
	public void run(IRunnableWithProgress runnable, boolean cancelable) throws InvocationTargetException, InterruptedException
	{
		getWizardDialog().run(true, cancelable, runnable);
	}

	/**
	 * The wizard page of a screen: its control is the screen's content.
	 */
	public class ScreenPage extends WizardPage
	{
		ScreenPage()
		{
			super("screen");
		}

		public AScreen getScreen()
		{
			return AScreen.this;
		}

		/** {@inheritDoc} */
		public void createControl(Composite parent)
		{
			setControl(createContent(parent));
		}

		/** {@inheritDoc} */
		public void initializeDialogUnits(Control control)
		{
			super.initializeDialogUnits(control);
		}

		/** {@inheritDoc} */
		public int convertHorizontalDLUsToPixels(int dlus)
		{
			return super.convertHorizontalDLUsToPixels(dlus);
		}

		/** {@inheritDoc} */
		public int convertVerticalDLUsToPixels(int dlus)
		{
			return super.convertVerticalDLUsToPixels(dlus);
		}
	}
}
