/*
 * Stand-in for the environment's licence validator. The real validator cannot run here, and a
 * licence check stays in force, so this one refuses every licence file.
 */
package belvidor.realtime.sdk.env;

public class LicenseValidator
{
	private final String license_file;

	public LicenseValidator(String license_file, String public_key)
	{
		this.license_file = license_file;
	}

	/**
	 * Always refuses the licence file.
	 */
	public boolean isLicenseValid(boolean check_expiry) throws XLicenseFailure
	{
		throw new XLicenseFailure("The license file \"" + license_file + "\" is not valid.");
	}
}
