package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import belvidor.realtime.sdk.installfw.actiondefs.dependencies.Dependency;
import belvidor.realtime.sdk.installfw.actiondefs.dependencies.DependencyException;
import belvidor.realtime.sdk.installfw.actiondefs.dependencies.DependencyStatus;
import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.ui.dialogs.MessageDialog;
import belvidor.realtime.sdk.installfw.ui.viewers.dependency.DependencyViewer;

/**
 * The {@code DependenciesScreen} has the following behaviour:
 * <ul>
 *	<li>The screen is skipped if all of the defined dependencies pass.</li>
 *	<li>The <strong>Next</strong> button can be pressed to continue with the installation only
 *		when there are no critical errors.</li>
 *	<li>The <strong>Retry</strong> button can be pressed when errors in the dependencies exist.</li>
 *	<li>If critical errors exist, the user may use the <strong>Finish</strong> button to quit setup.</li>
 *	<li>If the user presses on Next when warnings are discovered, a confirmation dialog will be shown 
 * 		and the installation will only proceed if the dialog is answered in the affirmative.</li>
 * </ul>
 */
public class DependenciesScreen extends AScreen {
	private List<Dependency> dependencies = new ArrayList<Dependency>();
	private DependencyViewer dependency_viewer = null;
	
	private String name = null;
	private boolean completed = false;
	
	public DependenciesScreen(Project project) {
		setProject(project);
		setElementName("dependencies");
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void addDependency(Dependency dependency) {
		dependencies.add(dependency);
	}
	
	public String getName() {
		return replaceProperties(name);
	}

	/**
	 * Determines whether or not the dependencies defined are satisfied.
	 * <br /><br />
	 * If the dependencies are not satisfied, false is returned and the user may fix the issues
	 * and press the next button to trigger re-evaluation of the dependencies. When critical errors
	 * exist, the user can press Finish to quit setup at the dependencies screen.
	 */
	@Override
	public boolean complete() {
		if(getButton(IDialogConstants.NEXT_ID).isEnabled()) {	//	Next is disabled only when critical errors leave Finish as the way out
			// When the button reads Retry, evaluate(false) re-runs the checks without completing
			// the screen.
			return evaluate(getNextLabel().equals(IDialogConstants.NEXT_LABEL));
		}
		log("Setup has been cancelled by pressing Finish on the Dependencies screen.");
		// Listeners are notified before the JVM exits.
		getProject().notifyInstallFinished();
		System.exit(0);
		return false;
	}

	@Override
	public Control createContent(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());

		initializeDialogUnits(parent);
		GridLayout grid_layout = new GridLayout();  // used for control components inside of the composite
		grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		grid_layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		grid_layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		grid_layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		composite.setLayout(grid_layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		dependency_viewer = new DependencyViewer(composite, SWT.BORDER);	
		dependency_viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL));
		return composite;
	}

	@Override
	public void init() throws InstallException {
		for(Dependency dependency : dependencies) {
			dependency.init();
		}

		// With no name set, the project name is used in the title.
		if(getName() == null) {
			name = getProject().getName();
		}

		setTitle(Messages.getString("DependenciesScreen.Title", getName()));
		setMessage(Messages.getString("DependenciesScreen.Message"));
	}
			
	/**
	 * Determines whether or not this screen should show.
	 * <br /><br />
	 * Returns {@code true} if:
	 * <ul>
	 * 	<li>this screen should show, as determined by {@link AScreen#shouldShow()},<br />
	 * AND</li>
	 * 	<li>the screen has not been completed yet,<br />
	 * AND</li>
	 * 	<li>at least one dependency fails when executed</li>
	 * </ul>
	 */
	@Override
	public boolean shouldShow() throws InstallException {
		if(!super.shouldShow()) {
			return false;
		}
		
		if(completed) {  // once completed, there is no need to show it again
			return false;
		}
		
		// The first failing dependency ends the loop, so later ones are not run here. show() runs
		// them all again.
		for(Dependency dependency : dependencies) {
			try {
				if(dependency.shouldExecute()) {
					dependency.execute(null);
				}
			} catch(DependencyException e) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void show() throws InstallException {
		evaluate(false);
	}

	/**
	 * Executes all defined dependencies and adds the status of each failed
	 * dependency to the dependency viewer.
	 */
	protected void executeDependencyChecks(IProgressMonitor monitor) {
		monitor.beginTask("Checking dependencies ...", dependencies.size());
		
		// The viewer is an SWT widget and is touched only on the UI thread. syncExec waits for the
		// clear, so later adds cannot land before it.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				dependency_viewer.clear();
			}
		});
		
		for(Dependency dependency : dependencies) {
			try {
				if(dependency.shouldExecute()) {
					dependency.execute(null);
				}
			} catch(DependencyException e) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						dependency_viewer.add(new Object[] { e.getDependencyStatus() });
					}
				});
			}
			// The monitor advances once per dependency, matching the total passed to beginTask.
			monitor.worked(1);
		}
	}

	protected void setNextLabel(String label) {
		Button next_button = getWizardDialog().getButton(IDialogConstants.NEXT_ID);
		next_button.setText(label);
	}
	
	protected String getNextLabel() {
		Button next_button = getWizardDialog().getButton(IDialogConstants.NEXT_ID);
		return next_button.getText();
	}
	
	/**
	 * Default unattended behaviour is to execute every {@link Dependency} and report each
	 * failure. A failure with warning severity is reported with an OK status.
	 */
	@Override
	public boolean executeUnattended() {
		IStatus status;		
		for(Dependency dependency : dependencies) {
			try {
				if(dependency.shouldExecute()) {
					dependency.execute(null);
				}
			} catch(DependencyException e) {
				// A warning is re-reported as information, so it does not end Setup.
				if(e.getStatus().getSeverity() == Project.Severity.WARNING) {
					status = new Status(dependency.getTitle(), dependency.getMessage(), Project.Severity.INFO);					
					e = new DependencyException(new DependencyStatus(dependency, status));
					getProject().reportException(e);
				} else {
					getProject().reportException(e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Always returns {@code true}.
	 */
	@Override
	public boolean handleUnattended() {
		return true;
	}
	
	/**
	 * Helper method which tests for met criteria of this {@link DependenciesScreen}.
	 * 
	 * @param	can_complete
	 * 				Indicates (when {@code true}) that the screen may complete when no
	 * 				errors are found; if warnings are found the user is asked to confirm.
	 */
	protected boolean evaluate(boolean can_complete) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				executeDependencyChecks(monitor);
			}
		};

		try {
			run(runnable, false);
		} catch (InvocationTargetException e) {
			throw new InstallException("Error occurred while executing dependency checks.", Project.Severity.ERROR, e);
		} catch (InterruptedException e) {
			// do nothing
		}

		if(dependency_viewer.size() > 0) {
			dependency_viewer.refresh();

			if(dependency_viewer.hasCriticalErrors()) {
				// Only Finish stays enabled, so complete() sees Next disabled and ends setup.
				getButton(IDialogConstants.BACK_ID).setEnabled(false);
				getButton(IDialogConstants.NEXT_ID).setEnabled(false);
				getButton(IDialogConstants.FINISH_ID).setEnabled(true);
				getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
				setNextLabel(IDialogConstants.NEXT_LABEL);
				return false;
			} else if(dependency_viewer.hasErrors()) {
				// The Retry label makes the next press re-check instead of completing.
				setNextLabel(IDialogConstants.RETRY_LABEL);
				return false;
			} else if(can_complete) {
				if(dependency_viewer.hasWarnings()) {
					int result = 
					MessageDialog.openDialog(getShell(),
							"Existing dependencies",
							"Failed dependencies still exist and may result in errors during the setup process.\n\nAre you sure you want to continue?",
							MessageDialog.WARNING,
							new String[] {
								IDialogConstants.YES_LABEL,
								IDialogConstants.NO_LABEL
							});
					
					completed = (result == 0);  // 0 is the index of the Yes button
					return completed;
				}
				
				setNextLabel(IDialogConstants.NEXT_LABEL);
				completed = true;
				return true;
			}
			// Only warnings remain, but completion was not requested. The screen stays, and the
			// next Next press asks for confirmation.
			setNextLabel(IDialogConstants.NEXT_LABEL);
			return false;
		}
		// No dependency failed, so the screen may complete.
		setNextLabel(IDialogConstants.NEXT_LABEL);
		return true;
	}
}
