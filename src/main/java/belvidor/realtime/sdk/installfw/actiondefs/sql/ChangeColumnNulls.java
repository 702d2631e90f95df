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

/**
 * Registry action that switches a column between NULL and NOT NULL. When "partitioned" is true it
 * uses the strategy call that takes the partition info table.
 */
public class ChangeColumnNulls extends AComponent implements IRegistryAction
{
    private String  table_name = null,
                    column = null,
                    nullable = null,
                    default_value = null,
                    partitioned = null,
                    partition_info_table = null;

        
    // AComponent METHODS =====================================================
    public void init()
        throws AttributeNotSetException
    {
        // Checks stop at the first missing attribute. A default value is not required here,
        // because execute checks for it only when the column becomes NOT NULL.
        if( table_name == null )
            throw new AttributeNotSetException( this, "tablename" );
        else if( column == null )
            throw new AttributeNotSetException( this, "column" );
        else if( nullable == null )
            throw new AttributeNotSetException( this, "isnullable" );
        else if( partitioned != null && partition_info_table == null )
            // If the partitioned property has been set, we also need the name of the table that contains the 
            // partition information.
            throw new AttributeNotSetException( this, "infotable" );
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
    
    public void setNullable( String nullable )
    {
        this.nullable = nullable;
    }
    
    public String getNullable()
    {
        return getProject().replaceProperties( nullable );
    }
    
    public void setDefaultValue( String default_value )
    {
        this.default_value = default_value;
    }
    
    public String getDefaultValue()
    {
        return getProject().replaceProperties( default_value );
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
     * This should be same value that was specified as the infotable property
     * when the column was originally added.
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
     * This should be same value that was specified as the infotable property
     * when the column was originally added.
     *
     * @return the name of the table that contains information about
     *                  the partitions of a target table that has been partitioned.
     */
    public String getInfoTable()
    {
        return getProject().replaceProperties( partition_info_table );
    }
          
    // RUNTIME METHODS ========================================================
    public void execute( IProgressMonitor monitor, String datasource )
    {
        String  table_name = getTable(),
                column = getColumn(),
                is_nullable = getNullable(),
                default_value = getDefaultValue(),
                partitioned = getPartitioned(),
                partition_info_table = getInfoTable();

        // Determine if the table/column has been partitioned, which selects the
        // partition-aware nullability change.

        boolean             partitioned_bool = false;
        // Boolean.parseBoolean is true only for "true", in any case. So an unset property or any
        // other text means not partitioned, even though init still demanded an infotable.
        if( partitioned != null )
            partitioned_bool = Boolean.parseBoolean( partitioned );

        // Any text other than "true", such as "yes", counts as false and makes the column NOT
        // NULL.
        boolean nullable_bool = Boolean.parseBoolean( is_nullable );
        // Example: nullable "false" with default "0" gives "NULL -> NOT NULL [Default: 0]".
        String nullable_str = nullable_bool ? "NOT NULL -> NULL" : "NULL -> NOT NULL [Default: "+default_value+"]";

        String msg = "Altering column nullability: \"" + table_name + "." + column + 
                        "\" (" + nullable_str + ")";
        // This is logged before the default check, so a failing NOT NULL change still logs
        // "Default: null".
        log( msg, Project.Severity.INFO );
        
        // A NOT NULL change needs a value for existing rows. The check runs before the helper is
        // fetched, so no database work starts without one.
        if( default_value == null && !nullable_bool )
        {
            msg = "A value for \"defaultvalue\" property must be specified for " +
                    "column nullability change actions where the column is " + 
                    "being changed to be NOT NULL.";
            throw new InstallException( this, msg, Project.Severity.ERROR );
        }
        
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );
        
        ColumnStrategy column_strategy = dbr_helper.getInstallHandler().getColumnStrategy();
        
        try
        {
            monitor.startTask( "Altering column nullability: \"" + table_name + 
                                "." + column + "\" [" + nullable_str + "]", 1 );
        
            // The info table is passed only on the partitioned path. On the other path it is
            // ignored even if set.
            if( partitioned_bool )
            {
                // It was partitioned when it was added...
                column_strategy.changeNullability( table_name, column, nullable_bool, 
                                                   default_value, partition_info_table );
            }
            else
            {
                // Not partitioned
                column_strategy.changeNullability( table_name, column, nullable_bool, 
                                                   default_value );
            }
        
            monitor.worked( 1.0 );
        }
        catch( SQLException sql_e )
        {
            msg = "A database exception occured while changing the nullability " +
                    "of the column \"" + table_name + "." + column + "\".";
            throw new InstallException( this, msg, Project.Severity.ERROR, sql_e );
        }
        catch( XUnsupportedOperation uso_e )
        {
            // The unsupported-operation text is passed on unchanged as the install error message.
            msg = uso_e.getMessage();
            throw new InstallException( this, msg, Project.Severity.ERROR, uso_e );
        }
        
        monitor.done();
    }
}
