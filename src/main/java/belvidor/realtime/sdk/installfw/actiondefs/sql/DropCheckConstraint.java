/*
 * Drops a named check constraint from a table through the install handler's
 * CheckConstraintStrategy. The setters store raw strings and the getters resolve them with the
 * project's replaceProperties. init requires a table and a name, plus an info table whenever
 * partitioned is set. execute picks the partition-aware drop when the partitioned flag parses as
 * true, and a SQLException from the drop is rethrown as an ERROR-severity InstallException.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.CheckConstraintStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropCheckConstraint extends AComponent implements IRegistryAction
{
    /**
     * partitioned and partition_info_table are optional and only matter together.
     */
    private String  table_name = null,
                    name = null,
                    partitioned = null,
                    partition_info_table = null;

    // GETTER & SETTER METHODS ================================================
    public void setTable( String table_name )
    {
        this.table_name = table_name;
    }

    public String getTable()
    {
        return getProject().replaceProperties( table_name );
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return getProject().replaceProperties( name );
    }

    public void setPartitioned( String partitioned )
    {
        this.partitioned = partitioned;
    }

    public String getPartitioned()
    {
        return getProject().replaceProperties( partitioned );
    }

    /**
     * Set the infotable property.
     *
     * @param partitioned_info_table the name of the table that contains information about
     *                  the partitions of a target table that has been partitioned
     */
    public void setInfoTable( String partitioned_info_table )
    {
        this.partition_info_table = partitioned_info_table;
    }

    /**
     * Get the infotable property.
     *
     * @return the name of the table that contains information about
     *                  the partitions of a target table that has been partitioned.
     */
    public String getInfoTable()
    {
        return getProject().replaceProperties( partition_info_table );
    }

    // AComponent METHODS =====================================================
    public void init()
    {
        if( table_name == null )
            throw new AttributeNotSetException( this, "table" );
        else if( name == null )
            throw new AttributeNotSetException( this, "name" );
        else if( partitioned!=null && partition_info_table==null )
            throw new AttributeNotSetException( this, "infotable" );
    }

    // RUNTIME METHODS ========================================================
    public void execute( IProgressMonitor monitor, String datasource )
    {
        String table_name = getTable(),
               name = getName(),
               partitioned = getPartitioned(),
               partitioned_info_table = getInfoTable();

        // An unset partitioned means false; a set value counts as true only if it is "true" in any
        // letter case.
        boolean partitioned_bool = false;
        if( partitioned != null )
            partitioned_bool = Boolean.parseBoolean( partitioned );

        // Table and constraint are joined with a dot, so table orders and constraint ck_qty are
        // logged as "orders.ck_qty".
        String msg = "Dropping check constraint: \"" + table_name +
                "." + name + "\"";
        log( msg, Project.Severity.INFO );

        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );

        CheckConstraintStrategy ck_strategy = dbr_helper.getInstallHandler().getCheckConstraintStrategy();

        try
        {
            monitor.startTask( msg, 1 );

            // The three-argument drop receives the info table from getInfoTable; when partitioned
            // is anything other than "true", any info table that was set is ignored.
            if( partitioned_bool )
                ck_strategy.drop( table_name, name, partitioned_info_table );
            else
                ck_strategy.drop( table_name, name );

            monitor.worked( 1.0 );
        }
        catch( SQLException sql_e )
        {
            // The error message names the constraint and table separately rather than in the
            // dotted form used for the log, and keeps the SQLException as the cause.
            msg = "A database exception occured during the dropping of the " +
                        "check constraint \"" + name + "\" from the table " +
                        "\"" + table_name + "\"";
            throw new InstallException( this, msg, Project.Severity.ERROR, sql_e );
        }

        // Reached only after a successful drop, since the catch block always throws.
        monitor.done();
    }
}
