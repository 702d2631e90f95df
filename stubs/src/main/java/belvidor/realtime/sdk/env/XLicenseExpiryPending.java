/*
 * Stand-in for the environment's licence expiry warning: a licence that is valid but expires
 * soon. The licence validator stand-in never throws it.
 */
package belvidor.realtime.sdk.env;

public class XLicenseExpiryPending extends XLicenseFailure
{
	public XLicenseExpiryPending(String message)
	{
		super(message);
	}
}
