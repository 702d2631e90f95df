/*
 * Drops every TABLE-type table that the metadata helper lists for a configured prefix. Before each
 * table is dropped, every table holding a foreign key to it is removed recursively. execute walks
 * the listed tables and hands each one still present to dropRollbackTable. That method reads the
 * exported keys on one connection, recurses into each dependant, and then drops the table on a
 * second connection. The shared tables_in_progress list blocks re-entry along the current
 * recursion chain and is cleared at the start of each execute. SQLExceptions become
 * InstallExceptions naming the table.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ADatabaseMetaDataHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.jdbc.DatabaseMetaDataAdapter;
import belvidor.realtime.sdk.jdbc.JdbcManager;

public class DropRollbackTable extends AComponent implements IRegistryAction
{

    private String table_prefix = null;

    // The tables whose dependants are being dropped, so that a table referencing itself, or
    // tables referencing each other, are not entered again.
    private List tables_in_progress = new ArrayList();

    public void init()
    {
        if (table_prefix == null)
        {
            throw new AttributeNotSetException(this, "prefix");
        }
    }

    public void setPrefix(String table_prefix)
    {
        this.table_prefix = table_prefix;
    }

    public String getPrefix()
    {
        return getProject().replaceProperties(table_prefix);
    }

    public void execute(IProgressMonitor monitor, String datasource)
    {

        String table_prefix = getPrefix();
        String table_name = null;

        ADatabaseMetaDataHelper metadata_helper = ADatabaseMetaDataHelper.getInstance(datasource);
        // Cleared per run so entries left by an earlier failed run cannot cause dependants to be
        // skipped.
        tables_in_progress.clear();

        try
        {

            // Restricting the types to TABLE keeps views and other object kinds out of the list.
            List tables = metadata_helper.getTables(null, null, table_prefix, new String[] { "TABLE" });
            Iterator table_iter = tables.iterator();

            monitor.startTask("Dropping rollback tables", tables.size());
            while (table_iter.hasNext())
            {

                ADatabaseMetaDataHelper.TableObject table = (ADatabaseMetaDataHelper.TableObject) table_iter.next();
                table_name = table.getName();
                String msg = "Dropping rollback table: \"" + table_name + "\"";
                log(msg, Project.Severity.INFO);
                monitor.subTask(msg);

                // A listed table may already be gone, dropped as another table's dependant. With A
                // and B listed and B referencing A, dropping A drops B first, so when the loop
                // reaches B this check is false and only progress advances.
                if (metadata_helper.doesTableExist(table_name))
                {
                    dropRollbackTable(table_name, datasource);
                }              

                // Advanced whether or not a drop happened, so the units add up to the listed
                // count.
                monitor.worked(1.0);
            }

        }
        catch (SQLException e)
        {
            String msg = "An exception occured while dropping the rollback table \"" + table_name + "\"";
            throw new InstallException(this, msg, Project.Severity.ERROR, e);
        }

    }

    private void dropRollbackTable(String table_name, String datasource)
    {

        // drop all tables that have a foreign key to this table first
        Connection cn = null;
        DatabaseMetaDataAdapter db_meta_data = null;
        ResultSet rs = null;
        Statement stmt = null;
        List tables = new ArrayList();
        // Marks the table as on the current chain before its dependants are read, so a
        // self-reference or a cycle leading back to it is not followed.
        tables_in_progress.add(table_name);
        try
        {
            try
            {

                cn = JdbcManager.getConnection(datasource);
                db_meta_data = new DatabaseMetaDataAdapter(cn.getMetaData());
                rs = db_meta_data.getExportedKeys(null, null, table_name);

                while (rs.next())
                {
                    // In the JDBC exported-keys result, column 7 is the name of the table holding
                    // the foreign key; one row per key column means a dependant can appear more
                    // than once.
                    String dependant_table = rs.getString(7);
                    tables.add(dependant_table);
                }
                JdbcManager.commit(cn);
            }
            finally
            {
                // The dependants are collected into a list and this connection is closed before
                // any recursion, so no metadata connection stays open across nested calls.
                JdbcManager.cleanup(cn, null, rs);
            }

        }
        catch (SQLException e)
        {
            String msg = "An exception occured while dropping the rollback table \"" + table_name + "\"";
            throw new InstallException(this, msg, Project.Severity.ERROR, e);
        }

        Iterator it = tables.iterator();
        while (it.hasNext())
        {
            String dep_table = (String) it.next();
            // A dependant listed twice is entered again after its first visit has removed it from
            // the list; the existence check before the drop then finds it gone.
            if (!tables_in_progress.contains(dep_table))
            {
                dropRollbackTable(dep_table, datasource);
            }
        }
        // Removed once the dependants are handled and before the table itself is dropped, so the
        // guard covers only the active recursion chain.
        tables_in_progress.remove(table_name);

        try
        {
            try
            {
                cn = JdbcManager.getConnection(datasource);
                db_meta_data = new DatabaseMetaDataAdapter(cn.getMetaData());
                // Checked again on a fresh connection because the table may already be gone, as
                // with a dependant reached a second time.
                if (db_meta_data.doesTableExist(table_name))
                {
                    stmt = cn.createStatement();
                    stmt.execute("DROP TABLE " + table_name);
                }
                JdbcManager.commit(cn);
            }
            finally
            {
                JdbcManager.cleanup(cn, stmt);
            }

        }
        catch (SQLException e)
        {
            String msg = "An exception occured while dropping the rollback table \"" + table_name + "\"";
            throw new InstallException(this, msg, Project.Severity.ERROR, e);
        }

    }

}
