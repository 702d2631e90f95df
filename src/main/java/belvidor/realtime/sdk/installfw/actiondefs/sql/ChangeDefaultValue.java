/*
 * Sets or removes the default value of one table column through the install handler's
 * ColumnStrategy. init requires table, column and hasdefault. execute resolves them with the
 * project's replaceProperties, checks that a value accompanies hasdefault=true, logs a description
 * and calls changeDefault. SQL and unsupported-operation failures are wrapped as ERROR-severity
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
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.XUnsupportedOperation;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class ChangeDefaultValue extends AComponent implements IRegistryAction
{
    /**
     * name and value are optional in init; name is passed to changeDefault as getName returns it,
     * with no check of its own.
     */
    private String  table_name = null,
                    column = null,
                    has_default = null,
                    name = null,
                    default_value = null;

    // AComponent METHODS =====================================================
    public void init()
    {
        // Missing attributes are reported in this order, so with both table and column unset only
        // "table" is named.
        if( table_name == null )
            throw new AttributeNotSetException( this, "table" );
        else if( column == null )
            throw new AttributeNotSetException( this, "column" );
        else if( has_default == null )
            throw new AttributeNotSetException( this, "hasdefault" );
    }
    
    // GETTER & SETTER METHODS ================================================
    public void setTable( String table_name )
    {
        this.table_name = table_name;
    }
    
    public String getTable()
    {
        return getProject().replaceProperties( table_name );
    }
    
    public void setColumn( String column )
    {
        this.column = column;
    }
    
    public String getColumn()
    {
        return getProject().replaceProperties( column );
    }
    
    public void setHasDefault( String has_default )
    {
        this.has_default = has_default;
    }
    
    public String getHasDefault()
    {
        return getProject().replaceProperties( has_default );
    }
    
    public void setName( String name )
    {
        this.name = name;
    }
    
    public String getName()
    {
        return getProject().replaceProperties( name );
    }
    
    public void setValue( String default_value )
    {
        this.default_value = default_value;
    }
    
    public String getValue()
    {
        return getProject().replaceProperties( default_value );
    }
    
    // RUNTIME METHODS ========================================================
    public void execute( IProgressMonitor monitor, String datasource )
    {
        String table_name = getTable(),
               column = getColumn(),
               has_default = getHasDefault(),
               name = getName(),
               default_value = getValue();

        // Any hasdefault other than "true" (ignoring case), such as "yes", means the default is
        // removed, and the value attribute is then not required.
        boolean has_default_bool = Boolean.parseBoolean( has_default );
               
        String msg = "";

        // The value check sits in execute rather than init because it depends on the resolved
        // hasdefault flag.
        if( has_default_bool && default_value == null )
        {
            msg = "The \"value\" property must be specified when altering " 
                + "the default value of a column.";
            throw new InstallException( this, msg, Project.Severity.ERROR );
        }
           
        String default_str;
        // For value 'NEW' on orders.status the log line reads Altering column default value:
        // "orders.status" [Default: 'NEW']; without a default it ends in [No default].
        if( has_default_bool )
            default_str = "Default: " + default_value;
        else
            default_str = "No default";
                
        msg = "Altering column default value: \"" + table_name + "." + column + 
                "\" [" + default_str + "]";
        log( msg, Project.Severity.INFO );
        
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );
        
        ColumnStrategy column_strategy = dbr_helper.getInstallHandler().getColumnStrategy();
        
        try
        {
            // The logged text doubles as the name of the one-unit progress task.
            monitor.startTask( msg, 1 );
        
            // default_value is passed even when has_default_bool is false, so in that case it may
            // be null.
            column_strategy.changeDefault( table_name, column, 
                                           name, has_default_bool, default_value );
        
            monitor.worked( 1.0 );
        }
        catch( SQLException sql_e )
        {
            // When a default is being removed, the quoted value is whatever getValue returned,
            // which may be null.
            msg = "A database exception occured while changing the default " +
                        "value of the column \"" + table_name + "." + column + "\" " +
                        "to \"" + default_value + "\".";
            throw new InstallException( this, msg, Project.Severity.ERROR, 
                                        sql_e );
        }
        catch( XUnsupportedOperation uso_e )
        {
            // The unsupported-operation message becomes the install error text unchanged.
            msg = uso_e.getMessage();
            throw new InstallException( this, msg, Project.Severity.ERROR, 
                                        uso_e );
        }
        
        // Reached only when changeDefault returned normally.
        monitor.done();
    }
}
