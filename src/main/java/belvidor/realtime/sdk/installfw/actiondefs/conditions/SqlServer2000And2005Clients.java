/*
 * Condition that is true only when the ProtocolOrder entry exists under both the
 * SQL_2000_PROTOCOL_PATH and SQL_2005_PROTOCOL_PATH client keys in HKEY_LOCAL_MACHINE. It has no
 * attributes and init does nothing.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.helpers.RegistryHelper;

public class SqlServer2000And2005Clients extends AComponent implements ICondition
{
        protected static final String SQL_2000_PROTOCOL_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client\\SuperSocketNetLib";
        protected static final String SQL_2005_PROTOCOL_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client\\SNI9.0";
        protected static final String CLIENT_KEY_PATH = "SOFTWARE\\Microsoft\\MSSQLServer\\Client";

        public void init() throws InstallException
        {
        }

        public boolean evaluate() throws InstallException
        {
                boolean sql_2000_val_exists;
                boolean sql_2005_val_exists;

                // The path is built as hive, key path and value name joined by backslashes, the
                // form that RegistryHelper.exists is given here.
                sql_2000_val_exists = RegistryHelper.getInstance().exists("HKEY_LOCAL_MACHINE" +
                        "\\" + SQL_2000_PROTOCOL_PATH + "\\ProtocolOrder");

                sql_2005_val_exists = RegistryHelper.getInstance().exists("HKEY_LOCAL_MACHINE" +
                        "\\" + SQL_2005_PROTOCOL_PATH + "\\ProtocolOrder");

                // Both probes always run; if either entry is missing the result is false.
                if(sql_2000_val_exists && sql_2005_val_exists)
                {
                        return true;
                }

                return false;
        }
}
