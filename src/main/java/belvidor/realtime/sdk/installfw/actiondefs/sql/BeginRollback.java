/*
 * Marks the start of a database registry rollback for an application instance and version. init
 * validates the raw attributes and defaults the instance. execute resolves them through the
 * getters, obtains a rollback handler for the three values from DatabaseRegistryHelper and calls
 * beginRollback on it. Any SQLException becomes an ERROR-severity InstallException.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

public class BeginRollback extends AComponent implements IRegistryAction
{
    /**
     * Raw setter values; the getters pass them through replaceProperties on every read.
     */
    private String  application_name = null,
                    instance_name = null,
                    version = null;

    // GETTER METHODS =========================================================
    public String getApplication()
    {
        return replaceProperties( application_name );
    }
    
    public String getInstance()
    {
        return replaceProperties( instance_name );
    }
    
    public String getVersion()
    {
        return replaceProperties( version );
    }
    
    // AComponent METHODS =====================================================
    public void init()
    {
        // Application and version are mandatory; an unset instance takes the application name, so
        // application "crm" without an instance rolls back instance "crm".
        if( application_name == null )
            throw new AttributeNotSetException( this, "application" );
        else if( instance_name == null )
            instance_name = application_name;
        if( version == null )
            throw new AttributeNotSetException( this, "version" );
    }
    
    public void execute( IProgressMonitor monitor, String datasource )
    {                
        // The helper is set up with the current project before the rollback handler is requested
        // from it.
        DatabaseRegistryHelper dbr_helper = DatabaseRegistryHelper.getInstance( datasource );
        dbr_helper.setProject( getProject() );

        // The locals shadow the fields, so the handler and the error message see the getter
        // results rather than the raw attributes.
        String application_name = getApplication();
        String instance_name = getInstance();
        String version = getVersion();
        
        try
        {
            // A single-unit task, completed by worked(1.0) once beginRollback returns.
            monitor.startTask( "Beginning rollback of database registry objects", 1 );
            
            dbr_helper.getRollbackHandler( application_name,
                                           instance_name, version ).beginRollback();
            
            monitor.worked( 1.0 );
        }
        catch( SQLException sql_e )
        {
            // The message names the application and version but not the instance.
            String msg = "A database exception occured while flagging the begin " +
                            "of a database registry object(s) rollback for the " +
                            "application \"" + application_name + "\" and version " +
                            "\"" + version + "\".";
            throw new InstallException( this, msg, Project.Severity.ERROR, sql_e );
        }
        
        // Skipped when the catch throws, so done follows only a successful beginRollback.
        monitor.done();
    }
    
    public void setApplication( String application_name )
    {
        this.application_name = application_name;
    }
    
    public void setInstance( String instance_name )
    {
        this.instance_name = instance_name;
    }
    
    public void setVersion( String version )
    {
        this.version = version;
    }
}
