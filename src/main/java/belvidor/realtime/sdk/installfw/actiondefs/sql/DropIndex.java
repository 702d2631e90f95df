/*
 * Drops one index from a table through the index strategy that the registry helper supplies for
 * the datasource. The setters store raw text and the getters pass it through the project's
 * replaceProperties on every read. init checks the raw values. execute then resolves them, turns
 * the partition flag into a boolean, and chooses the two- or three-argument drop. It reports a
 * single unit of progress, and a database failure surfaces as an InstallException with ERROR
 * severity that wraps the SQLException.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.IndexStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropIndex extends AComponent implements IRegistryAction
{

    private String table_name = null;
    private String name = null;
    /**
     * Kept as text so it can hold a property reference; it is parsed as a boolean only in execute.
     */
    private String partitioned = null;
    /**
     * Needed only by the partitioned form of the drop.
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
     * Table and name are always required. The info table is required whenever partitioned is set
     * at all, even to text that later parses as false.
     */
    public void init()
    {
        if (table_name == null)
        {
            throw new AttributeNotSetException(this, "tablename");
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

        // Each value is resolved once here and reused below, so the log line, the drop and the
        // error message agree.
        String table_name = getTable();
        String name = getName();
        String partitioned = getPartitioned();
        String partitioned_info_table = getInfoTable();
        boolean partitioned_bool = false;
        // A null flag keeps the plain drop. Boolean.parseBoolean is true only for "true" in any
        // letter case, so "TRUE" selects the partitioned drop, while "yes" or "1" fall back to the
        // plain one.
        if (partitioned != null)
        {
            partitioned_bool = Boolean.parseBoolean(partitioned);
        }

        String msg = "Dropping index: \"" + table_name + "." + name + "\"";
        log(msg, Project.Severity.INFO);

        // The project is set on the per-datasource helper before the install handler is asked for
        // the index strategy.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
        dbr_helper.setProject(getProject());
        IndexStrategy ix_strategy = dbr_helper.getInstallHandler().getIndexStrategy();

        try
        {
            monitor.startTask(msg, 1);
            // The partitioned form also receives the info table, which init demands whenever a
            // flag was given.
            if (partitioned_bool)
            {
                ix_strategy.drop(table_name, name, partitioned_info_table);
            }
            else
            {
                ix_strategy.drop(table_name, name);
            }
            monitor.worked(1.0);
        }
        catch (SQLException sql_e)
        {
            // Names both the index and the table, and the SQLException is passed on as the cause.
            String e_msg = "A database exception occured during the dropping of the index \"" + name
                    + "\" from the table \"" + table_name + "\"";
            throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
        }

        monitor.done();

    }

}
