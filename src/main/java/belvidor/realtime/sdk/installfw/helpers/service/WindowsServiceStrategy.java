/*
 * Maps each service question onto ServiceManager. The state checks compare the reported state
 * string without regard to case. The logon-right check and grant both name the Windows account
 * right that lets an account log on as a service.
 */
package belvidor.realtime.sdk.installfw.helpers.service;

import belvidor.realtime.sdk.util.win32.ServiceManager;

/**
 * Service states and service logon rights as Windows keeps them, asked through ServiceManager.
 * A service without a state reads as stopped, as on unix.
 */
public class WindowsServiceStrategy extends AServiceStrategy
{
	private static final String SERVICE_LOGON_RIGHT = "SeServiceLogonRight";

	public boolean isServiceStarted(String name) throws Exception
	{
		return "started".equalsIgnoreCase(ServiceManager.getServiceState(name));
	}

	public boolean isServiceStopped(String name) throws Exception
	{
		String state = ServiceManager.getServiceState(name);

		// A null state counts as stopped. The started and paused checks return false on null, so a
		// service without a state is only ever reported as stopped.
		return state == null || state.equalsIgnoreCase("stopped");
	}

	public boolean isServicePaused(String name) throws Exception
	{
		return "paused".equalsIgnoreCase(ServiceManager.getServiceState(name));
	}

	public boolean hasServiceLogonPrivilege(String name) throws Exception
	{
		return ServiceManager.hasAccountRight(name, SERVICE_LOGON_RIGHT);
	}

	public void grantServiceLogonPrivilege(String name) throws Exception
	{
		ServiceManager.grantAccountRight(name, SERVICE_LOGON_RIGHT);
	}

	public void testLogonAsService(String username, String domain, String password) throws Exception
	{
		ServiceManager.logonAsService(username, domain, password);
	}
}
