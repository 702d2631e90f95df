package belvidor.realtime.sdk.installfw.actiondefs.applicationregistry;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * <p>
 * Adds all the information pertaining to the specified application to the 
 * application registry table in the database.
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
 *   The name of the application. eg. csm_updates.
 *  </td>
 * </tr>
 * <tr>
 *  <td>description</td>  
 *  <td>
 *   The description of the application.
 *  </td>
 * </tr>
 * <tr>
 *  <td>version</td>  
 *  <td>
 *   The version of the application that is being installed.
 *   eg. 6.6.3
 *  </td>
 * </tr>
 * <tr>
 *  <td>previousversion</td>  
 *  <td>
 *   The version that is being upgraded from. This attribute is
 *   required for applications of type <code>upgrade</code> only.
 *   eg. 6.6.2
 *  </td>
 * </tr>
 * <tr>
 *  <td>installtype</td>  
 *  <td>
 *   One of <code>new</code> or <code>upgrade</code> depending
 *   on whether the application is being installed as a new
 *   application or an upgrade the the previous version.
 *  </td>
 * </tr>
 * <tr>
 *  <td>edition</td>  
 *  <td>
 *   The edition of the application that is being installed.
 *   eg. The upgrade_csm_432 is of edition 'Visa' and the 
 *   upgrade_csm_vool_432 is of edition 'Visa+V00lv3'.
 *  </td>
 * </tr>
 * <tr>
 *  <td>locationdir</td>  
 *  <td>
 *   The location of the directory into which the application
 *   is installed. For all new applications, this will be POST_HOME,
 *   and for upgrades, this will be the home directory of the
 *   previous version that this application upgrades.
 *  </td>
 * </tr>
 * </table>
 * </p>
 */
public class AddApplication extends AComponent implements IApplicationRegistryAction
{
    /**
     * The name of the application.
     */
    private String name = null;
    
    /**
     * The description of the application.
     */
    private String description = null;
        
    /**
     * The version of the application.
     */
    private String version = null;
    
    /**
     * The previous version of the application.
     */
    private String previous_version = null;
    
    /**
     * The installtype of the application that is one of 
     * <code>new</code> / <code>upgrade</code>
     */
    private String install_type = null;
    
    /**
     * The edition of the application.
     */
    private String edition = null;
    
    /**
     * The location of the directory into which the application
     * is/has been installed.
     */
    private String location = null;
    
    /**
     * Indicates if the application requires a license to be run.
     */
    private String licensed = null;

    /**
     * @see belvidor.realtime.sdk.installfw.core.IComponent#init()
     */
    public void init()
    {
        // Only these five attributes are mandatory. Previousversion, edition and licensed may stay
        // unset. Previousversion is not checked against the install type here.
        if (name == null)
            throw new AttributeNotSetException(this, "name");
        if (description == null)
            throw new AttributeNotSetException(this, "description");
        if (version == null)
            throw new AttributeNotSetException(this, "version");
        if (install_type == null)
            throw new AttributeNotSetException(this, "installtype");
        if (location == null)
            throw new AttributeNotSetException(this, "locationdir");
    }
    
    /**
     * Sets the edition of the application.
     * @param edition   the edition.
     */
    public void setApplicationEdition(String edition)
    {
        this.edition = edition;
    }
    
    /**
     * Sets the description of the application.
     * @param description   the description.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    /**
     * Sets the install type.
     * @param install_type  the install type.
     */
    public void setInstallType(String install_type)
    {
        this.install_type = install_type;
    }
    
    /**
     * Sets the licensed status for the application.
     * @param licensed  whether the application requires a license.
     */
    public void setLicensed(String licensed)
    {
        // Kept as text so it can hold property references. It becomes a boolean only in execute.
        this.licensed = licensed;
    }
    
    /**
     * Sets the location of the application.
     * @param location  the location of the application' directory.
     */
    public void setLocationDir(String location)
    {
        this.location = location;
    }
    
    /**
     * Sets the previous version of the application that is being 
     * upgraded by the application being installed.
     * @param version   the previous version.
     */
    public void setPreviousVersion(String version)
    {
        this.previous_version = version;
    }
    
    /**
     * Sets the name of the application.
     * @param name  the name of the application.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Sets the version of the application.
     * @param version   the version of the application.
     */
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    
    /**
     * @see AddApplication#edition
     */
    public String getApplicationEdition()
    {
        return replaceProperties(edition);
    }
    
    /**
     * @see AddApplication#description
     */
    public String getDescription()
    {
        return replaceProperties(description);
    }
    
    /**
     * @see AddApplication#install_type
     */
    public String getInstallType()
    {
        return replaceProperties(install_type);
    }
    
    /**
     * @see AddApplication#licensed
     */
    public String getLicensed()
    {
        return replaceProperties(licensed);
    }
    
    /**
     * @see AddApplication#location
     */
    public String getLocationDir()
    {
        // Returns the location as configured. Execute normalizes it and makes it absolute before
        // it is stored.
        return replaceProperties(location);
    }

    /**
     * @see AddApplication#previous_version
     */
    public String getPreviousVersion()
    {
        return replaceProperties(previous_version);
    }
    
    /**
     * @see AddApplication#name
     */
    public String getName()
    {
        return replaceProperties(name);
    }
    
    /**
     * @see AddApplication#version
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
        // Every getter resolves properties, so the values below are final strings. The optional
        // ones may still be null.
        String name = getName();
        String description = getDescription();
        String version = getVersion();
        String previous_version = getPreviousVersion();
        String install_type = getInstallType();
        String edition = getApplicationEdition();
        // The registry receives an absolute path. Any path that is still relative after
        // normalizing is resolved against the current working directory.
        String location = 
            FileHelper.getInstance().normalize(getLocationDir()).getAbsolutePath();
        String licensed = getLicensed();
        // An unset licensed attribute means false. Boolean.parseBoolean gives true only for "true"
        // in any letter case. Any other text, such as "yes" or "1", gives false rather than an
        // error.
        boolean licensed_bool = false;
        if (licensed != null)
            licensed_bool = Boolean.parseBoolean(licensed);
            
        monitor.setTaskName("Adding \""+name+"\" application information to "+
                            "application registry."
                           );
        
        // The first eight arguments come from the attributes. The remaining six are always null
        // from this action.
        ApplicationHelper.getInstance().addApplication(name, 
                                                       description,
                                                       version, 
                                                       previous_version,
                                                       install_type,
                                                       edition,
                                                       location,
                                                       licensed_bool,
                                                       null,
                                                       null,
                                                       null,
                                                       null,
                                                       null,
                                                       null
                                                      );
        // One progress unit for the single application record.
        monitor.worked(1);
    }
}
