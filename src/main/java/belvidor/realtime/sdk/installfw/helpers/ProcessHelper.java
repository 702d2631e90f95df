/*
 * Holds a shared instance with an environment map and a platform handler, and returns that map to
 * callers. A private interface describes a handler that yields an environment map, and its Windows
 * implementation returns a new empty HashMap on each call. getEnvironment returns the stored map
 * as it is, which is null while the field is unset.
 */
package belvidor.realtime.sdk.installfw.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * <tt>ProcessHelper</tt> holds the process environment.
 * <p>
 */
public class ProcessHelper {
    /******************************************************************************
     * CLASS MEMBERS
     ******************************************************************************/

    private static ProcessHelper process_helper = null;

    /******************************************************************************
     * INSTANCE MEMBERS
     ******************************************************************************/

    // OWNED

    private IPlatformHandler platform_handler = null;
    /**
     * Raw Map type, so entries are untyped to callers.
     */
    private Map environment = null;

    /******************************************************************************
     * CONSTRUCTION
     ******************************************************************************/

    protected ProcessHelper() {
    }

    public static ProcessHelper getInstance() {
        if (process_helper == null) {
            process_helper = new ProcessHelper();
        }

        return process_helper;
    }

    /******************************************************************************
     * ACCESS METHODS
     ******************************************************************************/

    public Map getEnvironment() {
        // Both branches return the field's value, so the result is null exactly when the field is
        // null.
        if (environment != null) { return environment; }

        return null;
    }

    /******************************************************************************
     * PRIVATE CLASSES
     ******************************************************************************/

    private interface IPlatformHandler {
        /**
         * Each call may build a fresh map rather than returning a shared one.
         */
        Map getEnvironment();
    }

    @SuppressWarnings("unused")
    private class WindowsPlatformHandler implements IPlatformHandler {
        /**
         * Returns a new empty map each time, so callers cannot change a shared environment through
         * it.
         */
        public Map getEnvironment() {
            return new HashMap();
        }
    }
}
