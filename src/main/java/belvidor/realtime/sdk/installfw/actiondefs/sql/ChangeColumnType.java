/*
 * Changes the type of one table column through the install handler's ColumnStrategy, and also its
 * length where the type needs one. init checks the required attributes, and the getters resolve
 * each raw value with the project's replaceProperties. execute turns the flag strings into
 * booleans, validates the length, logs and reports progress, then calls one of two changeType
 * overloads depending on whether the column is partitioned. Both SQL failures and
 * XUnsupportedOperation are rethrown as ERROR-severity InstallException.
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

public class ChangeColumnType extends AComponent implements IRegistryAction
{
    /**
     * Raw attribute strings; length, keep-order and partitioned are optional, while init requires
     * table, column and type.
     */
    private String  table_name = null,
                    column = null,
                    new_type = null,
                    new_length = null,
                    maintain_order = null,
                    partitioned= null,
                    partition_info_table = null;

        
    // AComponent METHODS =====================================================
    public void init()
        throws AttributeNotSetException
    {
        if( table_name == null )
            throw new AttributeNotSetException( this, "tablename" );
        else if( column == null )
            throw new AttributeNotSetException( this, "column" );
        else if( new_type == null )
            throw new AttributeNotSetException( this, "type" );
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
    
    public void setType( String new_type )
    {
        this.new_type = new_type;
    }
    
    public String getType()
    {
        return getProject().replaceProperties( new_type );
    }
    
    public void setLength( String new_length )
    {
        this.new_length = new_length;
    }
    
    public String getLength()
    {
        return getProject().replaceProperties( new_length );
    }
    
    public void setKeepOrder( String maintain_order )
    {
        this.maintain_order = maintain_order;
    }
    
    public String getKeepOrder()
    {
        return getProject().replaceProperties( maintain_order );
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
                new_type = getType(),
                new_length = getLength(),
                maintain_order = getKeepOrder(),
                partitioned = getPartitioned(),
                partition_info_table = getInfoTable();

        String type_str = "",
               length_str = "";

        // type_str is always filled, while length_str stays empty unless the new type needs a
        // length, so log and error messages omit the length part for other types.
        type_str = " [Type: \"" + new_type + "\"]";

        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" is treated as not partitioned.
        boolean partitioned_bool = false;
        if( partitioned != null )
            partitioned_bool = Boolean.parseBoolean( partitioned );

        // Unlike partitioned, ordering defaults to true when keepOrder is not set; only an
        // explicit value other than "true" turns it off.
        boolean maintain_order_bool = true;
        if( maintain_order!=null )
            maintain_order_bool = Boolean.parseBoolean( maintain_order );
                            
        String msg = null;
        
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );
        
        // The strategy is fetched before the try block because it also decides whether the new
        // type needs a length.
        ColumnStrategy column_strategy = dbr_helper.getInstallHandler().getColumnStrategy();
        
        try
        {
            // -1 is passed to changeType when the type takes no length; any length attribute given
            // for such a type is then ignored.
            int new_length_int = -1;
                
            if( column_strategy.typeRequiresLengthIndicator( new_type ) )
            {
                // A missing length is detected here at execute time rather than in init, because
                // whether it is needed depends on the strategy's answer for the resolved type.
                if( new_length != null )
                            length_str = " [Length: \"" + new_length + "\"]";
                else
                    throw new AttributeNotSetException( this, "length" );
            
                try
                {
                    // A length of "10" becomes 10, while a non-numeric value such as "ten" raises
                    // NumberFormatException, which is reported as an InstallException naming the
                    // column and the bad value.
                    new_length_int = Integer.parseInt( new_length );
                }
                catch( NumberFormatException nf_e )
                {
                    msg = "The value \"" + new_length + "\", specified for " +
                                    "\"length\" in a column property change action for the column " +
                                    "\"" + table_name + "." + column + "\", is not a " +
                                    "valid integer.";
                    throw new InstallException( this, msg, Project.Severity.ERROR );
                }
            }

            // The same text is logged and then used as the name of the one-unit progress task.
            msg = "Altering column properties: " +
                    "\"" + table_name + "." + column + "\" " +
                    "" + type_str + " " +
                    "" + length_str;
            log( msg, Project.Severity.INFO );

            monitor.startTask( msg, 1 );

            // Only the partitioned overload receives the info table; otherwise both overloads get
            // the same type, length and ordering arguments.
            if( partitioned_bool )
            {
                // It was partitioned when it was added...
                column_strategy.changeType( table_name, column, new_type,
                                            new_length_int, maintain_order_bool, partition_info_table );
            }
            else
            {
                // Not partitioned
                column_strategy.changeType( table_name, column, new_type,
                                            new_length_int, maintain_order_bool );
            }
                
            monitor.worked( 1.0 );
        }
        catch( SQLException sql_e )
        {
            // This message reads table and column again through the getters rather than using the
            // locals, and appends the type and length fragments built above.
            msg = "A database exception occured while changing the " +
                        "properties of the column \"" + this.getTable() + "." + 
                        this.getColumn() + "\"." + type_str + length_str;
            throw new InstallException( this, msg, Project.Severity.ERROR, sql_e );
        }
        catch( XUnsupportedOperation uso_e )
        {
            // The unsupported-operation message becomes the install error text unchanged.
            msg = uso_e.getMessage();
            throw new InstallException( this, msg, Project.Severity.ERROR, uso_e );
        }
        
        // Only reached after a successful change, since every catch path throws first.
        monitor.done();
    }
}
