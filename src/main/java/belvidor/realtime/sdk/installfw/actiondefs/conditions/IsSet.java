/*
 * Condition that is true when the project returns a non-null value for the named property. init
 * requires the name, and the name is looked up exactly as given, with no property substitution
 * applied to it.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

public class IsSet extends AComponent implements ICondition
{
        String property = null;

        public void setProperty(String property)
        {
                this.property = property;
        }

        public void init() throws InstallException
        {
                if(property == null)
                {
                        throw new AttributeNotSetException(null, "property");
                }
        }

        public boolean evaluate() throws InstallException
        {
                return(getProject().getProperty(property) != null);
        }
}
