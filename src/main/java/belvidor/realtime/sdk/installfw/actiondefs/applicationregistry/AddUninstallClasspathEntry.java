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
 * Adds a new entry to the classpath of the application for uninstall 
 * of that application.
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
 *   The name of the application to add the entry to the uninstall 
 *   classpath for. eg. csm_updates.
 *  </td>
 * </tr>
 * <tr>
 *  <td>patch</td>  
 *  <td>
 *   If adding the uninstall classpath for a patch, this attribute
 *   should specify the number of the patch (eg. 003). If adding an
 *   uninstall classpath for a new / upgrade application, this 
 *   attribute should be left unspecified.
 *  </td>
 * </tr>
 * <tr>
 *  <td>classpath</td>  
 *  <td>
 *   The the entry to add to the uninstall classpath.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddUninstallClasspathEntry extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application that this action applies to.
     */
    private String application = null;
    
    /**
     * The number of the patch that this uninstall classpath entry applies to.
     */
    private String patch_number = null;
    
    /**
     * The entry to add to the uninstall classpath.
     */
    private String uninstall_entry = null;
    
    /**
     * A list of fully qualified classpath entries that are to be added
     * for this application when it is uninstalled.
     */
    private ListType uninstall_classpath_list = null;

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#addList(belvidor.realtime.sdk.installfw.typedefs.ListType)
     */
    public void addList(ListType uninstall_classpath_list)
    {
        // Only the latest list is kept. A second call replaces the first list rather than merging
        // with it.
        this.uninstall_classpath_list = uninstall_classpath_list;
    }
    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // The application is always required. The classpath attribute and the list are
        // alternatives. The patch attribute is optional.
        if (application == null)
            throw new AttributeNotSetException(this, "application");
        if ((uninstall_entry == null) && (uninstall_classpath_list == null))
        {
            throw new InstallException(this, 
                                       "Either a \"list\" object or a value for the "+
                                       "\"classpath\" attribute must be specified for an "+
                                       "\"adduninstallclasspath\" action.",
                                       Project.Severity.ERROR);
        }
    }
    
    /**
     * @see AddUninstallClasspathEntry#application
     */
    public String getApplication()
    {
        return replaceProperties(application);
    }
    
    /**
     * @see AddUninstallClasspathEntry#patch_number
     */
    public String getPatch()
    {
        // An unset patch stays null, and execute reads that as an application-level entry. A set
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
     * @see AddUninstallClasspathEntry#uninstall_entry
     */
    public String getClasspath()
    {
        // Only the attribute value goes through replaceProperties in this class. List entries are
        // used as the list returns them.
        return replaceProperties(uninstall_entry);
    }
    
    /**
     * Sets the name of the application for which the uninstall
     * classpath entry will be added.
     * @param application   the application name.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * Sets the patch that this classpath entry applies to. This attribute
     * is only required when adding uninstall classpath entries for patches.
     * @param value the patch number.
     */
    public void setPatch(String value)
    {
        patch_number = value;
    }
    
    /**
     * Sets the entry to add to the classpath used when this application is
     * uninstalled.
     * @param value    the uninstall classpath entry.
     */
    public void setClasspath(String value)
    {
        this.uninstall_entry = value;
    }

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String application = getApplication();
        String uninstall_entry = getClasspath();

        List uninstall_classpath_list = null;
        // The patch is resolved once, so one patch number applies to every entry in this action.
        String patch_number = getPatch();
        if (this.uninstall_classpath_list != null)
            uninstall_classpath_list = this.uninstall_classpath_list.getList();
        else
            uninstall_classpath_list = new ArrayList();
        
        // Put at index 0 so the attribute entry is added before any list entries.
        if (uninstall_entry != null)
            uninstall_classpath_list.add(0, uninstall_entry);
        
        Iterator uninstall_classpath_iter = uninstall_classpath_list.iterator();
        while (uninstall_classpath_iter.hasNext())
        {
            // Every list entry must be a String. Anything else fails here with a
            // ClassCastException.
            String classpath = (String)uninstall_classpath_iter.next();
    
            monitor.setTaskName("Adding the entry \""+classpath+
                                "\" to the classpath for "+
                                "the uninstall of the application \""+
                                application+"\" to "+
                                "application registry."
                               );
            
            // With a patch number, entries go to that patch's uninstall classpath. Without one,
            // they go to the application's own uninstall classpath. Recording both kinds needs two
            // actions.
            if (patch_number != null)
                ApplicationHelper.getInstance().addPatchUninstallClasspath(application, patch_number, classpath);
            else
                ApplicationHelper.getInstance().addUninstallClasspath(application, classpath);
        }
        // One progress unit for the whole action, however many entries were added.
        monitor.worked(1);
    }

}
