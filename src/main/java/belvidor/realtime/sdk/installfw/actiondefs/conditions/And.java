/*
 * Logical AND of the child conditions, checked in insertion order. The first false child ends
 * evaluation, so later ones never run, and an empty And returns true.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.InstallException;

public class And extends ACondition implements ICondition
{
	public void init() throws InstallException
	{
		super.init();
	}

	public boolean evaluate() throws InstallException
	{
		for (Iterator condition_iter = getConditions(); condition_iter.hasNext();)
		{
			ICondition condition = (ICondition) condition_iter.next();
			if (!condition.evaluate()) return false;
		}
		return true;
	}
}
