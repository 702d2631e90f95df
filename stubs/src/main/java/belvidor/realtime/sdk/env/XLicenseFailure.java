/*
 * Stand-in for the environment's licence failure: thrown when a licence file is refused.
 */
package belvidor.realtime.sdk.env;

public class XLicenseFailure extends Exception
{
	public XLicenseFailure(String message)
	{
		super(message);
	}
}
