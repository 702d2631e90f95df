package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a procedure.
 */
public class ProcedureDefn extends ADatabaseObjectDefn
{
	public ProcedureDefn(String name, String[] definition)
	{
		super(name, definition);
	}
}
