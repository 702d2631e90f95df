package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Rolls back a revision: replays the rollback steps of its objects, highest step first.
 */
public class RollbackHandler
	extends ARevisionHandler
{
	private static final Pattern VERSIONED = Pattern.compile("^(.*?)\\s*\\(([^()]*)\\)\\s*$");

	public RollbackHandler(DatabaseRegistryHelper dbr_helper, String application_name, String instance_name, String version)
	{
		super(dbr_helper, application_name, instance_name, version);
	}

	/**
	 * Flag the latest installed revision of the application instance and version as rolling back.
	 * Without one, nothing is rolled back.
	 */
	public void beginRollback() throws SQLException
	{
		int id = dbr_helper.queryInt("SELECT MAX(revision_id) FROM DBReg_Revisions WHERE application_name = ? AND instance_name = ?"
			+ " AND version = ? AND state IN ('INSTALLING', 'INSTALLED', 'ROLLING_BACK')", application_name, instance_name, version);

		if (id == 0)
		{
			revision_id = null;
			dbr_helper.log("No database registry revision of \"" + application_name + "\" version \"" + version + "\" to roll back.", Project.Severity.WARNING);
			return;
		}

		revision_id = Integer.valueOf(id);
		setRevisionState("ROLLING_BACK");
	}

	/**
	 * Flag the revision as rolled back.
	 */
	public void endRollback() throws SQLException
	{
		if (revision_id != null)
		{
			setRevisionState("ROLLED_BACK");
			revision_id = null;
		}
	}

	/**
	 * Roll back every installed object of the revision.
	 */
	public void rollback(IProgressMonitor monitor) throws SQLException
	{
		rollback(monitor, null, false);
	}

	/**
	 * Roll back the installed objects of the revision whose "application.description" matches an
	 * include pattern: "*" stands for any run of characters, case is ignored, and a trailing
	 * " (version)" also asks for the revision's version.
	 *
	 * @param app_defn the application's registry entry, may be null; it does not narrow the choice.
	 */
	public void rollback(IProgressMonitor monitor, String[] includes, ApplicationRegistry.ApplicationDefn app_defn) throws SQLException
	{
		final List<Pattern> patterns = new ArrayList<Pattern>();

		for (String include : includes)
		{
			Matcher matcher = VERSIONED.matcher(include.trim());

			if (matcher.matches())
			{
				if (!matcher.group(2).trim().equalsIgnoreCase(version))
				{
					continue;
				}

				include = matcher.group(1);
			}

			String[] parts = include.trim().split("\\*", -1);
			StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));

			for (int i = 1; i < parts.length; i++)
			{
				regex.append(".*").append(Pattern.quote(parts[i]));
			}

			patterns.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
		}

		rollback(monitor, new ObjectFilter()
		{
			public boolean accept(String description)
			{
				for (Pattern pattern : patterns)
				{
					if (pattern.matcher(application_name + "." + description).matches())
					{
						return true;
					}
				}

				return false;
			}
		}, false);
	}

	/**
	 * Roll back the dependant objects (views, procedures, functions, triggers) of the revision.
	 *
	 * @param app_defn the application's registry entry, may be null; it does not narrow the choice.
	 */
	public void rollbackDependantObjects(IProgressMonitor monitor, ApplicationRegistry.ApplicationDefn app_defn) throws SQLException
	{
		rollback(monitor, null, true);
	}

	private void rollback(IProgressMonitor monitor, ObjectFilter filter, boolean dependant_only) throws SQLException
	{
		if (revision_id == null)
		{
			dbr_helper.log("No database registry revision is being rolled back.", Project.Severity.WARNING);
			return;
		}

		replay(monitor, "Rolling back database registry objects", filter, "ROLLED_BACK",
			"SELECT object_id, description, rollback_step FROM DBReg_Object_Defns WHERE revision_id = ? AND state = 'INSTALLED'"
				+ (dependant_only ? " AND install_mode = 'dependant'" : "") + " ORDER BY rollback_step DESC, object_id DESC",
			revision_id);
	}
}
