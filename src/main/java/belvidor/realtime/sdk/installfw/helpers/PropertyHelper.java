package belvidor.realtime.sdk.installfw.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * <tt>PropertyHelper</tt> provides handy shortcut methods for manipulating properties. This makes it easier to
 * manipulate a Project's properties.
 * <p>
 * 
 * @see Project
 */
public class PropertyHelper {
    /******************************************************************************
     * CLASS MEMBERS
     ******************************************************************************/

    private static Map<Project, PropertyHelper> property_helpers = new HashMap<Project, PropertyHelper>();

    // Shown in place of sensitive values.
    public static String MASK = "******";

    /******************************************************************************
     * INSTANCE MEMBERS
     ******************************************************************************/

    // OWNED

    private Project project = null;

    /**
     * Every user property is also stored here, so this map holds the full set used for lookups and
     * replacement.
     */
    private Map properties = new HashMap();
    /**
     * Names in this map are locked: setProperty refuses to change them, and only setUserProperty
     * can.
     */
    private Map user_properties = new HashMap();

    /******************************************************************************
     * CONSTRUCTION
     ******************************************************************************/

    public PropertyHelper(final Project project) {
        this.project = project;
    }

    /**
     * One helper per project, keyed by the Project object, so all callers with the same project
     * share the same properties.
     */
    public static PropertyHelper getInstance(final Project project) {
        PropertyHelper property_helper = property_helpers.get(project);

        if (property_helper == null) {
            property_helper = new PropertyHelper(project);

            property_helpers.put(project, property_helper);
        }

        return property_helper;
    }

    /******************************************************************************
     * PROPERTY METHODS
     ******************************************************************************/

    public void setProject(final Project project) {
        this.project = project;
    }

    public synchronized boolean setProperty(final String name, final Object value) {
        return setProperty(name, value, false);
    }

    /**
     * Returns false and keeps the old value when the name is a user property. An ordinary property
     * is replaced, and the override is logged.
     */
    public synchronized boolean setProperty(final String name, final Object value, final boolean sensitive) {
        // CHECK IF USER PROPERTY AS THEY CANNOT BE OVERRIDEN
        if (user_properties.containsKey(name)) {
            project.log("Override ignored for user property \"" + name + "\"", Project.Severity.INFO);
            return false;
        }

        // LOG IF OVERRIDING
        if (properties.containsKey(name)) {
            project.log("Overriding previous definition of property \"" + name + "\"", Project.Severity.INFO);
        }

        // Because of value.toString(), a null value throws NullPointerException before anything is
        // stored. Masking affects only the log; the real value is stored.
        final String display_value = getDisplayValue(value.toString(), sensitive);

        project.log("Setting project property: \"" + name + "\" -> \"" + display_value + "\"", Project.Severity.INFO);

        properties.put(name, value);

        return true;
    }

    public synchronized boolean setNewProperty(final String name, final Object value) {
        return setNewProperty(name, value, false);
    }

    /**
     * Sets the value only if the name is unused. User properties are also in properties, so they
     * are left alone too.
     */
    public synchronized boolean setNewProperty(final String name, final Object value, final boolean sensitive) {
        // CHECK IF EXISTING PROPERTY
        if (properties.containsKey(name)) {
            project.log("Override ignored for property \"" + name + "\"", Project.Severity.INFO);
            return false;
        }

        final String display_value = getDisplayValue(value.toString(), sensitive);

        project.log("Setting project property: \"" + name + "\" -> \"" + display_value + "\"", Project.Severity.INFO);

        properties.put(name, value);

        return true;
    }

    public synchronized boolean setUserProperty(final String name, final Object value) {
        return setUserProperty(name, value, false);
    }

    /**
     * Always succeeds and writes both maps, replacing even an existing user property.
     */
    public synchronized boolean setUserProperty(final String name, final Object value, final boolean sensitive) {
        final String display_value = getDisplayValue(value.toString(), sensitive);

        project.log("Setting user property: \"" + name + "\" -> \"" + display_value + "\"", Project.Severity.INFO);

        user_properties.put(name, value);
        properties.put(name, value);

        return true;
    }

    /**
     * Gets all project properties.
     * <p>
     * 
     * @return Map of properties.
     */
    public synchronized Map getProperties() {
        // Returns the live map, not a copy. Entries changed through it skip the checks and logging
        // of the setters.
        return properties;
    }

    /**
     * Gets the value of the specified property, if it exists. The name may be null.
     * <p>
     * If the specified property has not been defined, null is returned.
     * <p>
     * 
     * @return The property value or null.
     */
    public synchronized Object getProperty(final String name) {
        if (name == null) {
            return null;
        }

        return properties.get(name);
    }

    /**
     * Gets all project user properties set using setUserProperty.
     * <p>
     * 
     * @return Map of user properties.
     */
    public synchronized Map getUserProperties() {
        return user_properties;
    }

    /**
     * Gets the value of the specified user property, if it exists. The name may be null.
     * <p>
     * If the specified property has not been defined, null is returned.
     * <p>
     * 
     * @return The property value or null.
     */
    public synchronized Object getUserProperty(final String name) {
        if (name == null) {
            return null;
        }

        return user_properties.get(name);
    }

    /**
     * Separates the specified string into named values and non named values. These separated elements may then be
     * replaced by actual properties once they are defined for example. Named values are separated using the ${name}
     * syntax.
     * <p>
     * 
     * @param text
     *            The string to parse.
     * @param fragments
     *            List to hold fragments of the specified string.
     * @param property_names
     *            List to hold property names associated with fragments. A fragment will be null if a property name
     *            exists.
     */
    public void parsePropertyString(final String text, final List fragments, final List property_names)
            throws InstallException {
        // MATCH HEAD (FRAGMENT), FIRST PROPERTY AND TAIL
        final Pattern pattern = Pattern.compile("(.*?)(\\$\\{(.+?)\\})(.*)", Pattern.DOTALL);

        // FINDS A PROPERTY IN THE TAIL
        final Pattern property_pattern = Pattern.compile("(\\$\\{(.+?)\\})", Pattern.DOTALL);

        // Worked example: "a${x}b${y}c" yields fragments ["a", null, "b", null, "c"] and names
        // ["x", "y"].
        int start = 0;

        final Matcher matcher = pattern.matcher(text);

        // The first find only decides whether the text holds any placeholder. find(start) resets
        // the matcher, so the loop matches afresh from start each time.
        if (matcher.find()) {
            while (matcher.find(start)) {
                // Group 1 begins at start, so adding the head and placeholder lengths moves start
                // just past the placeholder. In the example, 0 + 1 + 4 = 5, then 5 + 1 + 4 = 10.
                start += (matcher.group(1).length() + matcher.group(2).length());

                fragments.add(matcher.group(1));

                // A null fragment marks where the value for the matching entry in property_names
                // goes.
                fragments.add(null);

                // ADD THE TAIL ONLY ONCE NO FURTHER PROPERTY FOLLOWS
                final Matcher property_matcher = property_pattern.matcher(matcher.group(4));

                // The tail is added only after the last placeholder; otherwise the next iteration
                // splits it further.
                if (!property_matcher.find()) {
                    fragments.add(matcher.group(4));
                }

                property_names.add(matcher.group(3));
            }
        } else {
            // NORMAL STRING
            fragments.add(text);
        }
    }

    /**
     * Replace property names in string with property values.
     * <p>
     * 
     * @param text
     *            The text containing property names to be replaced.
     * @return The original text with property names replaced with property values.
     */
    public String replaceProperties(final String text) throws InstallException {
        // RETURN STRING WITH PROPERTY NAMES REPLACED WITH PROPERTY VALUES
        return replaceProperties(text, properties);
    }

    public String[] replaceProperties(final String[] text) throws InstallException {
        // REPLACE PROPERTIES
        for (int i = 0; i < text.length; i++) {
            // The array is changed in place and the same array is returned; null elements stay
            // null.
            text[i] = replaceProperties(text[i], properties);
        }

        return text;
    }

    public String replaceProperties(final String text, final Map properties) throws InstallException {
        if (text == null) {
            return null;
        }

        final List fragments = new ArrayList();
        final List property_names = new ArrayList();

        // PARSE PROPERTY STRING
        parsePropertyString(text, fragments, property_names);

        final StringBuffer buffer = new StringBuffer();

        final Iterator fragment_iter = fragments.iterator();
        final Iterator property_name_iter = property_names.iterator();

        while (fragment_iter.hasNext()) {
            String fragment = (String) fragment_iter.next();

            // REPLACEMENT FRAGMENT?
            if (fragment == null) {
                // Null fragments and names appear in the same order, so each null takes the next
                // name.
                final String property_name = (String) property_name_iter.next();

                // GET PROPERTY VALUE
                Object property_value = null;

                // A null map falls back to this helper's own properties.
                if (properties != null) {
                    property_value = properties.get(property_name);
                } else {
                    property_value = getProperty(property_name);
                }

                // NOT FOUND?
                if (property_value == null) {
                    // An unknown name is logged and left in the text as "${name}".
                    project.log("Property ${" + property_name + "} has not been replaced.", Project.Severity.WARNING);
                } else {
                    // NB: Replace any properties in the property value first.
                    property_value = replaceProperties(property_value.toString(), properties);
                }

                fragment = (property_value != null) ? property_value.toString() : "${" + property_name + "}";
            }

            buffer.append(fragment);
        }

        return buffer.toString();
    }

    /******************************************************************************
     * HELPER METHODS
     ******************************************************************************/

    protected String getDisplayValue(final String value, final boolean sensitive) {
        return sensitive ? MASK : value;
    }
}
