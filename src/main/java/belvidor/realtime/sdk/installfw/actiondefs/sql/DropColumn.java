/*
 * Drops one column from a table through the install handler's ColumnStrategy. init requires both
 * table and name. execute resolves them with the project's replaceProperties, logs and reports a
 * single-unit task, calls drop, and rethrows any SQLException as an ERROR-severity
 * InstallException.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ColumnStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropColumn extends AComponent implements IRegistryAction
{
    private String  table_name = null,
                    name = null;
    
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
    
    // AComponent METHODS =====================================================
    public void init()
    {
        // The table check comes first, so with both unset only "table" is reported.
        if( table_name == null )
            throw new AttributeNotSetException( this, "table" );
        else if( name == null )
            throw new AttributeNotSetException( this, "name" );
    }

    // RUNTIME METHODS ========================================================
    public void execute( IProgressMonitor monitor, String datasource )
    {        
        // The locals shadow the fields, so the resolved values, not the raw attributes, are used
        // for logging and for the drop.
        String table_name = getTable(),
               name = getName();

        String msg = "Dropping column: \"" + table_name + "." + 
        name + "\"";
        log( msg, Project.Severity.INFO );

        // The helper is looked up for the given datasource and handed the current project before
        // the strategy is requested.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );

        ColumnStrategy column_strategy = dbr_helper.getInstallHandler().getColumnStrategy();

        try
        {
            // The logged message is reused as the progress task name, and the task counts one unit
            // of work, completed by worked(1.0).
            monitor.startTask( msg, 1 );

            column_strategy.drop( table_name, name );
        
            monitor.worked( 1.0 );
        }
        catch( SQLException sql_e )
        {
            msg = "A database exception occured during the dropping of " +
                        "the column \"" + name + "\" from the table " +
                        "\"" + table_name + "\"";
            throw new InstallException( this, msg, Project.Severity.ERROR,
                                        sql_e );
        }
        
        // Reached only when drop returned normally.
        monitor.done();
    }
}
