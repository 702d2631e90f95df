package belvidor.realtime.sdk.installfw.typedefs;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Data type describing an application to be installed. An instance can be used by reference; the getters then
 * return the values of the referenced application. Properties in the values are replaced when the getters are called.
 */
public class Application extends ADataType {
	/**
	 * Fields hold raw text as set. Each getter passes its field through replaceProperties, so
	 * property references in a value are resolved at each call, not when it is stored.
	 */
	private String name = null, description = null;
	private String version = null, previous_version = null;
	private String install_type = null, application_edition = null;
	private String locationdir = null;
	private String licensed = null;
	
	/**
	 * Create a blank application data type.
	 */
	public Application()
	{
	}
	
	/**
	 * Create an application data type.
	 * @param project the project this data type belongs to.
	 */
	public Application(Project project)
	{
		// The no-argument constructor leaves the project unset. This one attaches it through the
		// superclass.
		super.setProject(project);
	}

	/**
	 * Set the name of the application.
	 * 
	 * @param name the name of the application.
	 */
	public void setName(String name)
	{
		// Setters store the value unchanged. Property replacement only happens in the getters.
		this.name = name;
	}

	/**
	 * Set the description of the application.
	 * 
	 * @param description the description of the application.
	 */
	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Set the version of the application.
	 * 
	 * @param version the version of the application.
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Set the previous version of the application to be installed.
	 * 
	 * @param previous_version the previous version of the application.
	 */
	public void setPreviousVersion(String previous_version)
	{
		this.previous_version = previous_version;
	}

	/**
	 * Set the type of install to perform.
	 * 
	 * @param install_type the type of install to perform.
	 */
	public void setInstallType(String install_type)
	{
		this.install_type = install_type;
	}

	/**
	 * Set the edition of the application to be installed.
	 * 
	 * @param edition the product edition
	 */
	public void setApplicationEdition(String edition)
	{
		this.application_edition = edition;
	}

	/**
	 * Set the location of the current application version to install.
	 * 
	 * @param location the location of the current application version to install
	 */
	public void setLocationDir(String location)
	{
		this.locationdir = location;
	}

	/**
	 * Set the licensed name of the application.
	 * 
	 * @param licensed the licensed name of the application.
	 */
	public void setLicensed(String licensed)
	{
		this.licensed = licensed;
	}

	/**
	 * Get the application name.
	 * 
	 * @return Returns the name of the application.
	 */
	public String getName()
	{
		// A reference delegates to the referenced application and ignores this instance's own
		// fields, even ones set through the setters. Every getter below follows the same rule.
		if (isReference())
			return getReferenceObject().getName();
			
		// Resolved again on every call and never cached, so a property that changes later is
		// picked up by the next call.
		return replaceProperties(this.name);
	}

	/**
	 * Get this application description.
	 * 
	 * @return returns the description of the application.
	 */
	@Override
	public String getDescription()
	{
		if (isReference())
			return getReferenceObject().getDescription();
		
		return replaceProperties(this.description);
	}

	/**
	 * Get the application version.
	 * 
	 * @return Returns the application version.
	 */
	public String getVersion()
	{
		if (isReference())
			return getReferenceObject().getVersion();
		
		return replaceProperties(this.version);		
	}

	/**
	 * Get the previous version installed.
	 * 
	 * @return Returns the previous version installed.
	 */
	public String getPreviousVersion()
	{
		if (isReference())
			return getReferenceObject().getPreviousVersion();
		
		return replaceProperties(this.previous_version);		
	}

	/**
	 * Get the type of installation to perform.
	 * 
	 * @return Returns the type of installation to perform.
	 */
	public String getInstallType()
	{
		if (isReference())
			return getReferenceObject().getInstallType();
		
		return replaceProperties(this.install_type);
	}

	/**
	 * Get the edition of the application to be installed.
	 * 
	 * @return Returns the edition of the application.
	 */
	public String getApplicationEdition()
	{
		if (isReference())
			return getReferenceObject().getApplicationEdition();
		
		return replaceProperties(this.application_edition);
	}

	/**
	 * Get the location directory of the application version to install.
	 * 
	 * @return Returns the location directory of the application version to install.
	 */
	public String getLocationDir()
	{
		if (isReference())
			return getReferenceObject().getLocationDir();
		
		return replaceProperties(this.locationdir);
	}

	/**
	 * Get the licensed name of the application being installed.
	 * 
	 * @return the licensed name of the application being installed.
	 */
	public String getLicensed()
	{
		if (isReference())
			return getReferenceObject().getLicensed();
		
		// Unset fields stay null; no getter here supplies a default.
		return replaceProperties(this.licensed);
	}
	
	/**
	 * Get the reference object.
	 * 
	 * @return returns the reference object, valid only if a reference was passed in.
	 */
	protected Application getReferenceObject()
	{	
		/* get the object, this checks for a valid reference too. */
		return (Application) super.getCheckedReferenceObject(Application.class, "application");
	}
}
