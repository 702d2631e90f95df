package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Grants and revokes privileges on database objects, recording how to undo them.
 */
public class PrivilegeStrategy
	extends ADatabaseObjectHandler
{
	public PrivilegeStrategy(String datasource)
	{
		super(datasource);
	}

	/**
	 * Grants the privilege unless the grantee holds it, with the definition's lines or else the
	 * platform's GRANT; rollback and uninstall revoke it.
	 */
	public void create(PrivilegeDefn defn) throws SQLException
	{
		String object_name = defn.getName();
		String object_type = defn.getObjectType().toUpperCase();
		String grantee = defn.getGrantee();
		String privilege = defn.getPrivilege();
		String description = privilege + " ON " + object_type + " " + object_name + " TO " + grantee;
		if (metadata_helper.doesTablePrivilegeExist(object_name, grantee, privilege))
		{
			dbr_helper.log("The privilege " + description + " exists already and is not granted.", Project.Severity.INFO);
			return;
		}

		String[] lines = defn.getDefinition();
		if (lines != null && lines.length > 0)
		{
			dbr_helper.executeSQLLines(lines);
		}
		else
		{
			dbr_helper.executeSQL(metadata_helper.getGrantPrivilegeStatement(object_name, object_type, grantee, privilege));
		}
		String revoke = metadata_helper.getRevokePrivilegeStatement(object_name, object_type, grantee, privilege);
		record("PRIVILEGE", "GRANT " + description, list(revoke), list(revoke));
	}

	/**
	 * Revokes the privilege when the grantee holds it; rollback grants it again.
	 */
	public void drop(String object_name, String object_type, String grantee, String privilege) throws SQLException
	{
		String type = object_type.toUpperCase();
		if (!metadata_helper.doesTablePrivilegeExist(object_name, grantee, privilege))
		{
			dbr_helper.log("The privilege " + privilege + " on " + type + " " + object_name + " is not held by " + grantee + ".", Project.Severity.INFO);
			return;
		}
		dbr_helper.executeSQL(metadata_helper.getRevokePrivilegeStatement(object_name, type, grantee, privilege));
		String grant = metadata_helper.getGrantPrivilegeStatement(object_name, type, grantee, privilege);
		record("PRIVILEGE", "REVOKE " + privilege + " ON " + type + " " + object_name + " FROM " + grantee, list(grant), null);
	}
}
