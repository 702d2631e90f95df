/*
 * Tests an application's entry in an application registry file against optional requirements. init
 * demands the registry path and the name. evaluate loads the registry, looks up the name, then
 * applies each requirement whose raw attribute was set, in a fixed order: exact version, minimum,
 * maximum, realtime version, edition, install type, required patch and patched state. The first
 * unmet requirement returns false, with a log line explaining why; true means every set
 * requirement held. A registry that cannot be read or an unknown name also yields false rather
 * than an exception.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.io.FileInputStream;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;

public class Application extends AComponent implements ICondition
{
	private String  registry        = null;
	private String  name            = null;
	private String  description     = null;
	private String  version         = null;
	private String  minimum_version = null;
	private String  maximum_version = null;
	private String  realtime_version = null;
	private String  install_type    = null;
	private String  edition         = null;
	private boolean licensed        = false;
	private String  patch_number    = null;
	private String  patched         = null;
	
	// ===============================================================================================
	// ICondition interface methods
	// ===============================================================================================

	public boolean evaluate() throws InstallException
	{
		// Retrieve the application

		ApplicationRegistry       application_registry = new ApplicationRegistry();		
		ApplicationRegistry.ApplicationDefn application_defn      = null;

		// Any failure while opening or loading the registry, such as a missing file, is treated as
		// the condition not holding rather than as an install error.
		try
		{		
			application_registry.load(new FileInputStream(normalizeFile(getRegistry())));
		} 
		catch (Exception e)
		{
			return false;		
		}

		// The resolved name is the lookup key. If there is no entry for it, the result is false
		// before any version check runs.
		application_defn = application_registry.getApplicationDefn(getName());

		if (application_defn == null)
			return false;
		
		// Each check is enabled by its raw field being set; the resolved value is only read inside
		// the check.
		if (this.version != null)
		{
			String current_version = application_defn.getVersion();
			// Any non-zero result fails, so the configured version must compare equal to the
			// registry version, for example 2.1 against 2.1.
			int result = ApplicationHelper.getInstance().compareVersions(getVersion(), current_version);

			if (result != 0)
			{
				log("Specified version \"" + getVersion() + "\" does not match the current version \"" + current_version + "\"", Project.Severity.INFO);
				return false;
			}
		}

		if (this.minimum_version != null)
		{
			String current_version = application_defn.getVersion();
			int result = ApplicationHelper.getInstance().compareVersions(getMinimumVersion(), current_version);

			// The configured minimum is the first argument. A positive result, which the log
			// treats as the current version being below the minimum, fails the check; equality
			// passes.
			if (result > 0)
			{
				log("Current application version \"" + current_version + "\" is less than the required minimum version \"" + getMinimumVersion() + "\"", Project.Severity.INFO);
				return false;
			}
		}

		if (this.maximum_version != null)
		{
			String current_version = application_defn.getVersion();
			int result = ApplicationHelper.getInstance().compareVersions(getMaximumVersion(), current_version);
			
			// Mirror of the minimum check: a negative result means the current version is above
			// the configured maximum, and equality passes.
			if (result < 0)
			{
				log("Current application version \"" + current_version + "\" is greater than the required maximum version \"" + getMaximumVersion() + "\"", Project.Severity.INFO);
				return false;
			}
		}
		
		if (this.realtime_version != null)
		{
			String current_version = application_defn.getVersion();
			ApplicationHelper app_helper = ApplicationHelper.getInstance();

			// Builds a major.minor string from the registry version through the helper, e.g. parts
			// 7 and 2 give "7.2". It is compared case-insensitively as plain text with the
			// configured value, so "7.2" does not match "7.2.0".
			String current_realtime_version = app_helper.getRealtimeMajorVersion(current_version) + "." + app_helper.getRealtimeMinorVersion(current_version);			
			int result = current_realtime_version.compareToIgnoreCase(getRealtimeVersion());

			if (result != 0)
			{
				log("Specified version \"" + getRealtimeVersion() + "\" does not match the current version \"" + current_realtime_version + "\"", Project.Severity.INFO);
				return false;
			}
		}
		
		if (this.edition != null)
		{
			String current_edition = application_defn.getEdition();
			// Case-insensitive. A registry entry with no edition never equals a configured one,
			// since equalsIgnoreCase returns false for null.
			if (!getApplicationEdition().equalsIgnoreCase(current_edition))
			{
				log("Current application edition \"" + current_edition + "\" is not equal to the required edition \"" + getApplicationEdition() + "\"");
				return false;				
			}
		}
		
		if (this.install_type != null)
		{
			String current_install_type = application_defn.getInstallType();
			if (!getInstallType().equalsIgnoreCase(current_install_type))
			{
				log("Current application installation type \"" + current_install_type + "\" is not equal to the required installation type \"" + getInstallType() + "\"");
				return false;				
			}
		}
		
		if (this.patch_number != null)
		{
			// The patch number is padded with the same padString call the registry actions use,
			// then looked up as a key in the entry's patch map.
			if (!application_defn.getPatches().containsKey(getPatch()))
			{
				log("Current application does not have the required patch \"" + getPatch() + "\" installed.");
				return false;
			}
		}
		
		if (this.patched != null)
		{
			// parseBoolean yields true only for "true" in any case. Any other text, such as "yes",
			// requires an unpatched application.
			boolean patched = Boolean.parseBoolean(getPatched());

			if (application_defn.isPatched() != patched)
			{
				log("Current application is " + (patched ? "" : "not ") + "patched.");
				return false;
			}
		}

		return true;
	}


	// ===============================================================================================
	// Getters
	// ===============================================================================================

	public String getRegistry()
	{
		return replaceProperties(this.registry);
	}

	public String getDescription()
	{
		return replaceProperties(this.description);
	}

	public String getInstallType()
	{
		return replaceProperties(this.install_type);
	}

	public String getApplicationEdition()
	{
		return replaceProperties(this.edition);
	}

	public boolean getLicensed()
	{
		return this.licensed;
	}	

	public String getPatched()
	{
		return replaceProperties(this.patched);
	}
	
	public String getMaximumVersion()
	{
		return replaceProperties(this.maximum_version);
	}

	public String getMinimumVersion()
	{
		return replaceProperties(this.minimum_version);
	}

	public String getRealtimeVersion()
	{
		return replaceProperties(this.realtime_version);
	}

	public String getName()
	{
		return replaceProperties(this.name);
	}

	public String getVersion()
	{
		return replaceProperties(this.version);
	}
	
	public String getPatch()
	{
		// Uses the same 3-wide '0' padding as the registry actions, so the key looked up matches
		// how those actions name patches.
		return ApplicationHelper.getInstance().padString(replaceProperties(this.patch_number), 3, '0', false);
	}

	// ===============================================================================================
	// IDirective interface methods
	// ===============================================================================================

	public void init() throws InstallException
	{
		// Only registry and name are required; every other attribute is an optional filter and
		// stays null when unset.
		if (this.registry == null) throw new AttributeNotSetException(this, "registry");
		if (this.name     == null) throw new AttributeNotSetException(this, "name");
	}

	// ===============================================================================================
	// Setters
	// ===============================================================================================

	public void setRegistry(String application_registry)
	{
		this.registry = application_registry;
	}

	public void setInstallType(String install_type)
	{
		this.install_type = install_type;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setApplicationEdition(String edition)
	{
		this.edition = edition;
	}

	public void setLicensed(boolean licensed)
	{
		this.licensed = licensed;
	}	

	public void setPatched(String patched)
	{
		this.patched = patched;
	}

	public void setMaximumVersion(String maximum_version)
	{
		this.maximum_version = maximum_version;
	}

	public void setMinimumVersion(String minimum_version)
	{
		this.minimum_version = minimum_version;
	}

	public void setRealtimeVersion(String realtime_version)
	{
		this.realtime_version = realtime_version;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setPatch(String patch_number)
	{
		this.patch_number = patch_number;
	}
}
