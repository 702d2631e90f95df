package belvidor.realtime.sdk.installfw.typedefs;

/**
 * Data type describing the data and log devices of a database. An instance can be used by reference; the getters
 * then return the values of the referenced database.
 */
public class Database extends ADataType {
	/**
	 * Sizes and growth default to 1000 MB for data and 200 MB for log. They are held as strings
	 * and resolved like other fields. Names and filenames default to null.
	 */
	private String data_device_name = null, data_device_filename = null, data_device_size = "1000",
			data_device_file_growth = "1000";
	private String log_device_name = null, log_device_filename = null, log_device_size = "200",
			log_device_file_growth = "200";
	
	/**
	 * Get the data device file growth in MB.
	 * 
	 * @return Returns the data device file growth in MB.
	 * @pre None
	 */
	public String getDataDeviceFileGrowth()
	{
		// A reference ignores this instance's values, including the defaults above.
		if (this.isReference())
			return this.getReferenceObject().getDataDeviceFileGrowth();
		
		// When never set, this returns the default 1000 rather than null.
		return replaceProperties(this.data_device_file_growth);
	}

	/**
	 * Get the data device filename.
	 * 
	 * @return Returns the data device filename.
	 * @pre None
	 */
	public String getDataDeviceFilename()
	{
		if (this.isReference())
			return this.getReferenceObject().getDataDeviceFilename();
		
		return replaceProperties(this.data_device_filename);
	}

	/**
	 * Get the data device name.
	 * 
	 * @return the data device name.
	 * @pre None
	 */
	public String getDataDeviceName()
	{
		if (this.isReference())
			return this.getReferenceObject().getDataDeviceName();
		
		return replaceProperties(this.data_device_name);
	}

	/**
	 * Get the data device size in MB.
	 * 
	 * @return Returns the data device size in MB.
	 * @pre None
	 */
	public String getDataDeviceSize()
	{
		if (this.isReference())
			return this.getReferenceObject().getDataDeviceSize();
		
		// Returned as text. Nothing here checks that it is numeric.
		return replaceProperties(this.data_device_size);
	}

	/**
	 * Get the log device file growth in MB.
	 * 
	 * @return Returns the log device file growth in MB.
	 * @pre None
	 */
	public String getLogDeviceFileGrowth()
	{
		if (this.isReference())
			return this.getReferenceObject().getLogDeviceFileGrowth();
		
		return replaceProperties(this.log_device_file_growth);
	}

	/**
	 * Get the log device filename.
	 * 
	 * @return Returns the log device filename.
	 * @pre None
	 */
	public String getLogDeviceFilename()
	{
		if (this.isReference())
			return this.getReferenceObject().getLogDeviceFilename();
		
		return replaceProperties(this.log_device_filename);
	}

	/**
	 * Get the log device name.
	 * 
	 * @return Returns the log device name.
	 * @pre None
	 */
	public String getLogDeviceName()
	{
		if (this.isReference())
			return this.getReferenceObject().getLogDeviceName();
		
		// Null unless set; no default name is derived.
		return replaceProperties(this.log_device_name);
	}

	/**
	 * Get the log device size in MB.
	 * 
	 * @return Returns the log device size in MB.
	 * @pre None
	 */
	public String getLogDeviceSize()
	{
		if (this.isReference())
			return this.getReferenceObject().getLogDeviceSize();
		
		// When never set, this returns the default 200.
		return replaceProperties(this.log_device_size);
	}

	/**
	 * Set the size of the data file growth in MB.
	 * 
	 * @param data_device_file_growth the size of the data file growth in MB.
	 * @pre None
	 */
	public void setDataDeviceFileGrowth(String data_device_file_growth)
	{
		this.data_device_file_growth = data_device_file_growth;
	}

	/**
	 * Set the filename for the data device.
	 * 
	 * @param data_device_filename the filename for the data device.
	 * @pre None
	 */
	public void setDataDeviceFilename(String data_device_filename)
	{
		this.data_device_filename = data_device_filename;
	}

	/**
	 * Set the name of the data device.
	 * 
	 * @param data_device_name the name of the data device.
	 * @pre None
	 */
	public void setDataDeviceName(String data_device_name)
	{
		this.data_device_name = data_device_name;
	}

	/**
	 * Set the size of the datafile in MB.
	 * 
	 * @param data_device_size the size of the datafile in MB.
	 * @pre None
	 */
	public void setDataDeviceSize(String data_device_size)
	{
		// Stored as given, with no numeric check. Setting null replaces the default, and the
		// getter then returns null.
		this.data_device_size = data_device_size;
	}

	/**
	 * Set the size of the logfile growth in MB.
	 * 
	 * @param log_device_file_growth the size of the logfile growth in MB.
	 * @pre None
	 */
	public void setLogDeviceFileGrowth(String log_device_file_growth)
	{
		this.log_device_file_growth = log_device_file_growth;
	}

	/**
	 * Set the filename for the log device.
	 * 
	 * @param log_device_filename the filename for the log device.
	 * @pre None
	 */
	public void setLogDeviceFilename(String log_device_filename)
	{
		this.log_device_filename = log_device_filename;
	}

	/**
	 * Set the device name.
	 * 
	 * @param log_device_name the device name.
	 * @pre None
	 */
	public void setLogDeviceName(String log_device_name)
	{
		this.log_device_name = log_device_name;
	}

	/**
	 * Set the size of the log file in MB.
	 * 
	 * @param log_device_size the size of the log file in MB.
	 * @pre None
	 */
	public void setLogDeviceSize(String log_device_size)
	{
		this.log_device_size = log_device_size;
	}

	/**
	 * Get the default data device file name. There is none by default.
	 * 
	 * @return the default data device file name, null here.
	 * @pre None
	 */
	protected String getDefaultDataDeviceFilename()
	{
		// Returns null for any instance. Being protected, it can be overridden to supply a name.
		return null;
	}
	
	/**
	 * Get the reference object.
	 * 
	 * @return returns the reference object, valid only if a reference was passed in.
	 */
	protected Database getReferenceObject()
	{	
		/* get the object, this checks for a valid reference too. */
		return (Database) getCheckedReferenceObject(Database.class, "database");
	}
}
