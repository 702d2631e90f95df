/*
 * Runs an ordered list of nested registry actions as one action. init requires the registry
 * attribute and initialises each nested action. execute resolves the path, fills the shared
 * ApplicationHelper instance from the file or clears it, and runs each nested action. It then
 * writes the helper's registry back to the same path.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;

import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddAppDependency;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddApplication;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddPatch;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddPatchDependency;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddRollbackClasspathEntry;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddRollbackScript;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddUninstallClasspathEntry;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.AddUninstallScript;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.IApplicationRegistryAction;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.RemoveAppDependency;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.RemoveApplication;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.RemovePatch;
import belvidor.realtime.sdk.installfw.actiondefs.applicationregistry.RemovePatchDependency;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;

/**
 * Loads the application registry file (a missing file is an empty registry), runs the nested
 * registry actions on it in order and saves it again.
 */
public class ApplicationRegistry extends AAction
{
	/**
	 * Holds IApplicationRegistryAction objects. Every add method appends to this one list, so the
	 * actions run in the order they were added, not grouped by kind.
	 */
	private List actions = new ArrayList();
	/**
	 * Kept raw; properties are replaced on each getRegistry call, so the path is worked out when
	 * execute runs and later property values count.
	 */
	private String registry = null;

	public void init()
	{
		if (registry == null)
			throw new AttributeNotSetException(this, "registry");

		// A missing attribute in any nested action therefore fails at init, before the registry
		// file is ever read.
		Iterator action_iter = actions.iterator();
		while (action_iter.hasNext())
		{
			((IApplicationRegistryAction) action_iter.next()).init();
		}
	}

	public void setRegistry(String registry)
	{
		this.registry = registry;
	}

	public String getRegistry()
	{
		return replaceProperties(registry);
	}

	public void addAddApplication(AddApplication add_application)
	{
		actions.add(add_application);
	}

	public void addRemoveApplication(RemoveApplication remove_application)
	{
		actions.add(remove_application);
	}

	public void addAddPatch(AddPatch add_patch)
	{
		actions.add(add_patch);
	}

	public void addRemovePatch(RemovePatch remove_patch)
	{
		actions.add(remove_patch);
	}

	public void addAddPatchDependency(AddPatchDependency add_patch_dependency)
	{
		actions.add(add_patch_dependency);
	}

	public void addRemovePatchDependency(RemovePatchDependency remove_patch_dependency)
	{
		actions.add(remove_patch_dependency);
	}

	public void addAddAppDependency(AddAppDependency add_app_dependency)
	{
		actions.add(add_app_dependency);
	}

	public void addRemoveAppDependency(RemoveAppDependency remove_app_dependency)
	{
		actions.add(remove_app_dependency);
	}

	public void addAddRollbackScript(AddRollbackScript add_rollback_script)
	{
		actions.add(add_rollback_script);
	}

	public void addAddRollbackClasspath(AddRollbackClasspathEntry add_rollback_classpath)
	{
		actions.add(add_rollback_classpath);
	}

	public void addAddUninstallScript(AddUninstallScript add_uninstall_script)
	{
		actions.add(add_uninstall_script);
	}

	public void addAddUninstallClasspath(AddUninstallClasspathEntry add_uninstall_classpath)
	{
		actions.add(add_uninstall_classpath);
	}

	public void execute(IProgressMonitor monitor)
	{
		File registry_file = normalizeFile(getRegistry());
		ApplicationHelper app_helper = ApplicationHelper.getInstance();

		// One unit per nested action; each run of an action gets a SubProgressMonitor worth 1.
		monitor.startTask("Updating the application registry", actions.size());

		try
		{
			// Clearing when the file is missing keeps registry data left in the shared helper by
			// an earlier action out of this file.
			if (registry_file.exists())
				app_helper.loadRegistry(new FileInputStream(registry_file));
			else
				app_helper.clearRegistry();
		}
		catch (Exception e)
		{
			// Any failure, including unreadable content, becomes one install error and stops
			// before a nested action runs.
			throw new InstallException(this, "Unable to load the application registry \"" + registry_file.getAbsolutePath() + "\".", Project.Severity.ERROR, e);
		}

		Iterator action_iter = actions.iterator();
		while (action_iter.hasNext())
		{
			IApplicationRegistryAction action = (IApplicationRegistryAction) action_iter.next();

			int user_response = -1;
			// An error in a nested action is reported to the project and not rethrown. The action
			// runs again while the answer is RETRY_ID, and any other answer moves on to the next
			// action, so the registry is still saved after a failed action. Each attempt gets a
			// fresh one-unit sub monitor.
			do
			{
				user_response = -1;

				try
				{
					action.execute(new SubProgressMonitor(monitor, 1));
				}
				catch (InstallException e)
				{
					user_response = getProject().reportException(e);
				}
			}
			while (user_response == IDialogConstants.RETRY_ID);
		}

		try
		{
			// getAbsoluteFile gives a bare name such as "registry.xml" a parent directory. The
			// directories are created so that a first save into a new location can succeed.
			File parent = registry_file.getAbsoluteFile().getParentFile();
			if (parent != null)
				parent.mkdirs();
			app_helper.saveRegistry(new FileOutputStream(registry_file));
		}
		catch (IOException e)
		{
			// Unlike nested action errors, a save failure is thrown and ends the action.
			throw new InstallException(this, "Unable to save the application registry \"" + registry_file.getAbsolutePath() + "\".", Project.Severity.ERROR, e);
		}

		monitor.done();
	}
}
