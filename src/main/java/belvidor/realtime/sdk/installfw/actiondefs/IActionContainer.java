package belvidor.realtime.sdk.installfw.actiondefs;

/**
 * An action that holds nested actions.
 */
public interface IActionContainer
{
	void addAction(AAction action);
}
