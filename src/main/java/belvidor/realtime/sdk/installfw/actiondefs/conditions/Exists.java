package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.RegistryHelper;

/**
 * Condition that is true when a file or a registry value exists. A relative file resolves against
 * the install file's directory; a registry path reads ROOT\key\value name.
 */
public class Exists extends AComponent implements ICondition
{
	private String file = null;
	private String registry = null;

	public void setFile(String file)
	{
		this.file = file;
	}

	public String getFile()
	{
		return replaceProperties(this.file);
	}

	public void setRegistry(String registry)
	{
		this.registry = registry;
	}

	public String getRegistry()
	{
		return replaceProperties(this.registry);
	}

	public void init() throws InstallException
	{
		if ((file == null) == (registry == null))
		{
			throw new InstallException(this, "Exactly one of the attributes \"file\" or \"registry\" is required.", Project.Severity.ERROR);
		}
	}

	public boolean evaluate() throws InstallException
	{
		if (file != null)
		{
			return resolveFile(getFile()).exists();
		}

		return RegistryHelper.getInstance().exists(getRegistry());
	}
}
