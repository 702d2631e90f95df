/*
 * Condition that negates exactly one nested condition. init enforces that count before delegating
 * to ACondition's initialization, and evaluate inverts the nested result.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

public class Not extends ACondition implements ICondition
{
        public void init() throws InstallException
        {
                // Both bounds are checked before super.init runs, so zero or several nested
                // conditions fail here with a message specific to not.
                if(getSize() > 1)
                {
                        throw new InstallException(this, "Only a single condition maybe nested within a \"not\" condition.", Project.Severity.ERROR);
                }
                else if(getSize() < 1)
                {
                        throw new InstallException(this, "A nested condition is required for the \"not\" condition.", Project.Severity.ERROR);
                }

                super.init();
        }

        public boolean evaluate() throws InstallException
        {
                // init guaranteed exactly one nested condition, so taking the first from the
                // iterator cannot run past the end.
                ICondition condition = (ICondition)getConditions().next();
                return !condition.evaluate();
        }
}
