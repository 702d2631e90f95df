package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * One privilege held on a database object: granted or denied, by whom, to whom and on what.
 */
public class PrivilegeObject
{
	/**
	 * Whether the privilege is granted or explicitly denied.
	 */
	public enum PrivilegeType
	{
		GRANT, DENY
	}

	private final PrivilegeType type;
	private final String privilege;
	private final String columns;
	private final String object;
	private final String grantee;
	private final String grantor;
	private final String object_type;

	public PrivilegeObject(PrivilegeType type, String privilege, String columns, String object, String grantee, String grantor, String object_type)
	{
		this.type = type;
		this.privilege = privilege;
		this.columns = columns;
		this.object = object;
		this.grantee = grantee;
		this.grantor = grantor;
		this.object_type = object_type;
	}

	public PrivilegeType getType()
	{
		return type;
	}

	public String getPrivilege()
	{
		return privilege;
	}

	public String getColumns()
	{
		return columns;
	}

	public String getObject()
	{
		return object;
	}

	public String getGrantee()
	{
		return grantee;
	}

	public String getGrantor()
	{
		return grantor;
	}

	public String getObjectType()
	{
		return object_type;
	}
}
