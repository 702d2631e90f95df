/*
 * Drops every stored procedure that the metadata helper returns for a configured prefix. It issues
 * a DROP PROCEDURE per name over one JDBC connection and one statement, then commits once after
 * the last drop. Progress is counted per procedure. Cleanup of the connection and statement and
 * completion of the monitor sit in a finally block. Any SQLException is rethrown as an
 * InstallException that names the procedure being dropped.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ADatabaseMetaDataHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.jdbc.JdbcManager;

public class DropRollbackProcedure extends AComponent implements IRegistryAction
{

    private String procedure_prefix = null;

    public void init()
    {
        if (procedure_prefix == null)
        {
            throw new AttributeNotSetException(this, "prefix");
        }
    }

    public void setPrefix(String procedure_prefix)
    {
        this.procedure_prefix = procedure_prefix;
    }

    public String getPrefix()
    {
        return getProject().replaceProperties(procedure_prefix);
    }

    public void execute(IProgressMonitor monitor, String datasource)
    {

        String procedure_prefix = getPrefix();
        // Holds the procedure currently being dropped so the error message can name it; it is
        // still null if listing or connecting fails before the first drop.
        String procedure_name = null;

        ADatabaseMetaDataHelper metadata_helper = ADatabaseMetaDataHelper.getInstance(datasource);
        Connection cn = null;
        Statement stmt = null;
        try
        {
            try
            {

                // The prefix goes in as the third argument with null for the first two; an empty
                // result gives a zero-unit task and a commit with nothing dropped.
                List procedures = metadata_helper.getProcedures(null, null, procedure_prefix);
                Iterator proc_iter = procedures.iterator();

                monitor.startTask("Dropping rollback procedures", procedures.size());

                // Opened only after the listing succeeds; the one statement is reused for every
                // drop.
                cn = JdbcManager.getConnection(datasource);
                stmt = cn.createStatement();
                while (proc_iter.hasNext())
                {
                    ADatabaseMetaDataHelper.ProcedureObject procedure = (ADatabaseMetaDataHelper.ProcedureObject) proc_iter
                            .next();
                    procedure_name = procedure.getName();
                    String msg = "Dropping rollback procedure: \"" + procedure_name + "\"";
                    log(msg, Project.Severity.INFO);
                    monitor.subTask(msg);

                    // The name read from the metadata is appended to the statement text as-is.
                    stmt.execute("DROP PROCEDURE " + procedure_name);

                    monitor.worked(1.0);

                }
                // A single commit follows all the drops; a failing drop skips it and goes straight
                // to the finally block.
                JdbcManager.commit(cn);
            }
            finally
            {
                // Runs on success and on failure, so resources are released and the monitor is
                // closed before the exception below is wrapped.
                JdbcManager.cleanup(cn, stmt);
                monitor.done();
            }
        }
        catch (SQLException e)
        {
            String msg = "An exception occured while dropping the rollback procedure \"" + procedure_name + "\"";
            throw new InstallException(this, msg, Project.Severity.ERROR, e);
        }
    }
}
