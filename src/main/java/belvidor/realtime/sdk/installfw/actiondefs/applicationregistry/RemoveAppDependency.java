package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * <p>
 * Removes a dependency record from the dependency table in the 
 * application registry.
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
 *   The name of the application to remove the dependency record for.
 *  </td>
 * </tr>
 * <tr>
 *  <td>dependency</td>  
 *  <td>
 *   The name of the application that the application identified 
 *   by the name parameter depends on.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class RemoveAppDependency extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application to remove the dependency record for.
     */
    private String name = null;
    
    /**
     * The name of the application on which the the application 
     * identified by the <code>name</code> parameter depends.
     */
    private String dependency = null;
    

    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // Both names are required. No version is taken, so the record to remove is identified by
        // the two application names alone.
        if (name == null)
            throw new AttributeNotSetException(this, "name");
        if (dependency == null)
            throw new AttributeNotSetException(this, "dependency");
    }
    
    /**
     * Sets the name of the application to remove the dependency for.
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
     * @see RemoveAppDependency#name
     */
    public String getName()
    {
        return replaceProperties(name);
    }
    
    /**
     * @see RemoveAppDependency#dependency
     */
    public String getDependency()
    {
        return replaceProperties(dependency);
    }

    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String name = getName();
        String dependency = getDependency();
        
        monitor.setTaskName("Removing \""+name+"\" application dependency "+
                                    "information from "+
                                    "application registry."
                           );
        
        // Argument order matters. The name is the dependent application and the dependency is the
        // one it depends on, the same order AddAppDependency records.
        ApplicationHelper.getInstance().removeApplicationDependency(name,
                                                                    dependency);
        // One progress unit for the single removal.
        monitor.worked(1);
    }

}
