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
 * Adds a new entry to the classpath of the application for the
 * rollback of the application.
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
 *   The name of the application to add the entry to the rollback 
 *   classpath for. eg. csm_updates.
 *  </td>
 * </tr>
 * <tr>
 *  <td>classpath</td>  
 *  <td>
 *   The the entry to add to the rollback classpath.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddRollbackClasspathEntry extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application that this action applies to.
     */
    private String application = null;
     
    /**
     * The rollback entry to add to the application's rollback 
     * classpath.
     */
    private String rollback_entry = null;
    
    /**
     * A list of classpath entries to add to the rollback classpath
     * of the application for which this action is being applied.
     */
    private ListType rollback_classpath_list = null;


    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#addList(belvidor.realtime.sdk.installfw.typedefs.ListType)
     */
    public void addList(ListType rollback_classpath_list)
    {
        // Only the latest list is kept. A second call replaces the first list rather than merging
        // with it.
        this.rollback_classpath_list = rollback_classpath_list;
    }
    
    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // The application is always required. The classpath attribute and the list are
        // alternatives, and both may be given together.
        if (application == null)
            throw new AttributeNotSetException(this, "application");
        if ((rollback_entry == null) && (rollback_classpath_list == null))
        {
            throw new InstallException(this, 
                                       "Either a \"list\" object or a value for the "+
                                       "\"classpath\" attribute must be specified for an "+
                                       "\"addrollbackclasspath\" action.",
                                       Project.Severity.ERROR);
        }
    }
    
    /**
     * @see AddRollbackClasspathEntry#application
     */
    public String getApplication()
    {
        return replaceProperties(application);
    }
    
    /**
     * @see AddRollbackClasspathEntry#rollback_entry
     */
    public String getClasspath()
    {
        // Only the attribute value goes through replaceProperties in this class. List entries are
        // used as the list returns them.
        return replaceProperties(rollback_entry);
    }
    
    /**
     * Sets the name of the application for which the rollback
     * classpath entry will be added.
     * @param application   the application name.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * Sets the entry to add to the rollback classpath of this application.
     * @param value the rollback classpath entry.
     */
    public void setClasspath(String value)
    {
        // Stored as rollback_entry, but the attribute is named classpath, matching the getter and
        // the init message.
        rollback_entry = value;
    }

    
    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#execute(IProgressMonitor)
     */
    public void execute(IProgressMonitor monitor)
    {
        String application = getApplication();
        String rollback_entry = getClasspath();

        List rollback_classpath_list = null;
        if (this.rollback_classpath_list != null)
            rollback_classpath_list = this.rollback_classpath_list.getList();
        else
            rollback_classpath_list = new ArrayList();
        
        // Put at index 0 so the attribute entry is added before any list entries.
        if (rollback_entry != null)
            rollback_classpath_list.add(0, rollback_entry);
        
        Iterator rollback_classpath_iter = rollback_classpath_list.iterator();
        while (rollback_classpath_iter.hasNext())
        {
            // Every list entry must be a String. Anything else fails here with a
            // ClassCastException.
            String classpath = (String)rollback_classpath_iter.next();
            monitor.setTaskName("Adding the entry \""+classpath+
                                "\" to the classpath for "+
                                "the rollback of the application \""+
                                application+"\" to "+
                                "application registry."
                               );
            // Rollback classpath entries are recorded per application only. Unlike the uninstall
            // form, there is no patch variant.
            ApplicationHelper.getInstance().addRollbackClasspath(application, classpath);
        }
        // One progress unit for the whole action, however many entries were added.
        monitor.worked(1);
    }
}
