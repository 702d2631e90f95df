package belvidor.realtime.sdk.installfw.actiondefs.screens;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * The screen of a progress block: a task label, a progress bar running from 0 to 100 and a
 * subtask label. It is the monitor of the block's actions, which run on the main thread, so each
 * update lets the window repaint and answer its buttons.
 */
public class ProgressScreen extends AScreen implements IProgressMonitor
{
	/** The number of units of the whole bar */
	private static final int TOTAL = 100;

	private String process = null;
	private String project_name = null;

	private Label task_label = null;
	private ProgressBar progress_bar = null;
	private Label subtask_label = null;

	private String task_name = "";
	private String subtask_name = "";
	private int maximum = TOTAL;
	private double worked = 0;

	public ProgressScreen(Project project)
	{
		setProject(project);
		setElementName("progressscreen");
	}

	/** {@inheritDoc} */
	public Control createContent(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());

		initializeDialogUnits(parent);
		GridLayout grid_layout = new GridLayout(1, false);
		grid_layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		grid_layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		grid_layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		composite.setLayout(grid_layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		task_label = new Label(composite, SWT.NONE);
		task_label.setFont(parent.getFont());
		task_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		progress_bar = new ProgressBar(composite, SWT.HORIZONTAL | SWT.SMOOTH);
		progress_bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		subtask_label = new Label(composite, SWT.NONE);
		subtask_label.setFont(parent.getFont());
		subtask_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		update(false);
		return composite;
	}

	/** {@inheritDoc} */
	public void init() throws InstallException
	{
		process = "Install";
		project_name = getProject().getProjectDisplayName();
	}

	/** {@inheritDoc} */
	public void show() throws InstallException
	{
		setTitle(Messages.getString("ProgressScreen.Title", process));
		setMessage(Messages.getString("ProgressScreen.Message", process, project_name));
		update(true);
	}

	/**
	 * Sets the process named in the title; null keeps the default.
	 */
	public void setProcess(String process)
	{
		if (process != null)
		{
			this.process = process;
		}
	}

	/**
	 * Sets the project name shown in the message; null keeps the default.
	 */
	public void setProjectName(String project_name)
	{
		if (project_name != null)
		{
			this.project_name = project_name;
		}
	}

	/** {@inheritDoc} */
	public void startTask(String name, int total_work)
	{
		task_name = name == null ? "" : name;

		if (total_work > 0)
		{
			maximum = total_work;
		}

		worked = 0;
		update(true);
	}

	/** {@inheritDoc} */
	public void worked(double work)
	{
		worked = Math.min(maximum, worked + work);
		update(true);
	}

	/** {@inheritDoc} */
	public void done()
	{
		worked = maximum;
		update(true);
	}

	/** {@inheritDoc} */
	public void setTaskName(String name)
	{
		task_name = name == null ? "" : name;
		update(true);
	}

	/** {@inheritDoc} */
	public void subTask(String name)
	{
		subtask_name = name == null ? "" : name;
		update(true);
	}

	/**
	 * Shows the state on the controls, if they exist, and handles the pending events when asked.
	 */
	private void update(boolean dispatch)
	{
		if (progress_bar == null || progress_bar.isDisposed())
		{
			return;
		}

		task_label.setText(task_name);
		subtask_label.setText(subtask_name);
		progress_bar.setMaximum(maximum);
		progress_bar.setSelection((int)Math.round(worked));

		Display display = progress_bar.getDisplay();

		while (dispatch && display.readAndDispatch())
		{
		}
	}
}
