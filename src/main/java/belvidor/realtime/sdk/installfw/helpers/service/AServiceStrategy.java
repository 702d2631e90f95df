package belvidor.realtime.sdk.installfw.helpers.service;

/**
 * The platform's way of reading service states and of handling service logon rights.
 */
public abstract class AServiceStrategy
{
	public abstract boolean isServiceStarted(String name) throws Exception;

	public abstract boolean isServiceStopped(String name) throws Exception;

	public abstract boolean isServicePaused(String name) throws Exception;

	public abstract boolean hasServiceLogonPrivilege(String name) throws Exception;

	public abstract void grantServiceLogonPrivilege(String name) throws Exception;

	public abstract void testLogonAsService(String username, String domain, String password) throws Exception;
}
