/*
 * Records patches for one application in the application registry. The setters and addList only
 * store raw values. init requires an application and at least one of a single patch number or a
 * list. execute merges both sources into one sequence of PatchDefn entries. For each entry it
 * writes the patch record, then its uninstall scripts, uninstall classpath entries and patch
 * dependencies, all through the ApplicationHelper singleton. replaceProperties is applied in the
 * getters, when values are read, not when they are set.
 */
package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.env.ApplicationRegistry;
import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.ListType;

/**
 * Adds the information for a patch to the application registry table of
 * the Belvidor database.
 *
 * Attributes:
 *      application the application that the patch applies to.
 *      number      the number to assign to the patch.
 *      description the description of the patch.
 */
public class AddPatch extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application for which this patch is applied.
     */
    private String application = null;
    
    /**
     * The number to associate with the patch.
     */
    private String number = null;
    
    /**
     * The description of the patch.
     */
    private String description = null;
    
    /**
     * List of patches to add to the specified application.
     */
    private ListType patch_list = null;


    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#addList(belvidor.realtime.sdk.installfw.typedefs.ListType)
     */
    public void addList(ListType patch_list)
    {
        // Only the latest list is kept; a second call replaces the first rather than appending to
        // it.
        this.patch_list = patch_list;
    }

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        if (application == null)
            throw new AttributeNotSetException(this, "application");
        // Both sources may be set at once, in which case execute handles the single number and
        // every list entry.
        if ((number == null) && (patch_list == null))
        {
            throw new InstallException(this, 
                                       "Either a \"list\" object or the "+
                                       "number of a patch must be specified "+
                                       "for an \"addpatch\" action.",
                                       Project.Severity.ERROR);
        }
    }
    
    /**
     * @param application the application that the patch applies to.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * @param number the number to associate with the patch.
     */
    public void setNumber(String number)
    {
        this.number = number;
    }
    
    /**
     * @param description the description of the patch.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    
    /**
     * @see AddPatch#application
     */
    public String getApplication()
    {
        return replaceProperties(application);
    }
    
    /**
     * @see AddPatch#number
     */
    public String getNumber()
    {
        if (number != null)
        {
            // The raw number goes through replaceProperties and then padString with 3 and '0'. The
            // single patch is therefore stored in the same padded form that AddPatchDependency and
            // AddUninstallScript use when they refer to it.
            return ApplicationHelper.getInstance().padString(replaceProperties(number),
                                                             3, 
                                                             '0', 
                                                             false);
        }
        // A null here tells execute that no single patch was given, so only the list is processed.
        return null;
    }
    
    /**
     * @see AddPatch#description
     */
    public String getDescription()
    {
        return replaceProperties(description);
    }

    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String application = getApplication();
        String number = getNumber();
        String description = getDescription();
        
        List patch_list = null;
        // Without a list, an empty ArrayList still lets the single patch go through the same loop
        // below.
        if (this.patch_list != null)
            patch_list = this.patch_list.getList();
        else
            patch_list = new ArrayList();
        
        if (number != null)
        {
            // The single patch carries only its number and description; the three nulls leave its
            // scripts, classpath and dependencies to whatever PatchDefn builds from them.
            ApplicationRegistry.PatchDefn patch = new ApplicationRegistry.PatchDefn(number, description, null, null, null);
            // Inserting at index 0 makes the attribute-defined patch get registered before any
            // list entries.
            patch_list.add(0, patch);
        }
        
        Iterator patch_iter = patch_list.iterator();
        while (patch_iter.hasNext())
        {
            // The cast assumes every list element is a PatchDefn; any other element type fails
            // here with a ClassCastException.
            ApplicationRegistry.PatchDefn patch = (ApplicationRegistry.PatchDefn)patch_iter.next();
            String patch_number = patch.getNumber();
            String patch_description = patch.getDescription();
            
            monitor.setTaskName("Adding information for patch \""+patch_number+
                                "\"  for application "+"\""+application+
                                "\" to application registry."
                               );
            
            // The patch record is written first, so the uninstall and dependency rows that follow
            // refer to a patch already added for this application.
            ApplicationHelper.getInstance().addPatch(application, 
                                                     patch_number, 
                                                     patch_description
                                                    );
            
            // Uninstall scripts and classpath entries are attached to the patch by the application
            // and patch number pair.
            Iterator patch_uninstall_scripts_iter = patch.getUninstallScripts().iterator();
            while (patch_uninstall_scripts_iter.hasNext())
            {
                String uninstall_script = (String)patch_uninstall_scripts_iter.next();
                ApplicationHelper.getInstance().addPatchUninstallScript(application, 
                                                                        patch_number, 
                                                                        uninstall_script);
            }
            
            Iterator patch_uninstall_classpath_iter = patch.getUninstallClasspath().iterator();
            while (patch_uninstall_classpath_iter.hasNext())
            {
                String uninstall_classpath = (String)patch_uninstall_classpath_iter.next();
                ApplicationHelper.getInstance().addPatchUninstallClasspath(application, 
                                                                           patch_number, 
                                                                           uninstall_classpath);
            }
            
            // Dependencies are held in a map; each key is looked up to reach its
            // PatchDependencyDefn, and only that dependency's number is passed on.
            Iterator patch_dependency_iter = patch.getDependencies().keySet().iterator();
            while (patch_dependency_iter.hasNext())
            {
                ApplicationRegistry.PatchDependencyDefn patch_dependency = 
                    (ApplicationRegistry.PatchDependencyDefn)patch.getDependencies().get(patch_dependency_iter.next());
                ApplicationHelper.getInstance().addPatchDependency(application, 
                                                                   patch_number, 
                                                                   patch_dependency.getNumber());
            }
        }
        // Progress advances by one unit per execute call, however many patches were added.
        monitor.worked(1);
    }
}
