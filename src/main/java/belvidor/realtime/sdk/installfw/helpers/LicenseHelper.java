/*
 * Checks a license file against a public key by creating a LicenseValidator for the pair and
 * asking it whether the license is valid. One shared instance is kept in a static field and has no
 * state of its own.
 */
package belvidor.realtime.sdk.installfw.helpers;

import belvidor.realtime.sdk.env.LicenseValidator;
import belvidor.realtime.sdk.env.XLicenseFailure;

/**
 * <tt>LicenseHelper</tt> provides some handy shortcut methods for validating license files.
 * <p>
 */
public class LicenseHelper {
    /******************************************************************************
     * CLASS MEMBERS
     ******************************************************************************/

    private static LicenseHelper license_helper = null;

    /******************************************************************************
     * CONSTRUCTION
     ******************************************************************************/

    LicenseHelper() {
    }

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static LicenseHelper getInstance() {
        if (license_helper == null) {
            license_helper = new LicenseHelper();
        }

        return license_helper;
    }

    /******************************************************************************
     * LICENSE METHODS
     ******************************************************************************/

    public boolean isLicenseValid(final String license_filename, final String public_key) throws XLicenseFailure {
        // A new validator is built on every call, so no result is cached between checks; a
        // validation failure can surface as XLicenseFailure.
        final LicenseValidator license_validator = new LicenseValidator(license_filename, public_key);
        return license_validator.isLicenseValid(true);
    }
}
