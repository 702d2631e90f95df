/*
 * Holds the domain, username and password of the account a service runs as. Each is passed through
 * property replacement when it is read. The inner ServiceAccountStrategy checks, grants and tests
 * that account through the service strategy from ServiceHelper. Because the strategy reads the
 * outer account's getters on every call, setter changes made after it is created show up in later
 * calls. Each strategy failure is wrapped in an InstallException tied to the account.
 */
package belvidor.realtime.sdk.installfw.typedefs;

import java.net.InetAddress;
import java.net.UnknownHostException;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ServiceHelper;
import belvidor.realtime.sdk.installfw.helpers.service.AServiceStrategy;

/**
 * The account a service runs as: domain, username and password.
 */
public class ServiceAccount extends ADataType
{
	private String domain = null;
	private String username = null;
	private String password = null;
	private String grant_service_logon = null;

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	/**
	 * The domain; when unset, the upper-cased local host name, or "localhost" when that cannot be
	 * resolved.
	 */
	public String getDomain()
	{
		if (domain != null)
		{
			return replaceProperties(domain);
		}

		try
		{
			// An unset domain yields the upper-cased host name, so a host named build01 gives
			// BUILD01.
			return InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * The username, "" when unset.
	 */
	public String getUsername()
	{
		return username == null ? "" : replaceProperties(username);
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setGrantServiceLogon(String grant_service_logon)
	{
		this.grant_service_logon = grant_service_logon;
	}

	public ServiceAccountStrategy getServiceAccountStrategy()
	{
		return new ServiceAccountStrategy();
	}

	/**
	 * Applies the platform's service strategy to this account.
	 */
	public class ServiceAccountStrategy
	{
		private String getAccountName()
		{
			// Builds domain backslash username, so domain CORP and user svc give CORP\svc. An
			// unset username leaves nothing after the backslash.
			return getDomain() + "\\" + getUsername();
		}

		/**
		 * Whether the account may log on as a service; a failed lookup is a WARNING.
		 */
		public boolean canRunAsService() throws InstallException
		{
			// The strategy is fetched from ServiceHelper on each call rather than kept on the
			// object.
			AServiceStrategy strategy = ServiceHelper.getInstance().getStrategy();

			try
			{
				return strategy.hasServiceLogonPrivilege(getAccountName());
			}
			catch (Exception e)
			{
				// Any exception from the lookup is reported as this not-found WARNING, whatever
				// its cause.
				throw new InstallException(ServiceAccount.this, "The account \"" + getAccountName() + "\" cannot be found.", Project.Severity.WARNING, e);
			}
		}

		public void grantRunAsServicePrivilege() throws InstallException
		{
			AServiceStrategy strategy = ServiceHelper.getInstance().getStrategy();

			try
			{
				strategy.grantServiceLogonPrivilege(getAccountName());
			}
			catch (Exception e)
			{
				throw new InstallException(ServiceAccount.this, "Unable to grant the account \"" + getAccountName() + "\" the right to log on as a service.", Project.Severity.ERROR, e);
			}
		}

		public void testLogonDetails() throws InstallException
		{
			AServiceStrategy strategy = ServiceHelper.getInstance().getStrategy();

			try
			{
				// Unlike the two calls above, this passes the username, domain and password
				// separately rather than as the combined account name.
				strategy.testLogonAsService(getUsername(), getDomain(), replaceProperties(password));
			}
			catch (Exception e)
			{
				throw new InstallException(ServiceAccount.this, "Unable to log on as a service as \"" + getAccountName() + "\".", Project.Severity.ERROR, e);
			}
		}
	}
}
