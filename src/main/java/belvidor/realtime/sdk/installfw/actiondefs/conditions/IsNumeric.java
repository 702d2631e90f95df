/*
 * Condition that is true when the value, after property substitution, consists only of one or more
 * decimal digits; init requires the value attribute.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

public class IsNumeric extends AComponent implements ICondition
{
        String value = null;

        public void setValue(String value)
        {
                this.value = value;
        }

        public String getValue()
        {
                return replaceProperties(this.value);
        }

        public void init() throws InstallException
        {
                if(value == null)
                {
                        throw new AttributeNotSetException(null, "value");
                }
        }

        public boolean evaluate() throws InstallException
        {
                // The pattern is compiled again on every evaluation.
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = pattern.matcher(getValue());

                // matches() requires the whole string to fit, so signs, decimal points, spaces and
                // the empty string all yield false: "42" is true, while "-42" and "4.2" are false.
                return matcher.matches();
        }
}
