package belvidor.realtime.sdk.installfw.helpers;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.service.AServiceStrategy;
import belvidor.realtime.sdk.installfw.helpers.service.UnixServiceStrategy;
import belvidor.realtime.sdk.installfw.helpers.service.WindowsServiceStrategy;

/**
 * Answers questions about the services of this machine through the strategy of its platform.
 */
public class ServiceHelper
{
	private static ServiceHelper instance = null;

	private AServiceStrategy strategy = null;

	public static synchronized ServiceHelper getInstance()
	{
		if (instance == null)
		{
			instance = new ServiceHelper();
		}

		return instance;
	}

	/**
	 * The strategy of this platform, made on first use. Only windows and unix have one; windows is
	 * asked first, since the unix family is told by the path separator alone.
	 */
	public synchronized AServiceStrategy getStrategy() throws InstallException
	{
		if (strategy == null && PlatformHelper.getInstance().isFamily("windows"))
		{
			strategy = new WindowsServiceStrategy();
		}

		if (strategy == null)
		{
			if (!PlatformHelper.getInstance().isFamily("unix"))
			{
				throw new InstallException("No service strategy exists for platform \"" + PlatformHelper.OS_NAME + "\".", Project.Severity.ERROR);
			}

			strategy = new UnixServiceStrategy();
		}

		return strategy;
	}

	public boolean isServiceStarted(String name) throws Exception
	{
		return getStrategy().isServiceStarted(name);
	}

	public boolean isServiceStopped(String name) throws Exception
	{
		return getStrategy().isServiceStopped(name);
	}

	public boolean isServicePaused(String name) throws Exception
	{
		return getStrategy().isServicePaused(name);
	}
}
