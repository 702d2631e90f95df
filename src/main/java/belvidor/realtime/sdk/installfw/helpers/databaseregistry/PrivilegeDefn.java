/*
 * Holds one privilege to grant: grantee, privilege and object type, with the inherited name as the
 * object name. The definition lines may be empty, in which case the strategy builds the platform's
 * GRANT.
 */
package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * A privilege to grant on an object; the definition lines may be empty.
 */
public class PrivilegeDefn extends ADatabaseObjectDefn
{
	/**
	 * The strategy upper-cases this value before using it, so any case is accepted.
	 */
	private final String object_type;
	private final String grantee;
	private final String privilege;

	public PrivilegeDefn(String object_name, String object_type, String grantee, String privilege, String[] definition)
	{
		super(object_name, definition);
		this.object_type = object_type;
		this.grantee = grantee;
		this.privilege = privilege;
	}

	public String getObjectType()
	{
		return object_type;
	}

	public String getGrantee()
	{
		return grantee;
	}

	public String getPrivilege()
	{
		return privilege;
	}
}
