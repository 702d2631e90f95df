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
 * Adds an uninstall script for a patch specifed by the number attribute
 * to the application registry table of the Belvidor database for the
 * specified application.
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
 *   The name of the application to add the uninstall script for. 
 *   eg. csm_updates.
 *  </td>
 * </tr>
 * <tr>
 *  <td>patch</td>  
 *  <td>
 *   If adding the uninstall script for a patch, this attribute
 *   should specify the number of the patch (eg. 003). If adding an
 *   uninstall script for a new / upgrade application, this attribute
 *   should be left unspecified.
 *  </td>
 * </tr>
 * <tr>
 *  <td>script</td>  
 *  <td>
 *   The name of the uninstall script to add.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddUninstallScript extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application that this action applies to.
     */
    private String application = null;
    
    /**
     * The number of the patch that this uninstall script applies to.
     */
    private String patch_number = null;
    
    /**
     * The name of the uninstall script to run at uninstall.
     */
    private String uninstall_script = null;
    
    /**
     * A list of uninstall scripts to add to the specified application.
     */
    private ListType uninstall_script_list = null;
    
    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#addList(belvidor.realtime.sdk.installfw.typedefs.ListType)
     */
    public void addList(ListType uninstall_script_list)
    {
        // Only the latest list is kept. A second call replaces the first list rather than merging
        // with it.
        this.uninstall_script_list = uninstall_script_list;
    }
    
    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // The application is always required. The script attribute and the list are alternatives.
        // The patch attribute is optional.
        if (application == null)
            throw new AttributeNotSetException(this, "application");
        if ((uninstall_script == null) && (uninstall_script_list == null))
        {
            throw new InstallException(this, 
                                       "Either a \"list\" object or the "+
                                       "name of a script must be specified "+
                                       "for an \"adduninstallscript\" action.",
                                       Project.Severity.ERROR);
        }
    }
    
    /**
     * @see AddUninstallScript#application
     */
    public String getApplication()
    {
        return replaceProperties(application);
    }
    
    /**
     * @see AddUninstallScript#patch_number
     */
    public String getPatch()
    {
        // An unset patch stays null, and execute reads that as an application-level script. A set
        // patch is padded with '0' to three characters, matching the 003 form.
        if (patch_number != null)
        {
            return ApplicationHelper.getInstance().padString(replaceProperties(patch_number),
                                                             3, 
                                                             '0', 
                                                             false);
        }
        return null; 
    }
    
    /**
     * @see AddUninstallScript#uninstall_script
     */
    public String getScript()
    {
        // Only the attribute value goes through replaceProperties in this class. List entries are
        // used as the list returns them.
        return replaceProperties(uninstall_script);
    }
    
    /**
     * Sets the name of the application for which the script to be run
     * at uninstall will be added.
     * @param application   the application name.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * Sets the patch that this script applies to. This attribute
     * is only required when adding uninstall scripts for patches.
     * @param value the patch number.
     */
    public void setPatch(String value)
    {
        patch_number = value;
    }
    
    /**
     * Sets the script that will be run at uninstall when this application is
     * uninstalled.
     * @param value    the script to run at uninstall.
     */
    public void setScript(String value)
    {
        uninstall_script = value;
    }

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String application = getApplication();
        String uninstall_script = getScript();

        // The patch is resolved once, so one patch number applies to every script in this action.
        String patch_number = getPatch();
        List uninstall_script_list = null;
        if (this.uninstall_script_list != null)
            uninstall_script_list = this.uninstall_script_list.getList();
        else
            uninstall_script_list = new ArrayList();
        
        // Put at index 0 so the attribute script is registered before any list scripts.
        if (uninstall_script != null)
            uninstall_script_list.add(0, uninstall_script);
        
        Iterator uninstall_script_iter = uninstall_script_list.iterator();
        while (uninstall_script_iter.hasNext())
        {
            // Every list entry must be a String holding a script name. Anything else fails here
            // with a ClassCastException.
            String script = (String)uninstall_script_iter.next();
            monitor.setTaskName("Adding uninstall script \""+script+
                                "\"  for "+"application \""+
                                application+
                                "\" to application registry."
                               );
            
            // With a patch number, the script is tied to that patch. Without one, it belongs to
            // the application's own uninstall. Recording both kinds needs two actions.
            if (patch_number != null)
                ApplicationHelper.getInstance().addPatchUninstallScript(application, patch_number, script);
            else
                ApplicationHelper.getInstance().addUninstallScript(application, script);
        }
        // One progress unit for the whole action, however many scripts were added.
        monitor.worked(1);
    }

}
