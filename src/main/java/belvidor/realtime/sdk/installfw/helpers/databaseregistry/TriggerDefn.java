package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

/**
 * The definition of a trigger.
 */
public class TriggerDefn extends ADatabaseObjectDefn
{
	public TriggerDefn(String name, String[] definition)
	{
		super(name, definition);
	}
}
