/*
 * Condition that is true when at least one nested condition evaluates true.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.InstallException;

public class Or extends ACondition implements ICondition
{
        /**
         * Adds no check of its own on how many nested conditions there are.
         */
        public void init() throws InstallException
        {
                super.init();
        }

        public boolean evaluate() throws InstallException
        {
                // Nested conditions are evaluated in iteration order and evaluation stops at the
                // first true one, so later ones are not run; with none nested the loop is skipped
                // and the result is false.
                Iterator condition_iter = getConditions();
                ICondition condition;

                while(condition_iter.hasNext())
                {
                        condition = (ICondition)condition_iter.next();
                        if(condition.evaluate())
                        {
                                return true;
                        }
                }

                return false;
        }
}
