package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.ListType;

/**
 * <p> 
 * Adds a rollback script to the application registry table of the 
 * Belvidor database for the specified application.
 * </p>
 * 
 * <p>
 * Parameters specified for this action are:<br>
 * <table cellpadding="2" cellspacing="0">
 * <tr>
 *  <td><b>Parameter</b></td>
 *  <td><b>Description</b></td>
 * </tr>
 * <tr>
 *  <td>application</td>  
 *  <td>
 *   The name of the application to add the rollback script for. 
 *   eg. csm_updates.
 *  </td>
 * </tr>
 * <tr>
 *  <td>script</td>  
 *  <td>
 *   The name of the rollback script to add.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddRollbackScript extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application that this action applies to.
     */
    private String application = null;
     
    /**
     * The name of the rollback script to run at rollback.
     */
    private String rollback_script = null;
    
    /**
     * A list of rollback scripts to add to the specified application.
     */
    private ListType rollback_script_list = null;
    

    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#addList(belvidor.realtime.sdk.installfw.typedefs.ListType)
     */
    public void addList(ListType rollback_script_list)
    {
        // Only the latest list is kept. A second call replaces the first list rather than merging
        // with it.
        this.rollback_script_list = rollback_script_list;
    }
    
    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // The application is always required. The script attribute and the list are alternatives,
        // and both may be given together.
        if (application == null)
            throw new AttributeNotSetException(this, "application");
        if ((rollback_script == null) && (rollback_script_list == null))
        {
            throw new InstallException(this, 
                                       "Either a \"list\" object or the "+
                                       "name of a script must be specified "+
                                       "for an \"addrollbackscript\" action.",
                                       Project.Severity.ERROR);
        }
    }
    
    /**
     * @see AddRollbackScript#application
     */
    public String getApplication()
    {
        return replaceProperties(application);
    }
    
    /**
     * @see AddRollbackScript#rollback_script
     */
    public String getScript()
    {
        // Only the attribute value goes through replaceProperties in this class. List entries are
        // used as the list returns them.
        return replaceProperties(rollback_script);
    }
    
    /**
     * Sets the name of the application for which the script to be run
     * at rollback will be added.
     * @param application   the application name.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * Sets the script that will be run when this application is
     * rolled back.
     * @param script    the script to run at rollback.
     */
    public void setScript(String script)
    {
        rollback_script = script;
    }

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String application = getApplication();
        String rollback_script = getScript();

        List rollback_script_list = null;
        if (this.rollback_script_list != null)
            rollback_script_list = this.rollback_script_list.getList();
        else
            rollback_script_list = new ArrayList();
        
        // Put at index 0 so the attribute script is registered before any list scripts.
        if (rollback_script != null)
            rollback_script_list.add(0, rollback_script);
        
        Iterator rollback_script_iter = rollback_script_list.iterator();
        while (rollback_script_iter.hasNext())
        {
            // Every list entry must be a String holding a script name. Anything else fails here
            // with a ClassCastException.
            String script = (String)rollback_script_iter.next();
            
            monitor.setTaskName("Adding rollback script \""+script+
                                "\"  for application "+"\""+application+
                                "\" to application registry."
                               );
            // Rollback scripts are recorded per application only. There is no patch variant.
            ApplicationHelper.getInstance().addRollbackScript(application, script);
        }
        // One progress unit for the whole action, however many scripts were added.
        monitor.worked(1);
    }

}
