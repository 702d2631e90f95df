package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.InstallException;

/**
 * A condition: checked once before Setup runs, then evaluated when needed.
 */
public interface ICondition
{
	void init() throws InstallException;

	boolean evaluate() throws InstallException;
}
