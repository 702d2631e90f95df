/*
 * Drops a named unique constraint from a table through the unique constraint strategy provided by
 * the datasource's registry helper. Setters store raw text; getters resolve it through the
 * project's replaceProperties each time. init validates the raw attributes before execution.
 * execute resolves them, converts the partition flag, and calls either the plain drop or the one
 * that also takes the partition info table. It treats the work as one progress unit and wraps an
 * SQLException in an InstallException with ERROR severity.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.UniqueConstraintStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropUniqueConstraint extends AComponent implements IRegistryAction
{
    private String table_name = null;
    private String name = null;
    /**
     * Text so that a property reference can be used; a null value means the constraint is dropped
     * without partition handling.
     */
    private String partitioned = null;
    /**
     * Passed to the strategy only on the partitioned path.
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

    public void setInfoTable(String partitioned_info_table)
    {
        this.partition_info_table = partitioned_info_table;
    }

    public String getInfoTable()
    {
        return getProject().replaceProperties(partition_info_table);
    }

    /**
     * Table and name must be set. The info table becomes mandatory once a partition flag is
     * supplied, regardless of the flag's value.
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

        // Reading each resolved value once keeps the log, the drop call and the error text
        // consistent.
        String table_name = getTable();
        String name = getName();
        String partitioned = getPartitioned();
        String partitioned_info_table = getInfoTable();
        boolean partitioned_bool = false;
        // Only a case-insensitive "true" turns the flag on; for example "false", "no" or "1" all
        // leave the plain drop in effect.
        if (partitioned != null)
        {
            partitioned_bool = Boolean.parseBoolean(partitioned);
        }

        String msg = "Dropping uniqueness constraint: \"" + name + "\"";
        log(msg, Project.Severity.INFO);

        // The helper for this datasource receives the project before the install handler is asked
        // for the strategy.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
        dbr_helper.setProject(getProject());
        UniqueConstraintStrategy uq_strategy = dbr_helper.getInstallHandler().getUniqueConstraintStrategy();

        try
        {
            monitor.startTask(msg, 1);
            // The three-argument drop adds the info table, which init requires alongside any flag.
            if (partitioned_bool)
            {
                uq_strategy.drop(table_name, name, partitioned_info_table);
            }
            else
            {
                uq_strategy.drop(table_name, name);
            }
            monitor.worked(1.0);

        }
        catch (SQLException sql_e)
        {
            // The message names the constraint and its table, and the SQLException travels on as
            // the cause.
            String e_msg = "A database exception occured during the dropping of the uniqueness constraint \"" + name
                    + "\" from the table \"" + table_name + "\"";
            throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
        }

        monitor.done();
    }
}
