/*
 * Drops a table's primary key through the primary key strategy taken from the datasource's
 * registry helper. Its attributes mirror the other partition-aware drop actions: raw text set by
 * the setters is resolved via the project's replaceProperties when read. init validates the raw
 * values. execute resolves them, decides from the partition flag whether the info table is passed
 * along, logs and reports one progress unit, and wraps an SQLException in an InstallException with
 * ERROR severity.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PrimaryKeyStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropPrimaryKey extends AComponent implements IRegistryAction
{
    private String table_name = null;
    private String name = null;
    /**
     * Text rather than boolean so a property reference can stand here; it is converted in execute.
     */
    private String partitioned = null;
    /**
     * Consulted only when the partition flag parses as true.
     */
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
     * Missing table or name always fails. A partition flag without an info table fails too,
     * whatever the flag's text, because only its presence is tested.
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

        // Resolved values are read into locals once, so later property changes cannot make the log
        // and the drop disagree.
        String table_name = getTable();
        String name = getName();
        String partitioned = getPartitioned();
        String partitioned_info_table = getInfoTable();
        boolean partitioned_bool = false;
        // Absent flag means not partitioned; otherwise only a case-insensitive "true" counts, e.g.
        // "True" gives true while "on" gives false.
        if (partitioned != null)
        {
            partitioned_bool = Boolean.parseBoolean(partitioned);
        }
       
        String msg = "Dropping primary key: \"" + table_name + "." + name + "\"";
        log(msg, Project.Severity.INFO);

        // The helper for this datasource gets the current project before the strategy is looked up
        // from its install handler.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
        dbr_helper.setProject(getProject());
        PrimaryKeyStrategy pk_strategy = dbr_helper.getInstallHandler().getPrimaryKeyStrategy();

        try
        {
            monitor.startTask(msg, 1);
            // True selects the overload that takes the partition info table as a third argument.
            if (partitioned_bool)
            {
                pk_strategy.drop(table_name, name, partitioned_info_table);
            }
            else
            {
                pk_strategy.drop(table_name, name);
            }

            monitor.worked(1.0);
        }
        catch (SQLException sql_e)
        {
            // The message carries key and table names; the original SQLException stays attached as
            // the cause.
            String e_msg = "A database exception occured during the dropping of the primary key \"" + name
                    + "\" from the table \"" + table_name + "\"";
            throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);

        }
        monitor.done();
    }
}
