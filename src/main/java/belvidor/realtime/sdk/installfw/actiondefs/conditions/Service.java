/*
 * Condition that checks whether one named service, the services in a nested list, or both, are in
 * the expected state (started, stopped or paused) via ServiceHelper. init requires a name or a
 * list plus a valid state, and supplies an empty list when only a name is given. evaluate checks
 * every service rather than stopping at the first mismatch and collects the names that failed. If
 * a failures property is configured, the failed names are stored in the project comma-separated.
 * Any exception raised while checking is wrapped in an InstallException that names the service
 * being checked.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ServiceHelper;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;
import belvidor.realtime.sdk.installfw.typedefs.ListType;

public class Service extends AComponent implements ICondition
{
        private String name = null;
        private String expected_state = null;
        private String failures_property = null;
        /**
         * Nested list of service names; a later addList call replaces an earlier list rather than
         * merging with it.
         */
        private ListType services = null;

        public void addList(ListType services)
        {
                this.services = services;
        }

        public String getName()
        {
                // Substitution is applied here, so the name checked may come from a project
                // property.
                return replaceProperties(name);
        }

        public void setName(String service_name)
        {
                this.name = service_name;
        }

        public void setState(String expected_state)
        {
                // Stored as given; init validates it against StateAttribute and evaluate matches
                // it ignoring case.
                this.expected_state = expected_state;
        }

        public void setFailuresProperty(String failures_property)
        {
                this.failures_property = failures_property;
        }
        
        public String getFailuresProperty()
        {
                return replaceProperties(failures_property);
        }

        public void init() throws InstallException
        {
                // A name alone is enough; init then creates an empty list so the list loop in
                // evaluate runs zero times.
                if(name == null && services == null)
                {
                        throw new InstallException(this, "No \"name\" attribute, or \"list\" element specified.", Project.Severity.ERROR);
                }
                else if(services == null)
                {
                        services = new ListType();
                }

                // The state attribute is required, and must be one of the StateAttribute values.
                if(this.expected_state == null)
                {
                        throw new AttributeNotSetException(null, "state");
                }                
                else if(new StateAttribute().getIndex(this.expected_state) < 0)
                {
                        throw new InstallException(this, "Unknown \"state\" \"" + this.expected_state + "\": use started, stopped or paused.", Project.Severity.ERROR);
                }
        }

        public boolean evaluate() throws InstallException
        {
                boolean result = true;
                // Each failure is appended with a leading ", ", which the final substring(2)
                // strips.
                String failed_services = "";
                // Holds the service currently being checked so the catch block can name it.
                String service_name = null;

                try
                {
                        // When both a name and a list are given, both are checked, the name first.
                        if(getName() != null)
                        {
                                service_name = getName();
                                // Only one of the three state tests can apply, since
                                // expected_state holds a single value, so a failing service is
                                // recorded once.
                                if(expected_state.equalsIgnoreCase("started") &&
                                        !ServiceHelper.getInstance().isServiceStarted(service_name))
                                {
                                        failed_services += ", " + service_name;
                                        result = false;
                                }
                                if(expected_state.equalsIgnoreCase("stopped") &&
                                        !ServiceHelper.getInstance().isServiceStopped(service_name))
                                {
                                        failed_services += ", " + service_name;
                                        result = false;
                                }
                                if(expected_state.equalsIgnoreCase("paused") &&
                                        !ServiceHelper.getInstance().isServicePaused(service_name))
                                {
                                        failed_services += ", " + service_name;
                                        result = false;
                                }
                        }
                        
                        // services is non-null whenever init ran first, so this block is reached
                        // in that case.
                        if(services != null)
                        {
                                Iterator services_iter = services.getIterator();
                                while(services_iter.hasNext())
                                {
                                        // List entries are used as the ListType iterator yields
                                        // them, without property substitution here.
                                        service_name = (String)services_iter.next();
                                
                                        if(expected_state.equalsIgnoreCase("started") &&
                                                !ServiceHelper.getInstance().isServiceStarted(service_name))
                                        {
                                                failed_services += ", " + service_name;
                                                result = false;
                                        }
                                        if(expected_state.equalsIgnoreCase("stopped") &&
                                                !ServiceHelper.getInstance().isServiceStopped(service_name))
                                        {
                                                failed_services += ", " + service_name;
                                                result = false;
                                        }
                                        if(expected_state.equalsIgnoreCase("paused") &&
                                                !ServiceHelper.getInstance().isServicePaused(service_name))
                                        {
                                                failed_services += ", " + service_name;
                                                result = false;
                                        }
                                }
                        }                        
                }
                catch(Exception e)
                {
                        // Catching Exception wraps any failure from ServiceHelper, including
                        // runtime exceptions; the message uses whichever name was last assigned.
                        throw new InstallException(this, "Error occurred while " +
                                "evaluating service \"" + service_name + "\"", 
                                Project.Severity.ERROR, e);
                }

                // Written only when result is false, so failed_services holds at least one entry
                // and substring(2) is in range. For example, failures of A then B build ", A, B"
                // and store "A, B". A passing check leaves the property untouched.
                if(getFailuresProperty() != null && !result)
                {
                        getProject().setProperty(getFailuresProperty(), failed_services.substring(2));
                }

                return result;
        }

        /**
         * Lists the three accepted state strings; init uses getIndex on it to reject any other
         * value.
         */
        public static class StateAttribute extends AEnumeratedAttribute
        {
                public String[] getValues()
                {
                        return new String[]{"started", "stopped", "paused"};
                }
        }
}
