package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;
import belvidor.realtime.sdk.installfw.helpers.DatabaseHelper;
import belvidor.realtime.sdk.installfw.helpers.DatabaseRegistryHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.AConstraintStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ADatabaseMetaDataHelper;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ColumnDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ColumnStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ConstraintDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.DBScriptReader;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.DataSectionDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.DataStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ForeignKeyStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.FunctionDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.FunctionStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.IndexStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PartitionInfo;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PrimaryKeyStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PrivilegeDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.PrivilegeStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ProcedureDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ProcedureStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.TableDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.TableStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.TriggerDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.TriggerStrategy;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ViewDefn;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.ViewStrategy;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;

/**
 * this class is used to run SQL scripts specific to the supported databases.
 * this class handles the parsing of the SQL scripts using the proprietary
 * file structure and delegates the installation of the various objects to
 * database specific implementations of the abstract classes defined for every type of object.
 */
public class Script extends AComponent implements IRegistryAction
{
	/** the path to an SQL file to execute */
	private String file = null;

	/** the path to a resource containing SQL to execute */
	private String resource = null;

	/** the helper class used to perform operations on the database registry */
	private DatabaseRegistryHelper dbr_helper = null;

	/** a table containing information about RTM partition numbers */
	private String partition_info_table = null;

	/** the name of the the datasource where the installation is being performed */
	private String datasource = null;

	/**
	 * set the SQL script file to execute
	 * @param file the SQL script file to execute
	 */
	public void setFile(String file)
	{
		this.file = file;
	}

	/**
	 * get the SQL script file to execute
	 * @return the SQL script file to execute
	 */
	public String getFile()
	{
		return(this.replaceProperties(this.file));
	}

	/**
	 * set the table that should be used to retrieve information about RTM
	 * partition numbers when creating partition dependent objects
	 * @param info_table the table name
	 */
	public void setInfoTable(String info_table)
	{
		this.partition_info_table = info_table;
	}

	/**
	 * get the table that should be used to retrieve information about RTM
	 * partition numbers when creating partition dependent objects
	 * @return the table name
	 */
	public String getInfoTable()
	{
		return(this.partition_info_table);
	}

	/**
	 * set the SQL script resource to execute
	 * @param resource the SQL script resource to execute
	 */
	public void setResource(String resource)
	{
		this.resource = resource;
	}

	/**
	 * get the SQL script resource to execute
	 * @return the SQL script resource to execute
	 */
	public String getResource()
	{
		return(this.replaceProperties(this.resource));
	}

	/**
	 * this method will be invoked before the script action is executed in order
	 * to validate that exactly one of the file and resource attributes is set.
	 *
	 * @throws InstallException if validation fails
	 */
	public void init()
	{
		// Validation looks at the raw attribute values before property replacement. Exactly one of
		// file or resource must be set.
		if(this.file != null && this.resource != null)
		{
			throw new InstallException(this,
				"Values for both the \"file\" and the \"resource\" attributes cannot be specified simulatneously.",
				Project.Severity.ERROR);
		}
		//if we do not have a file or resource defined then throw an exception
		else if(this.file == null && this.resource == null)
		{
			String msg = "Either a value for the \"file\" attribute or for the"
				+ "\"resource\" attribute must be specified in a \"script\" "
				+ "action.";
			throw new InstallException(this, msg,
				Project.Severity.ERROR);
		}
	}

	/**
	 * parses the SQL script and installs each of the object definitions
	 * it contains.
	 *
	 * @param monitor the object for communicating progress to the UI
	 * @param datasource the name of the datasource where the installation is being performed
	 * @throws InstallException if unable to parse the SQL file
	 */
	public void execute(IProgressMonitor monitor, String datasource)
	{
		//set the datasource name in context, the helper methods that will
		//be used here will need access to this info
		this.datasource = datasource;

		// Both getters apply property replacement, so the values used from here on are the
		// substituted ones.
		String resource = this.getResource();
		String file = this.getFile();
		String previous_version = this.getProject().getProperty("previous.version");
		// A blank previous.version is treated as absent, so no object is skipped by version on an
		// install where the property exists but is empty.
		if(previous_version != null && previous_version.trim().length() == 0)
		{
			previous_version = null;
		}

		if(resource != null)
		{
			this.log("Executing SQL script resource: \"" + resource + "\"");
		}
		else
		{
			this.log("Executing SQL file: \"" + file + "\"");
		}

		String filename = null;
		InputStream input_stream = null;
		if(resource != null)
		{
			//resolve the script name using whatever strategy has been defined
			//for the implementation, if no prefix or suffix is to be used
			//the name will remain unchanged
			filename = DatabaseHelper.getInstance(this.getProject()).resolveScriptExtension(datasource, resource);
			//using the class loader for the resources get a handle to the resource
			input_stream = this.getProject().getProjectClassLoader().getResourceAsStream(filename);

			if(input_stream == null)
			{
				String msg = "The SQL script resource \"" + filename
					+ "\" could not be " + "found for processing.";
				throw new InstallException(this, msg, Project.Severity.ERROR);
			}
		}
		else
		{
			//resolve the file name using whatever strategy has been defined
			//for the implementation, if no prefix or suffix is to be used
			//the file name will remain unchanged
			filename = DatabaseHelper.getInstance(this.getProject()).resolveScriptExtension(datasource, file);

			//resolve any relative paths that have been specified
			File script_file = null;
			if(filename != null)
			{
				// resolveFile turns a relative script path into one the FileInputStream can open.
				script_file = this.resolveFile(filename);
			}

			if(script_file != null)
			{
				try
				{
					// A missing file is reported as an InstallException with the
					// FileNotFoundException as its cause.
					input_stream = new FileInputStream(
						script_file.getAbsolutePath());
				}
				catch(FileNotFoundException fnfe)
				{
					throw new InstallException(this,
						"SQL script file \""
						+ filename + "\" not found.",
						Project.Severity.ERROR,
						fnfe);
				}
			}
		}

		// The helper is bound to this datasource on every execute and must be set before the loop,
		// because installObjectDefinition and the attribute and privilege installers all go
		// through it.
		this.dbr_helper =
			DatabaseRegistryHelper.getInstance(datasource);
		//set the project so that the helper classes can grab the properties
		//and replace them when required
		this.dbr_helper.setProject(this.getProject());

		try
		{
			//create a reader to parse the file
			DBScriptReader script_reader =
				new DBScriptReader(input_stream);
			// The total work is one unit per object definition. Each installed object consumes its
			// unit through the SubProgressMonitor given to installObjectDefinition.
			monitor.startTask("Creating database objects",
				script_reader.size());

			//iterate over the parsed properties installing the objects based
			//on their definition
			while(script_reader.hasNext())
			{
			    DBScriptReader.ObjectDefinition obj_defn =
			        (DBScriptReader.ObjectDefinition)script_reader.next();
			    
			    //determine whether or not this object should be executed 
			    //based on its version
			    String obj_version = obj_defn.getVersion();
			    //default is to execute the object
			    boolean must_execute = true;
			    // The version check applies only when both versions are known. An object without a
			    // version, or a run with no previous version (a fresh install), always executes.
			    if(obj_version != null && previous_version != null)
			    {
			        //compare the two versions
			        int version_indicator =
			            ApplicationHelper.getInstance().compareVersions(
			                previous_version, obj_version);
			        //if the object's version is not newer than the previous
			        //version then we do not execute
			        if(version_indicator != -1)
			        {
			            must_execute = false;
			        }
			    }
			    
			    //keep processing the object definition until either a fatal
			    //error occurs or the user chooses not to retry
			    int user_response = -1;

			    // Each pass re-runs the whole object definition from the start, pre definitions
			    // included. Only a response of RETRY_ID from reportException repeats it; any other
			    // response moves on to the next object, leaving this one uninstalled.
			    do
			    {
			        //reset the response to indicate that this is a new loop
			        user_response = -1;
					// The response is reset before every attempt so that a successful retry ends
					// the loop instead of repeating on the old RETRY_ID.
					try
					{
					    //only install the object if policy dictates that we
					    //should execute it
					    if(must_execute)
					    {
					        this.installObjectDefinition(
					            new SubProgressMonitor(monitor, 1), obj_defn);
					    }
					}
					catch(InstallException e)
					{
					    //ask the user how to proceed
					    user_response = this.getProject().reportException(e);
					}
					//iterate in a loop for as long as the user asks for a retry
			    } while(user_response == IDialogConstants.RETRY_ID);
			}

			monitor.done();
		}
		catch(IOException io_e)
		{
			//determine the file to use in the exception message, the file
			//attribute may not have been set meaning that the value returned
			//here could be null
			String script = this.getFile();
			// The file attribute takes precedence in the message. The resource is used only when
			// no file was set.
			if(script == null)
			{
				script = this.getResource();
			}

			String msg = "An I/O exception occured while attempting to parse "
				+ "the SQL script file \"" + script + "\".";
			throw new InstallException(this, msg, Project.Severity.ERROR,
				io_e);
		}
	}

	/**
	 * installs an object that is defined in the input SQL script
	 * @param monitor the object for communicating progress to the UI
	 * @param obj_defn the definition of the object to install
	 */
	private void installObjectDefinition(IProgressMonitor monitor,
		DBScriptReader.ObjectDefinition obj_defn)
	{
		//get the attributes and privileges defined for this object
		int num_attributes = obj_defn.getAttributesSize();
		int num_privileges = obj_defn.getPrivilegesSize();

		String script = this.getFile();
		//call replace properties on the object name
		String obj_name = this.replaceProperties(obj_defn.getName());
		//this variable is used to record some of the messages received
		String msg = null;

		//determine the file to use in any exception message
		if(script == null)
		{
			script = this.getResource();
		}

		try
		{			
		    // Properties are replaced once here. Partition wildcards are later applied to copies,
		    // so obj_defn_str keeps its wildcards for every partition.
		    String[] obj_defn_str =
		        this.getProject().replaceProperties(obj_defn.getDefinition());
		    String[] p_obj_defn_str = null;
		    
		    //execute any pre definition SQL statements, these will be executed
		    //globally for this definition
		    Iterator pre_iter = obj_defn.getPreDefinitions();
		    // Pre definitions run before the type specific work and are not subject to the
		    // object's conditions. They run again on every retry.
		    while (pre_iter.hasNext())
            {
               DBScriptReader.SQLDefinition pre_defn =
                   (DBScriptReader.SQLDefinition)pre_iter.next();
               
               this.dbr_helper.executeSQLLines(
                   this.getProject().replaceProperties(
                           pre_defn.getDefinition()));
            }
		    
		    if(obj_defn.isSqlDefinition())
			{
				monitor.startTask("Executing SQL statements: \""
					+ obj_name + "\"", 1);

				this.log("Executing SQL statements from SQL script "
					+ "file \"" + script + "\": \n\n"
					+ this.replaceProperties(obj_defn
					.getDefinitionString()));

				//if we have an partition info table defined
				if(this.partition_info_table != null)
				{
					//retrieve all the partition indices defined in
					//the partition info table
					PartitionInfo partition_info =
						PartitionInfo.getInstance(this.datasource, this.partition_info_table);

					//if no partition info is available nothing is executed
					if(partition_info != null)
					{
						List partition_numbers = partition_info
							.getPartitionNumbers();

						Iterator partition_iter = partition_numbers.iterator();
						while(partition_iter.hasNext())
						{
							// The partition list is expected to hold Integers. The number is used
							// in its decimal string form for wildcard replacement.
							String partition_number = ((Integer)partition_iter
								.next()).toString();

							// Both the general and the constraint partition wildcards are
							// substituted before execution, so one definition can name per
							// partition objects and constraints.
							p_obj_defn_str =
								PartitionInfo.replacePartitionWildcard(
									     	obj_defn_str, partition_number);
							p_obj_defn_str =
								PartitionInfo.replaceConstraintPartitionWildcard(
										p_obj_defn_str, partition_number);

							//execute the SQL statement if all conditions are met
							Iterator cond_iter = obj_defn.getConditions();
							boolean cond_should_execute = true;
							boolean should_execute = true;
							// Conditions are ANDed and evaluated again for each partition with
							// that partition's number substituted, so individual partitions can be
							// skipped. Evaluation stops at the first failing condition. An object
							// with no conditions always executes.
							while (cond_iter.hasNext() && should_execute)
                            {
                                DBScriptReader.ConditionDefinition cond_defn =
                                    (DBScriptReader.ConditionDefinition)cond_iter.next();

                                String conditional_stmt =
                                    PartitionInfo.replacePartitionWildcard(
                                            cond_defn.getDefinitionString(),
                                            partition_number);
                                   conditional_stmt =
                                           PartitionInfo.replaceConstraintPartitionWildcard(
                                                   conditional_stmt,
                                                   partition_number);

                                   ADatabaseMetaDataHelper meta_data_helper =
                                       ADatabaseMetaDataHelper.getInstance(this.datasource);

                                   //evaluate the conditional statement
                                   cond_should_execute = meta_data_helper.exists(conditional_stmt);
                                   //negate the value if its negated
                                   if(cond_defn.isNegated())
                                   {
                                       // Negation applies to a single condition, turning "exists"
                                       // into "does not exist" for that check only.
                                       cond_should_execute = !cond_should_execute;
                                   }

                                   should_execute &= cond_should_execute;
                            }

							//execute the definition if all the conditions were met
							if(should_execute)
							{
                                 this.dbr_helper.executeSQLLines(p_obj_defn_str);
							}
						}
					}
				}
				//if we do not have a partition info table
				//simply execute the definition lines without
				//any wildcard replacements
				else
				{
				    //execute the SQL statement if all conditions are met
                    Iterator cond_iter = obj_defn.getConditions();
                    boolean cond_should_execute = true;
                    boolean should_execute = true;
                    // The conditions are the same as in the partitioned case but without wildcard
                    // replacement, since there is no partition number to substitute.
                    while (cond_iter.hasNext() && should_execute)
                    {
                        DBScriptReader.ConditionDefinition cond_defn =
                            (DBScriptReader.ConditionDefinition)cond_iter.next();

                        String conditional_stmt =
                            cond_defn.getDefinitionString();

                           ADatabaseMetaDataHelper meta_data_helper =
                               ADatabaseMetaDataHelper.getInstance(this.datasource);

                           //evaluate the conditional statement
                           cond_should_execute = meta_data_helper.exists(conditional_stmt);
                           //negate the value if its negated
                           if(cond_defn.isNegated())
                           {
                               cond_should_execute = !cond_should_execute;
                           }

                           should_execute &= cond_should_execute;
                    }

                    //execute the definition if all the conditions were met
                    if(should_execute)
                    {
                        this.dbr_helper.executeSQLLines(obj_defn_str);
                    }
				}
			}
			//process all types of objects - this list will need to
			//be revised if any more object types are supported
			else if (obj_defn.isTableDefinition())
			{
				msg = "Creating table \"" + obj_name + "\"";
				// The work is one unit for the object itself plus one per attribute and per
				// privilege. For example, a table with 3 columns and 2 grants gives 6 units,
				// consumed at the worked(1.0) calls below.
				monitor.startTask(msg,
					(num_attributes + num_privileges + 1));
				this.log(msg);

				//create (and configure if necessary) the table
				//using the database registry
				TableStrategy table_strategy = this.dbr_helper
					.getInstallHandler().getTableStrategy();

				//construct the table definition object
				TableDefn table_defn =
					new TableDefn(obj_name, obj_defn_str);

				table_strategy.create(table_defn);
			}
			else if (obj_defn.isProcedureDefinition())
			{
				msg = "Creating procedure \"" + obj_name + "\"";
				monitor.startTask(msg,
					(num_attributes + num_privileges + 1));
				this.log(msg);

				//create (and configure if necessary) the procedure
				//using the database registry
				ProcedureStrategy procedure_strategy = this.dbr_helper
					.getInstallHandler().getProcedureStrategy();

				//construct the procedure definition object
				ProcedureDefn procedure_defn =
					new ProcedureDefn(obj_name, obj_defn_str);

				procedure_strategy.create(procedure_defn);
			}
			else if (obj_defn.isFunctionDefinition())
			{
				msg = "Creating function \"" + obj_name + "\"";
				monitor.startTask(msg,
					(num_attributes + num_privileges + 1));
				this.log(msg);

				//create (and configure if necessary) the function
				//using the database registry
				FunctionStrategy function_strategy = this.dbr_helper
					.getInstallHandler().getFunctionStrategy();

				//construct the function definition object
				FunctionDefn function_defn =
					new FunctionDefn(obj_name, obj_defn_str);

				function_strategy.create(function_defn);
			}
			else if (obj_defn.isTriggerDefinition())
			{
				msg = "Creating trigger \"" + obj_name + "\"";
				monitor.startTask(msg,
					(num_attributes + num_privileges + 1));
				this.log(msg);

				//create (and configure if necessary) the trigger
				//using the database registry
				TriggerStrategy trigger_strategy = this.dbr_helper
					.getInstallHandler().getTriggerStrategy();

				//construct the trigger definition object
				TriggerDefn trigger_defn =
					new TriggerDefn(obj_name, obj_defn_str);

				trigger_strategy.create(trigger_defn);
			}
			else if (obj_defn.isViewDefinition())
			{
				msg = "Creating view \"" + obj_name + "\"";
				monitor.startTask(msg,
					(num_attributes + num_privileges + 1));
				this.log(msg);

				//create (and configure if necessary) the view
				//using the database registry
				ViewStrategy view_strategy = this.dbr_helper
					.getInstallHandler().getViewStrategy();

				//construct the view definition object
				ViewDefn view_defn =
					new ViewDefn(obj_name, obj_defn_str);

				view_strategy.create(view_defn);
			}
			else if (obj_defn.isDataDefinition())
			{
				//create (and configure if necessary) the data
				//using the database registry
				DataStrategy data_strategy = this.dbr_helper
					.getInstallHandler().getDataStrategy();

				// An upgrade is assembled from separate sections, while a plain data definition is
				// installed from its definition lines as a single DataSectionDefn.
				if(obj_defn.isDataUpgrade())
				{
					//if we are upgrading the data we will read the
					//contents of each of the sections and pass them in
					//to the upgrade handler
					msg = "Upgrading data (" + obj_name + ")";
					monitor.startTask(msg,
						(num_attributes + num_privileges + 1));
					this.log(msg);

					String[] conditional_stmt = null;
					boolean condition_negated = false;

					String[] backup_stmt = null;
					String install_table = null;
					String backup_table = null;

					String[] install_stmt = null;

					String[] rollback_stmt = null;

					String[] uninstall_stmt = null;

					// Each section kind is kept in a single variable, so if a kind appears more
					// than once the last one wins. Kinds that never appear are passed to upgrade
					// as null.
					Iterator data_section_defn_iter = obj_defn.getDataSections();
					while (data_section_defn_iter.hasNext())
                    {
						DBScriptReader.DataSectionDefinition data_section_defn =
							(DBScriptReader.DataSectionDefinition)data_section_defn_iter.next();
						//replace properties in the definition
						String[] data_section_defn_str = this.getProject()
							.replaceProperties(data_section_defn.getDefinition());

						if(data_section_defn.isConditionDefinition())
						{
							DBScriptReader.DataConditionSectionDefinition condition_section =
								(DBScriptReader.DataConditionSectionDefinition)data_section_defn;

							conditional_stmt = data_section_defn_str;
							condition_negated = condition_section.isNegated();
						}
						else if(data_section_defn.isBackupDefinition())
						{
							DBScriptReader.BackupSectionDefinition backup_section =
								(DBScriptReader.BackupSectionDefinition)data_section_defn;

							backup_stmt = data_section_defn_str;
							// The install and backup table names get their own property
							// replacement, since they are read apart from the section's SQL lines.
							install_table = this.getProject().replaceProperties(
								backup_section.getInstallTable());
							backup_table = this.getProject().replaceProperties(
								backup_section.getBackupTable());
						}
						else if(data_section_defn.isInstallDefinition())
						{
							install_stmt = data_section_defn_str;
						}
						else if(data_section_defn.isRollbackDefinition())
						{
							rollback_stmt = data_section_defn_str;
						}
						else if(data_section_defn.isUninstallDefinition())
						{
							uninstall_stmt = data_section_defn_str;
						}
                    }

					//upgrade the data using the install handler
					data_strategy.upgrade(obj_name,
						conditional_stmt, condition_negated, backup_stmt,
						install_table, backup_table, install_stmt,
						rollback_stmt, uninstall_stmt);
				}
				else
				{
					//if we get here then we have just a definition tag and some
					//SQL statements within it
					String[] data_section_defn_str = this.getProject()
						.replaceProperties(obj_defn.getDefinition());

					msg = "Installing data (" + obj_name + ")";
					monitor.startTask(msg,
						(num_attributes + num_privileges + 1));
					this.log(msg);

					DataSectionDefn data_defn =
						new DataSectionDefn(obj_name, data_section_defn_str);

					data_strategy.install(data_defn);
				}
				
				//execute any post definition SQL statements
				Iterator post_iter = obj_defn.getPostDefinitions();
			    while (post_iter.hasNext())
	            {
	               DBScriptReader.SQLDefinition post_defn =
	                   (DBScriptReader.SQLDefinition)post_iter.next();
	               
	               this.dbr_helper.executeSQLLines(
	                   this.getProject().replaceProperties(
	                           post_defn.getDefinition()));
	            }
			}

			// This is the object's own unit of work, reached only if creating the object did not
			// throw.
			monitor.worked(1.0);
		}
		catch(SQLException sql_e)
		{
			// A failed object raises here, so its attributes and privileges are never attempted.
			throw new InstallException(this,
				"A database exception occured while executing the SQL "
				+ "script file \"" + script + "\". The exception occured "
				+ "during the installation of a database object of type \""
				+ obj_defn.getType() + "\" with the name \"" + obj_name
				+ "\".",
				Project.Severity.ERROR, sql_e);
		}

		//install any attributes of the object
		Iterator attribute_iter = obj_defn.getAttributes();
		// Attributes are installed after the object and before any privilege, in script order, so
		// columns and keys exist before grants are made.
		while (attribute_iter.hasNext())
		{
			DBScriptReader.AttributeDefinition attribute_defn =
				(DBScriptReader.AttributeDefinition)attribute_iter.next();
			this.installAttributeDefinition(obj_defn, attribute_defn);
			monitor.worked(1.0);
		}

		//install any privileges of the object
		Iterator privilege_iter = obj_defn.getPrivileges();
		while (privilege_iter.hasNext())
		{
			DBScriptReader.PrivilegeDefinition privilege_defn =
				(DBScriptReader.PrivilegeDefinition)privilege_iter.next();
			this.installPrivilegeDefinition(obj_defn, privilege_defn);
			monitor.worked(1.0);
		}

		monitor.done();
	}

	/**
	 * installs an attribute that is defined in the input SQL script
	 * @param obj_defn the definition of the object to install
	 * @param attribute_defn the definition of the attribute to install
	 */
	private void installAttributeDefinition(DBScriptReader.ObjectDefinition obj_defn,
		DBScriptReader.AttributeDefinition attribute_defn)
	{
		//determine the file to use in any exception message
		String script = this.getFile();
		if(script == null)
		{
			script = this.getResource();
		}

		try
		{
			// An attribute of none of the listed kinds falls through and is not installed.
			if (attribute_defn.isColumnDefinition())
			{
				//call replace properties on the table name and attribute name
				String table_name = this.replaceProperties(obj_defn.getName());
				String column_name = this.replaceProperties(
					attribute_defn.getName());
				String[] column_defn_str =
					this.getProject().replaceProperties(
						attribute_defn.getDefinition());

				this.log("Creating column \"" + column_name + "\"");
				//create the column using the database registry
				ColumnStrategy column_strategy = this.dbr_helper
					.getInstallHandler().getColumnStrategy();

				//construct the column definition object
				ColumnDefn column_defn =
					new ColumnDefn(table_name, column_name, column_defn_str);

				column_strategy.create(column_defn);
			}
			else if (attribute_defn.isConstraintDefinition())
			{
				AConstraintStrategy constraint_strategy = null;
				ConstraintDefn constraint_defn = null;

				//call replace properties on the table name and attribute name
				String table_name = this.replaceProperties(obj_defn.getName());
				String constraint_name = this.replaceProperties(
					attribute_defn.getName());
				String[] constraint_defn_str =
					this.getProject().replaceProperties(
						attribute_defn.getDefinition());
				//determine whether we are dealing with a unique or check
				//constraint based on the definition string
				String defn_string = this.replaceProperties(attribute_defn.getDefinitionString().toLowerCase());

				// Matching is done on the lower-cased definition text and "unique" is tested
				// first. A definition that mentions both words is treated as a unique constraint.
				if(defn_string.contains("unique"))
				{
					this.log("Creating unique constraint \""
						+ constraint_name + "\"");

					//get a handle to the strategy to use in order to create a unique constraint
					constraint_strategy = this.dbr_helper
						.getInstallHandler().getUniqueConstraintStrategy();
				}
				else if(defn_string.contains("check"))
				{
					this.log("Creating check constraint \""
						+ constraint_name + "\"");

					//get a handle to the strategy to use in order to create a check constraint
					constraint_strategy = this.dbr_helper
						.getInstallHandler().getCheckConstraintStrategy();
				}

				//construct the constraint definition object
				constraint_defn =
					new ConstraintDefn(table_name, constraint_name, constraint_defn_str);
				//execute a unique or check constraint definition
				constraint_strategy.create(constraint_defn);
			}
			else if (attribute_defn.isPrimaryKeyDefinition())
			{
				//call replace properties on the table name and attribute name
				String table_name = this.replaceProperties(obj_defn.getName());
				String primary_key_name = this.replaceProperties(
					attribute_defn.getName());
				String[] primary_key_defn_str =
					this.getProject().replaceProperties(
						attribute_defn.getDefinition());

				this.log("Creating primary key \""
					+ primary_key_name + "\"");
				//add the primary key using the database registry
				PrimaryKeyStrategy pk_strategy = this.dbr_helper
					.getInstallHandler().getPrimaryKeyStrategy();

				//construct the primary key definition object
				ConstraintDefn pk_defn =
					new ConstraintDefn(table_name, primary_key_name, primary_key_defn_str);

				// Primary keys, foreign keys and indexes all use ConstraintDefn with the owning
				// table name and differ only in the strategy that creates them.
				pk_strategy.create(pk_defn);
			}
			else if (attribute_defn.isForeignKeyDefinition())
			{
				//call replace properties on the table name and attribute name
				String table_name = this.replaceProperties(obj_defn.getName());
				String foreign_key_name = this.replaceProperties(
					attribute_defn.getName());
				String[] foreign_key_defn_str =
					this.getProject().replaceProperties(
							      	attribute_defn.getDefinition());

				this.log("Creating foreign key \""
					+ foreign_key_name + "\"");
				//add the foreign key using the database registry
				ForeignKeyStrategy fk_strategy = this.dbr_helper
					.getInstallHandler().getForeignKeyStrategy();

				//construct the foreign key definition object
				ConstraintDefn fk_defn =
					new ConstraintDefn(table_name, foreign_key_name, foreign_key_defn_str);

				fk_strategy.create(fk_defn);
			}
			else if (attribute_defn.isIndexDefinition())
			{
				//call replace properties on the table name and attribute name
				String table_name = this.replaceProperties(obj_defn.getName());
				String index_name = this.replaceProperties(
					attribute_defn.getName());
				String[] index_defn_str =
					this.getProject().replaceProperties(
						attribute_defn.getDefinition());

				this.log("Creating index \"" + index_name + "\"");
				//add the index using the database registry
				IndexStrategy ix_strategy = this.dbr_helper
					.getInstallHandler().getIndexStrategy();

				//construct the index definition object
				ConstraintDefn ix_defn =
					new ConstraintDefn(table_name, index_name, index_defn_str);

				ix_strategy.create(ix_defn);
			}
		}
		catch(SQLException sql_e)
		{
			// The attribute name in the message gets property replacement so that it matches the
			// name that was actually used.
			throw new InstallException(this,
				"A database exception occured while executing the SQL "
				+ "script file \"" + script + "\". The exception occured "
				+ "during the installation of a database object of type \""
				+ attribute_defn.getType() + "\" with the name \""
				+ this.replaceProperties(attribute_defn.getName()) + "\".",
				Project.Severity.ERROR, sql_e);
		}
	}

	/**
	 * installs a privilege that is defined in the input SQL script
	 * @param obj_defn the definition of the object to install
	 * @param privilege_defn the definition of the privilege to install
	 */
	private void installPrivilegeDefinition(DBScriptReader.ObjectDefinition obj_defn,
		DBScriptReader.PrivilegeDefinition privilege_defn)
	{
		//call replace properties on the object name, privilege
		//grantee and privilege type
		String obj_name = this.replaceProperties(obj_defn.getName());
		String obj_type = obj_defn.getType();
		String priv_grantee = this.replaceProperties(privilege_defn.getGrantee());
		String priv_type = this.replaceProperties(privilege_defn.getType());
		String[] priv_defn_str =
			this.getProject().replaceProperties(
				privilege_defn.getDefinition());

		//determine the file to use in any exception message
		String script = this.getFile();
		if(script == null)
		{
			script = this.getResource();
		}

		try
		{
			this.log("Granting \"" + priv_type + "\" to \""
				+ priv_grantee + "\" on \""
				+ obj_type + "\" with name \"" + obj_name
				+ "\"");
			//grant the privilege using the database registry
			PrivilegeStrategy privilege_strategy = this.dbr_helper
				.getInstallHandler().getPrivilegeStrategy();

			//construct the privilege definition object
			PrivilegeDefn priv_defn =
				new PrivilegeDefn(obj_name, obj_type, priv_grantee, priv_type,
						  priv_defn_str);

			// The grantee, privilege type and definition have properties replaced above, but the
			// object type is passed to the strategy exactly as read from the script.
			privilege_strategy.create(priv_defn);
		}
		catch(SQLException sql_e)
		{
			throw new InstallException(this,
				"A database exception occured while executing the SQL "
				+ "script file \"" + script + "\". The exception occured "
				+ "while granting a privilege of type \"" + priv_type
				+ "\" to " + "the grantee \"" + priv_grantee
				+ "\" on a database " + "object of type \"" + obj_type
				+ "\" with name \"" + obj_name + "\".",
				Project.Severity.ERROR, sql_e);
		}
	}
}
