/*
 * Drops one database function through the function strategy supplied for the datasource by the
 * registry helper, logs the step, reports it to the progress monitor as a one-unit task, and
 * rethrows any SQLException as an InstallException with ERROR severity.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.FunctionStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropFunction extends AComponent implements IRegistryAction
{

    /**
     * Stored raw, so it may hold a property reference that is resolved only when read.
     */
    private String name = null;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return replaceProperties(name);
    }

    /**
     * Rejects only a null raw value; the name is checked before property replacement, so what it
     * resolves to is not examined here.
     */
    public void init()
    {
        if (name == null)
        {
            throw new AttributeNotSetException(this, "name");
        }
    }

    public void execute(IProgressMonitor monitor, String datasource)
    {

        // Resolved once, so the log line, the drop call and any error message all use the same
        // value.
        String name = getName();
        String msg = "Dropping function: \"" + name + "\"";
        log(msg, Project.Severity.INFO);

        // The helper is fetched per datasource and given this component's project before its
        // install handler is asked for the strategy.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance(datasource);
        dbr_helper.setProject(getProject());
        FunctionStrategy function_strategy = dbr_helper.getInstallHandler().getFunctionStrategy();
        try
        {
            monitor.startTask(msg, 1);
            function_strategy.drop(name);
            monitor.worked(1.0);
        }
        catch (SQLException sql_e)
        {
            String e_msg = "A database exception occured during the dropping of the function \"" + name + "\"";
            throw new InstallException(this, e_msg, Project.Severity.ERROR, sql_e);
        }
        // Reached only when the drop returned without an SQLException.
        monitor.done();
    }
}
