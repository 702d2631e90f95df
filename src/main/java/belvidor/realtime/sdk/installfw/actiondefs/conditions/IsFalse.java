/*
 * Condition that is true when its value, after property substitution, does not read as the boolean
 * true; init only requires that the value attribute was set.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

public class IsFalse extends AComponent implements ICondition
{
        private String value = null;

        public boolean evaluate() throws InstallException
        {
                // Boolean.valueOf is true only for "true" in any letter case, so "false", "no",
                // "0" or an empty string all make this condition true.
                return(!Boolean.valueOf(getValue()).booleanValue());
        }

        public String getValue()
        {
                // Substitution happens at evaluation time, so the result follows the project's
                // properties as they are then.
                return replaceProperties(value);
        }

        public void init() throws InstallException
        {
                if(value == null)
                {
                        throw new AttributeNotSetException(null, "value");
                }
        }

        public void setValue(String value)
        {
                this.value = value;
        }
}
