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
 * <p>
 * Adds a dependency record to the application registry table specifying
 * that one application is dependent on another. This will enable the 
 * framework to prompt the user to uninstall dependent applications when 
 * application 'x' is uninstalled.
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
 *  <td>name</td>  
 *  <td>
 *   The name of the application to add the dependency record for.
 *  </td>
 * </tr>
 * <tr>
 *  <td>dependency</td>  
 *  <td>
 *   The name of the application that the application identified 
 *   by the name parameter depends on.
 *  </td>
 * </tr>
 * <tr>
 *  <td>version</td>  
 *  <td>
 *   The version of the application that the application identified 
 *   by the name parameter depends on.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddAppDependency extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application to add the dependency record for.
     */
    private String name = null;
    
    /**
     * The name of the application on which the the application 
     * identified by the <code>name</code> parameter depends.
     */
    private String dependency = null;
    
    /**
     * The version of the application on which the the application 
     * identified by the <code>name</code> parameter depends.
     */
    private String version = null;
    
    /**
     * List of dependencies to add for the specified application.
     */
    private ListType dependency_list = null;


    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#addList(belvidor.realtime.sdk.installfw.typedefs.ListType)
     */
    public void addList(ListType dependency_list)
    {
        // Only the latest list is kept. A second call replaces the first list rather than merging
        // with it.
        this.dependency_list = dependency_list;
    }

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // The dependent application name is always required. The dependency attribute and the list
        // are alternatives, and both may be given together.
        if (name == null)
            throw new AttributeNotSetException(this, "name");
        if ((dependency == null) && (dependency_list == null))
        {
            throw new InstallException(this, 
                                       "Either a \"list\" object or the "+
                                       "name of an application must be "+
                                       "specified for an \"addappdependency\" "+
                                       "action.",
                                       Project.Severity.ERROR);
        }
    }
    
    /**
     * Sets the name of the application to add the dependency for.
     * @param name the name of application.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Sets the name of the application on which the the application 
     * identified by the <code>name</code> parameter depends.
     * @param dependency the dependent application name.
     */
    public void setDependency(String dependency)
    {
        this.dependency = dependency;
    }
    
    /**
     * Sets the version of the application on which the the application 
     * identified by the <code>name</code> parameter depends.
     * @param version the dependent application version.
     */
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    /**
     * @see AddAppDependency#name
     */
    public String getName()
    {
        // Property references are resolved when the value is read, not when it is set. A setter
        // therefore stores the raw text.
        return replaceProperties(name);
    }
    
    /**
     * @see AddAppDependency#dependency
     */
    public String getDependency()
    {
        return replaceProperties(dependency);
    }
    
    /**
     * @see AddAppDependency#version
     */
    public String getVersion()
    {
        return replaceProperties(version);
    }
    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        // Each value is resolved once here, so every record and message in this run uses the same
        // strings.
        String name = getName();
        String dependency = getDependency();
        String version = getVersion();
        
        // Without a list object, a fresh list holds only the single dependency given by the
        // attributes.
        List applications_list = null;
        if (dependency_list != null)
            applications_list = dependency_list.getList();
        else
            applications_list = new ArrayList();
        
        // The attribute-given dependency goes to index 0, so it is registered before any list
        // entries. A null version is allowed and is passed on as the minimum version.
        if (dependency != null)
        {
            ApplicationRegistry.ApplicationDependencyDefn app = 
                new ApplicationRegistry.ApplicationDependencyDefn(dependency, version);
            applications_list.add(0, app);
        }
        
        Iterator applications_iter = applications_list.iterator();
        while (applications_iter.hasNext())
        {
            // Every list entry must be an ApplicationDependencyDefn. Any other type fails here
            // with a ClassCastException.
            ApplicationRegistry.ApplicationDependencyDefn app = (ApplicationRegistry.ApplicationDependencyDefn)
                                            applications_iter.next(); 
            String app_name = app.getName();
            String app_version = app.getMinimumVersion();
            
            // When no minimum version is recorded, the version is left out of the message.
            if (app_version != null)
            {
                monitor.setTaskName("Adding \""+name+"\" application dependency "+
                                    "information to "+
                                    "application registry. [\""+
                                    name+
                                    " depends on \""+app_name+
                                    " "+app_version+
                                    "\""
                                   );
            }
            else
            {
                monitor.setTaskName("Adding \""+name+"\" application dependency "+
                                    "information to "+
                                    "application registry. [\""+
                                    name+
                                    " depends on \""+app_name+
                                    "\""
                                   );
            }
            // The dependent application is always the resolved name attribute. List entries supply
            // only the application depended on and its version.
            ApplicationHelper.getInstance().addApplicationDependency(name,
                                                                     app_name,
                                                                     app_version);
        }
        // Progress advances by one unit for the whole action, however many dependencies were
        // added. An empty list with no dependency attribute adds none but still counts one.
        monitor.worked(1);
    }

}
