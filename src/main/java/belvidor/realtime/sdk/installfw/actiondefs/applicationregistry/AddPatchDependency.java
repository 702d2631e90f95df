package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * <p>
 * Add a patch dependency record to the application registry.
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
 *   The name of the application that the patch to apply the
 *   dependency for. eg. csm_updates.
 *  </td>
 * </tr>
 * <tr>
 *  <td>number</td>  
 *  <td>
 *   The patch that depends on the dependency patch.
 *  </td>
 * </tr>
 * <tr>
 *  <td>dependency</td>  
 *  <td>
 *   The patch that the first patch depends on.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddPatchDependency extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application for which this patch is applied.
     */
    private String application = null;
    
    /**
     * The number of the patch that depends on the dependency patch.
     */
    private String number = null;
    
    /**
     * The patch that the first patch depends on.
     */
    private String dependency = null;
    

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // All three attributes are required. There is no list form here, so each action writes
        // exactly one dependency record.
        if (application == null)
            throw new AttributeNotSetException(this, "application");
        if (number == null)
            throw new AttributeNotSetException(this, "number");
        if (dependency == null)
            throw new AttributeNotSetException(this, "dependency");
    }
    
    /**
     * @param application the application that the patch applies to.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * @param number the number of the patch that depends on the
     *               dependency patch.
     */
    public void setNumber(String number)
    {
        this.number = number;
    }
    
    /**
     * @param dependency the patch that the first patch depends on.
     */
    public void setDependency(String dependency)
    {
        this.dependency = dependency;
    }
    
    
    /**
     * @see AddPatchDependency#application
     */
    public String getApplication()
    {
        return replaceProperties(application);
    }
    
    /**
     * @see AddPatchDependency#number
     */
    public String getNumber()
    {
        // Unlike AddPatch, there is no null guard, because init has already rejected a missing
        // number. The value is padded with '0' to three characters.
        return ApplicationHelper.getInstance().padString(replaceProperties(number),
                                                         3, 
                                                         '0', 
                                                         false);
    }
    
    /**
     * @see AddPatchDependency#dependency
     */
    public String getDependency()
    {
        // Padded the same way as the number, so both patch numbers in the record share one
        // three-character format.
        return ApplicationHelper.getInstance().padString(replaceProperties(dependency),
                                                         3, 
                                                         '0', 
                                                         false);
    }

    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String application = getApplication();
        String number = getNumber();
        String dependency = getDependency();
        
        monitor.setTaskName("Adding patch dependency information for "+
                            "patch \""+number+
                            "\" for application "+
                            "\""+application+
                            "\" to application registry. "+
                            "[Patch \""+number+
                            " depends on patch \""+dependency+
                            "\"]"
                           );
        
        // The record states that the patch number depends on the dependency patch. Swapping the
        // two arguments reverses the dependency.
        ApplicationHelper.getInstance().addPatchDependency(application, 
                                                           number,
                                                           dependency);
        // One progress unit for the single record.
        monitor.worked(1);
    }
}
