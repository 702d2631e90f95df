package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.TriggerStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Drops a named trigger on a table through the trigger strategy held by the datasource's registry
 * helper.
 */
public class DropTrigger extends AComponent implements IRegistryAction
{
    /**
     * Table, name, flag and info table are kept as raw text; each getter applies the project's
     * replaceProperties when called.
     */
    private String table_name = null;
    private String name = null;
    /**
     * Parsed into a boolean in execute; a null value means the plain two-argument drop.
     */
    private String partitioned = null;
    private String partition_info_table = null;

    public void setTable(String table_name)
    {
        this.table_name = table_name;
    }

    public String getTable()
    {
        return getProject().replaceProperties(table_name);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return getProject().replaceProperties(name);
    }

    public void setPartitioned(String partitioned)
    {
        this.partitioned = partitioned;
    }

    public String getPartitioned()
    {
        return getProject().replaceProperties(partitioned);
    }

    public void setInfoTable(String partition_info_table)
    {
        this.partition_info_table = partition_info_table;
    }

    public String getInfoTable()
    {
        return getProject().replaceProperties(partition_info_table);
    }

    /**
     * init requires table and name. It also requires the info table as soon as any partition flag
     * is present, without looking at whether the flag reads true.
     */
    public void init()
    {
        if (table_name == null)
        {
            throw new AttributeNotSetException(this, "table");
        }
        if (name == null)
        {
            throw new AttributeNotSetException(this, "name");
        }
        if (partitioned != null && partition_info_table == null)
        {
            throw new AttributeNotSetException(this, "infotable");
        }
    }

    public void execute(IProgressMonitor monitor, String datasource)
    {

        // The resolved values are fixed in locals once, so the drop and any messages see the same
        // text.
        String table_name = getTable();
        String name = getName();
        String partitioned = getPartitioned();
        String partitioned_info_table = getInfoTable();
        boolean partitioned_bool = false;
        // Boolean.parseBoolean returns true only for "true" ignoring case, so "true" or "TRUE"
        // select the partitioned form and anything else, such as "y", selects the plain one.
        if (partitioned != null)
        {
            partitioned_bool = Boolean.parseBoolean(partitioned);
        }
       
        String msg = "Dropping trigger: \"" + name + "\"";
        log(msg, Project.Severity.INFO);

        // The per-datasource helper gets this component's project first, then its install handler
        // supplies the trigger strategy.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
        dbr_helper.setProject(getProject());
        TriggerStrategy trigger_strategy = dbr_helper.getInstallHandler().getTriggerStrategy();
        try
        {
            monitor.startTask(msg, 1);
            // The partitioned overload additionally takes the info table that init insisted on.
            if (partitioned_bool)
            {
                trigger_strategy.drop(table_name, name, partitioned_info_table);
            }
            else
            {
                trigger_strategy.drop(table_name, name);
            }
            // The whole drop counts as the single unit announced to startTask.
            monitor.worked(1.0);
        }
        catch (SQLException sql_e)
        {
            // The SQLException is kept as the cause of the InstallException raised with ERROR
            // severity.
            String e_msg = "A database exception occured during the dropping of the stored procedure \"" + name
                    + "\"";
            throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
        }

        monitor.done();
    }
}
