/*
 * Condition that is true only when its value, after property substitution, reads as "true"
 * ignoring case; init requires the value attribute to be set.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

public class IsTrue extends AComponent implements ICondition
{
        private String value = null;

        public boolean evaluate() throws InstallException
        {
                // Boolean.valueOf gives true for "TRUE" or "True" but false for "yes", "1" or an
                // empty string.
                return Boolean.valueOf(getValue()).booleanValue();
        }

        public String getValue()
        {
                // Substitution runs each time, so the outcome tracks the project's current
                // property values.
                return replaceProperties(this.value);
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
