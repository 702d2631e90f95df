/*
 * Condition that decides whether client TCP use is enabled by reading a ProtocolOrder registry
 * value. It first probes three client key paths. When both the 2000 and 2005 entries exist it
 * answers true without reading anything; otherwise it reads the order from the newest path
 * present. The lower-cased order must mention "tcp", and "np", if present, must come after it.
 * Registry read errors become CRITICAL InstallExceptions.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.RegistryHelper;
import belvidor.realtime.sdk.util.win32.RegistryException;
import belvidor.realtime.sdk.util.win32.RegistryKey;

public class SqlServerClientTcpEnabled extends AComponent implements ICondition
{
        protected static final String SQL_2000_PROTOCOL_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client\\SuperSocketNetLib";
        protected static final String SQL_2005_PROTOCOL_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client\\SNI9.0";
        protected static final String SQL_2008_PROTOCOL_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client\\SNI10.0";

        protected static final String CLIENT_KEY_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client";

        public void init() throws InstallException
        {
        }

        public boolean evaluate() throws InstallException
        {
                RegistryKey key = null;
                boolean sql_2000_val_exists;
                boolean sql_2005_val_exists;
                boolean sql_2008_val_exists;
                String protocol_path;
                String protocol_order = null;

                // All three probes run before any decision is made.
                sql_2000_val_exists = RegistryHelper.getInstance().exists("HKEY_LOCAL_MACHINE" +
                        "\\" + SQL_2000_PROTOCOL_PATH + "\\ProtocolOrder");

                sql_2005_val_exists = RegistryHelper.getInstance().exists("HKEY_LOCAL_MACHINE" +
                        "\\" + SQL_2005_PROTOCOL_PATH + "\\ProtocolOrder");

                sql_2008_val_exists = RegistryHelper.getInstance().exists("HKEY_LOCAL_MACHINE" +
                        "\\" + SQL_2008_PROTOCOL_PATH + "\\ProtocolOrder");

                // Both older entries present short-circuits to true, even when a 2008 entry also
                // exists and regardless of any protocol order.
                if(sql_2000_val_exists && sql_2005_val_exists)
                {
                        return true;
                }
                else
                {
                        // Otherwise the newest present path wins: 2008, then 2005, then 2000; for
                        // example, 2008 and 2005 present without 2000 selects
                        // SQL_2008_PROTOCOL_PATH.
                        if(sql_2008_val_exists)
                        {
                                protocol_path = SQL_2008_PROTOCOL_PATH;
                        }
                        else if(sql_2005_val_exists)
                        {
                                protocol_path = SQL_2005_PROTOCOL_PATH;
                        }
                        else if(sql_2000_val_exists)
                        {
                                protocol_path = SQL_2000_PROTOCOL_PATH;
                        }
                        else
                        {
                                // No ProtocolOrder entry under any probed path means false.
                                return false;
                        }
                }

                try
                {
                        // The key is closed in the finally block whether or not the read succeeds.
                        key = new RegistryKey(2, protocol_path, 1);
                        // Lower-casing makes the later "tcp" and "np" searches case-insensitive.
                        protocol_order = key.getStringValue("ProtocolOrder").toLowerCase();
                }
                catch(RegistryException e)
                {
                        throw new InstallException(this, "Error occured while determining " +
                                "whether the TCP protocol is enabled for SQL Server clients.", Project.Severity.CRITICAL, e);
                }
                finally
                {
                        if(key != null)
                        {
                                key.close();
                        }
                }

                // Here we check to see where TCP is in the order
                int tcp_index = protocol_order.indexOf("tcp");
                if(tcp_index == -1)
                {
                        // The protocol order doesn't contain "tcp", and so TCP is disabled
                        return false;
                }

                // indexOf finds the text anywhere in the order, not only as a separate entry; "sm
                // np tcp" gives np 3 before tcp 6 and so false, while "sm tcp np" gives tcp 3
                // before np 7 and so true.
                int np_index = protocol_order.indexOf("np");
                if(np_index != -1)
                {
                        if(np_index < tcp_index)
                        {
                                // "NP" occurs before "tcp", so "NP" will be prefered while "tcp" will be ignored
                                return false;
                        }
                }

                // Reached when "tcp" is present and "np" is absent or comes after it.
                return true;
        }
}
