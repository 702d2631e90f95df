/*
 * Condition that is true when the server-side ProtocolList registry value under the
 * SuperSocketNetLib key exists and mentions "tcp", ignoring case. A missing value gives false, and
 * a registry read error becomes a CRITICAL InstallException.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.RegistryHelper;
import belvidor.realtime.sdk.util.win32.RegistryException;
import belvidor.realtime.sdk.util.win32.RegistryKey;

public class SqlServerTcpEnabled extends AComponent implements ICondition
{
        public void init() throws InstallException
        {
        }

        public boolean evaluate() throws InstallException
        {
                RegistryKey key = null;
                String protocol_list = null;

                // Existence is checked first so that an absent value yields false rather than a
                // read error.
                if(!RegistryHelper.getInstance().exists("HKEY_LOCAL_MACHINE" +
                        "\\SOFTWARE\\Microsoft\\MSSQLServer\\MSSQLServer\\SuperSocketNetLib\\ProtocolList"))
                {
                        return false;
                }

                try
                {
                        // The key is opened only for this read and closed in the finally block
                        // whether or not the read succeeds.
                        key = new RegistryKey(2, "SOFTWARE\\Microsoft" +
                                "\\MSSQLServer\\MSSQLServer\\SuperSocketNetLib", 1);
                        // Lower-casing lets the "tcp" search below match any letter case.
                        protocol_list = key.getStringValue("ProtocolList").toLowerCase();
                }
                catch(RegistryException e)
                {
                        throw new InstallException(this, "Error occured while determining whether the " +
                                "TCP protocol is enabled for SQL Server.", Project.Severity.CRITICAL, e);
                }
                finally
                {
                        if(key != null)
                        {
                                key.close();
                        }
                }

                // indexOf matches "tcp" anywhere in the text, so its position relative to other
                // protocols does not matter here, unlike the client protocol order check.
                if(protocol_list.indexOf("tcp") == -1)
                {
                        return false;
                }

                return true;
        }
}
