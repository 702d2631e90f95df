/*
 * Condition that is true when value1 orders strictly before value2. init requires both raw
 * strings, and each evaluate optionally trims the stored text and expands properties through
 * getValue1 and getValue2. The values are then compared as doubles, through one of the
 * ApplicationHelper version methods, or as text with case handling set by case_sensitive. A value
 * that fails numeric parsing is reported as an ERROR-severity InstallException quoting the
 * expanded text.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;

public class LessThan extends AComponent implements ICondition
{
        /**
         * Holds the unexpanded attribute text; it must be non-null after init for evaluate to
         * work.
         */
        private String value1 = null;
        private String value2 = null;
        /**
         * Defaults to alpha, the plain text comparison, when no type attribute is given.
         */
        private String type = TypeAttribute.ALPHA;
        /**
         * Applies to the stored raw text, so it runs before property substitution and leaves
         * whitespace from substituted values in place.
         */
        private boolean trim = false;
        /**
         * Read only in the alpha branch.
         */
        private boolean case_sensitive = true;

        public void setValue1(String value1)
        {
                this.value1 = value1;
        }

        public void setValue2(String value2)
        {
                this.value2 = value2;
        }

        public void setType(TypeAttribute type)
        {
                // Only the string value of the enumerated attribute is kept.
                this.type = type.getValue();
        }

        public void setTrim(boolean trim)
        {
                this.trim = trim;    
        }

        public void setCaseSensitive(boolean case_sensitive)
        {
                this.case_sensitive = case_sensitive;
        }

        public String getValue1()
        {
                // Expansion runs on each call; evaluate calls these getters again for error
                // messages, so a message shows the expanded text.
                return getProject().replaceProperties(this.value1);
        }

        public String getValue2()
        {
                return getProject().replaceProperties(this.value2);
        }

        /**
         * Rejecting a null here is what lets evaluate trim and compare without null checks.
         */
        public void init() throws InstallException
        {
                if(value1 == null)
                {
                        throw new AttributeNotSetException(null, "value1");
                }

                if(value2 == null)
                {
                        throw new AttributeNotSetException(null, "value2");
                }
        }

        public boolean evaluate() throws InstallException
        {
                if(trim)
                {
                        // The trimmed text replaces the fields, so it stays trimmed for any later
                        // evaluation.
                        value1 = value1.trim();
                        value2 = value2.trim();
                }

                if(type.equalsIgnoreCase(TypeAttribute.NUMERIC))
                {
                        // These defaults never reach the comparison; each parse either succeeds or
                        // throws.
                        double numeric_value1 = -1;
                        double numeric_value2 = -1;
                        
                        try
                        {
                                // parseDouble ignores surrounding whitespace and accepts
                                // exponents, so "9" against "1e1" compares 9.0 with 10.0 and is
                                // true.
                                numeric_value1 = Double.parseDouble(getValue1());
                        }
                        catch(NumberFormatException e)
                        {
                                throw new InstallException(this, "Unable to convert " +
                                        "\"" + getValue1() + "\" to a numeric value.", 
                                        Project.Severity.ERROR, e);
                        }
                        
                        try
                        {
                                numeric_value2 = Double.parseDouble(getValue2());
                                // Strictly less: "3" and "3.00" parse as equal and give false; a
                                // "NaN" value makes every comparison false.
                                return(numeric_value1 < numeric_value2);
                        }
                        catch(NumberFormatException e)
                        {
                                throw new InstallException(this, "Unable to convert " +
                                        "\"" + getValue2() + "\" to a numeric value.", 
                                        Project.Severity.ERROR, e);
                        }
                }                
                else if(type.equalsIgnoreCase(TypeAttribute.VERSION))
                {
                        // True only for a result of exactly -1 from compareVersions.
                        return(ApplicationHelper.getInstance().compareVersions(getValue1(), getValue2()) == -1);
                }
                else if(type.equalsIgnoreCase(TypeAttribute.VERSION_MAJOR))
                {
                        ApplicationHelper app_helper = ApplicationHelper.getInstance();
                        // Major parts are compared as text ignoring case, so "9" against "10" is
                        // not less, because '9' follows '1'.
                        return(app_helper.getMajorVersion(getValue1()).compareToIgnoreCase(
                               app_helper.getMajorVersion(getValue2())) < 0);
                }
                else if(type.equalsIgnoreCase(TypeAttribute.VERSION_MINOR))
                {
                        ApplicationHelper app_helper = ApplicationHelper.getInstance();
                        // Minor parts use the same text comparison.
                        return(app_helper.getMinorVersion(getValue1()).compareToIgnoreCase(
                               app_helper.getMinorVersion(getValue2())) < 0);
                }
                else if(type.equalsIgnoreCase(TypeAttribute.VERSION_REALTIME))
                {
                        ApplicationHelper app_helper = ApplicationHelper.getInstance();
                        // Joins realtime major and minor with a dot and compares the two strings
                        // as text ignoring case; "5.10" against "5.2" is less, since '1' precedes
                        // '2'.
                        String realtime_version1 = app_helper.getRealtimeMajorVersion(getValue1()) +
                                "." + app_helper.getRealtimeMinorVersion(getValue1());
                        
                        String realtime_version2 = app_helper.getRealtimeMajorVersion(getValue2()) +
                                "." + app_helper.getRealtimeMinorVersion(getValue2());
                        
                        return(realtime_version1.compareToIgnoreCase(realtime_version2) < 0);
                }
                else
                {
                        // Case-sensitive compareTo orders by UTF-16 code units, so "B" is less
                        // than "a" (66 < 97); ignoring case, "a" is less than "B".
                        if(case_sensitive)
                        {
                                return(getValue1().compareTo(getValue2()) < 0);
                        }
                        else
                        {
                                return(getValue1().compareToIgnoreCase(getValue2()) < 0);
                        }
                }
        }

        /**
         * Holds the same type strings as GreaterThan's nested type, declared separately for this
         * class.
         */
        public static class TypeAttribute extends AEnumeratedAttribute
        {
                public static final String ALPHA ="alpha";
                public static final String NUMERIC = "numeric";
                public static final String VERSION = "version";
                public static final String VERSION_MAJOR = "version_major";
                public static final String VERSION_MINOR = "version_minor";
                public static final String VERSION_REALTIME = "version_realtime";

                /**
                 * A new array is built on each call.
                 */
                public String[] getValues()
                {
                        return new String[]{ALPHA, NUMERIC, VERSION, VERSION_MAJOR, VERSION_MINOR, VERSION_REALTIME};
                }
        }
}
