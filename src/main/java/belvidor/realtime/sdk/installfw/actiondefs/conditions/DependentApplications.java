/*
 * A condition that reads the registry file again on every evaluate and scans each application's
 * dependency map for the named application. init only checks that both attributes are set; their
 * properties are replaced when evaluate runs.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.io.FileInputStream;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Holds if another application in the registry file depends on the named application. An
 * unreadable registry makes the condition false.
 */
public class DependentApplications extends AComponent implements ICondition
{
	private String registry = null;
	private String name     = null;

	// ===============================================================================================
	// ICondition interface methods
	// ===============================================================================================

	public boolean evaluate() throws InstallException
	{
		ApplicationRegistry application_registry = new ApplicationRegistry();

		try
		{
			// Any exception here, including a missing file, returns false, so a registry that does
			// not exist yet reports no dependents.
			application_registry.load(new FileInputStream(normalizeFile(getRegistry())));
		}
		catch (Exception e)
		{
			return false;
		}

		String name = getName();

		for (ApplicationRegistry.ApplicationDefn application_defn : application_registry.getApplicationDefns())
		{
			// An application that lists itself is ignored. For example, with name "core", "core"
			// depending on "core" does not count, while "ui" depending on "core" returns true at
			// once.
			if (!name.equals(application_defn.getName()) && application_defn.getDependencies().containsKey(name))
			{
				// Only the first dependent found is logged.
				log("Application \"" + application_defn.getName() + "\" depends on application \"" + name + "\".", Project.Severity.VERBOSE);
				return true;
			}
		}

		return false;
	}

	public void init() throws InstallException
	{
		if (this.registry == null) throw new AttributeNotSetException(this, "registry");
		if (this.name     == null) throw new AttributeNotSetException(this, "name");
	}

	// ===============================================================================================
	// Getters and setters
	// ===============================================================================================

	public String getRegistry()
	{
		return replaceProperties(this.registry);
	}

	public String getName()
	{
		return replaceProperties(this.name);
	}

	public void setRegistry(String registry)
	{
		this.registry = registry;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
