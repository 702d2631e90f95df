/*
 * A condition that reads the registry file again on every evaluate, finds the named application
 * and scans the dependency map of each of its patches for the padded patch number. init only
 * checks that all three attributes are set; properties are replaced when evaluate runs.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.io.FileInputStream;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;

/**
 * Holds if another patch of the application in the registry file depends on the patch with the
 * given number (padded to three digits). An unreadable registry makes the condition false.
 */
public class DependentPatches extends AComponent implements ICondition
{
	private String registry    = null;
	private String application = null;
	private String number      = null;

	// ===============================================================================================
	// ICondition interface methods
	// ===============================================================================================

	public boolean evaluate() throws InstallException
	{
		ApplicationRegistry application_registry = new ApplicationRegistry();

		try
		{
			application_registry.load(new FileInputStream(normalizeFile(getRegistry())));
		}
		catch (Exception e)
		{
			// Any load failure, a missing file included, gives false.
			return false;
		}

		ApplicationRegistry.ApplicationDefn application_defn = application_registry.getApplicationDefn(getApplication());

		// An application that is not in the registry has no patches, so nothing can depend on the
		// patch.
		if (application_defn == null)
			return false;

		// The padded form is used both to skip the patch itself and as the dependency key, so
		// registry entries match only when they are stored in that same padded form.
		String number = ApplicationHelper.getInstance().padString(getNumber(), 3, '0', false);

		for (ApplicationRegistry.PatchDefn patch_defn : application_defn.getPatches().values())
		{
			// Only the patches of this one application are searched. A patch that lists itself is
			// ignored, and the first match returns true.
			if (!number.equals(patch_defn.getNumber()) && patch_defn.getDependencies().containsKey(number))
			{
				log("Patch \"" + patch_defn.getNumber() + "\" of application \"" + getApplication() + "\" depends on patch \"" + number + "\".", Project.Severity.VERBOSE);
				return true;
			}
		}

		return false;
	}

	public void init() throws InstallException
	{
		if (this.registry    == null) throw new AttributeNotSetException(this, "registry");
		if (this.application == null) throw new AttributeNotSetException(this, "application");
		if (this.number      == null) throw new AttributeNotSetException(this, "number");
	}

	// ===============================================================================================
	// Getters and setters
	// ===============================================================================================

	public String getRegistry()
	{
		return replaceProperties(this.registry);
	}

	public String getApplication()
	{
		return replaceProperties(this.application);
	}

	public String getNumber()
	{
		return replaceProperties(this.number);
	}

	public void setRegistry(String registry)
	{
		this.registry = registry;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}
}
