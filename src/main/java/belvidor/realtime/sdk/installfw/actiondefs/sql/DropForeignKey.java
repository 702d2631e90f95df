/*
 * Drops a named foreign key from a table through the install handler's ForeignKeyStrategy. init
 * requires table and name. execute resolves them, logs them as "table.name" and hands them to
 * drop, rethrowing any SQLException as an ERROR-severity InstallException.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ForeignKeyStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class DropForeignKey extends AComponent implements IRegistryAction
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
        // These getters call replaceProperties directly rather than through getProject() as the
        // column actions here do.
        return replaceProperties( table_name );
    }
    
    public void setName( String name )
    {
        this.name = name;
    }
    
    public String getName()
    {
        return replaceProperties( name );
    }
    
    
    // AComponent METHODS =====================================================
    public void init()
    {
        // With both attributes unset, only the missing table is reported.
        if( table_name == null )
            throw new AttributeNotSetException( this, "table" );
        else if( name == null )
            throw new AttributeNotSetException( this, "name" );
    }

    // RUNTIME METHODS ========================================================
    public void execute( IProgressMonitor monitor, String datasource )
    {
        String table_name = getTable(),
               name = getName();

        String msg = "Dropping foreign key: \"" + table_name + "." + 
                        name + "\"";
        log( msg, Project.Severity.INFO );

        // The helper is obtained for the datasource and given the project before the foreign-key
        // strategy is requested from its install handler.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );

        ForeignKeyStrategy fk_strategy = dbr_helper.getInstallHandler().getForeignKeyStrategy();

        try
        {
            // A one-unit task named after the log message; worked(1.0) completes it.
            monitor.startTask( msg, 1 );
        
            fk_strategy.drop( table_name, name );

            monitor.worked( 1.0 );
        }
        catch( SQLException sql_exc )
        {
            // The failure text names the key and the table separately and carries the SQLException
            // as the cause.
            msg = "A database exception occured during the dropping of " +
                        "the foreign key \"" + name + "\" from the table " +
                        "\"" + table_name + "\"";
            throw new InstallException( this, msg, Project.Severity.ERROR,
                                        sql_exc );
        }
        
        // Reached only after a successful drop.
        monitor.done();
    }
}
