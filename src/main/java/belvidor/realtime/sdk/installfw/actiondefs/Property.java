package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.helpers.PropertyHelper;
import belvidor.realtime.sdk.installfw.helpers.RegistryHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Loads a property from a string specified with attribute <code>value</code> or
 * <code>location</code>, an environment variable, a registry key, an attribute of
 * a referenced object, or the first line of a file. If a path is specified with
 * attribute <code>file</code>, however, one or more properties will be loaded from
 * that file. 
 */
public class Property extends AAction
{ 
  /**
   * Tokennumber constants
   */
  public class TokenTypes
  {
    /**
     * Returned when no tokennumber is set; addProperty then stores the value unsplit.
     */
    public static final int ALL_TOKENS = -1;
    /**
     * Negative so it cannot collide with a real zero-based index.
     */
    public static final int LAST_TOKEN = -2;
  } 
  
  private String name              = null;
  private String value             = null;
  private String ref_id            = null;
  private String attribute         = null;
  private String environment       = null;
  private String registry          = null;
  private String default_value     = null;
  private boolean sensitive        = false;
  private File file                = null;
  private File cat_file            = null;
  private String prefix            = null;
  private String token_number      = null;

  /**
   * Accessor for 'registry' attribute
   * @return given registry name
   */
  public String getRegistry()
  {
    return replaceProperties(this.registry);
  }
  
  /**
   * Accessor for 'environment' attribute
   * @return given environment variable name
   */
  public String getEnvironment()
  {
    return replaceProperties(this.environment);
  }
  
  /**
   * Accessor for 'tokennumber' attribute
   * @return token number given in 'tokennumber' attribute.
   */
  public int getTokenNumber() throws InstallException
  {
    int ret_val = -1;
    
    String token_number = replaceProperties(this.token_number);
    
    if (token_number == null)
    {
      ret_val = TokenTypes.ALL_TOKENS;
    }
    else  
    {
      if (token_number.equalsIgnoreCase("LAST"))
      {
        ret_val = TokenTypes.LAST_TOKEN;
      }
      else if (token_number.equalsIgnoreCase("FIRST"))
      {
        ret_val = 0;
      }
      else
      {
        try
        {
          // Any integer is accepted here. "-1" means all tokens and "-2" means the last one. Other
          // out-of-range values are only rejected in addProperty, once the token count is known.
          ret_val = Integer.parseInt(token_number);
        }
        catch(NumberFormatException nfe)
        {
          throw new InstallException(
            "Invalid \"tokennumber\" specified: \"" + this.token_number + "\".", Project.Severity.ERROR);
        }
      }
    }
    
    return ret_val;
  }
  
  /**
   * Set the name for this property
   * @param name the name of the property
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Set the value for this property
   * @param value the value of the property
   */
  public void setValue(String value)
  {
    this.value = value;
  }
  
  /**
   * Setter for 'attribute' attribute. Used in conjunction with 'refid'.
   * @param attribute
   */
  public void setAttribute(String attribute)
  {
    this.attribute = attribute;
  }
 
  /**
   * Setter for 'refid' attribute. Used in conjunction with 'attribute'.
   * @param ref_id
   */
  public void setRefId(String ref_id)
  {
    this.ref_id = ref_id;
  }
  
  /**
   * Setter for 'location' attribute, which is translated to the absolute path and 
   * assigned to this property's value.  
   * @param location
   */
  public void setLocation(String location)
  {
    // Resolved at set time against the JVM working directory, not the project file's directory.
    location = replaceProperties(location);
    if (location != null) value = new File(location).getAbsolutePath();
  }
  
  /**
   * Set file from which property (ies) will be loaded.
   * @param file the file from which to load property (ies).
   */
  public void setFile(String file)
  {
    file = replaceProperties(file);
    // Kept as given; loadProperties resolves it against the project file's directory.
    if (file != null) this.file = new File(file);
  }
  
  /**
   * Set file from which the contents of a single property will be loaded
   * @param file the file from which to load a property
   */
  public void setCat(String file)
  {
    file = replaceProperties(file);
    if (file != null) this.cat_file = new File(file);
  }

  /**
   * Set the prefix that will be applied to ALL property names.
   * @param prefix the property name prefix
   */
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
    
    // A prefix of "db" becomes "db.", so key "host" is stored as "db.host"; one already ending in
    // "." is kept.
    if (!this.prefix.endsWith("."))
    {
      this.prefix = this.prefix + ".";
    }
  }
  
  /**
   * Setter for 'environment' attribute
   * @param environment
   */
  public void setEnvironment(String environment)
  {
    this.environment = environment;
  }
  
  /**
   * Setter for 'registry' attribute
   * @param registry
   */
  public void setRegistry(String registry)
  {
    this.registry = registry;
  }
  
  /**
   * Setter for 'default' attribute
   * @param default_value
   */
  public void setDefault(String default_value)
  {
    this.default_value = default_value;
  }
  
  /**
   * Setter for 'sensitive' attribute
   * @param sensitive
   */
  public void setSensitive(String sensitive)
  {
    // Anything other than a case-insensitive "true", including null, leaves the property
    // non-sensitive.
    this.sensitive = Boolean.parseBoolean(sensitive);
  }
  
  /**
   * Setter for the 'tokennumber' attribute.
   * @param token_number token number specified as <number>, <FIRST> or <LAST>.
   */
  public void setTokenNumber(String token_number)
  {
    this.token_number = token_number;
  }
  
  @Override
  public void init() throws InstallException
  {
    // With a name, at least one source is required; setLocation writes into value, so "location"
    // counts as "value" here. Without a name only "file" can supply properties.
    if (this.name != null)
    {
      //validate the attributes specified
      if (value == null && environment == null && registry == null 
         && this.cat_file == null && ref_id == null)
      {
        throw new InstallException(this, "Error initializing action \"property\": attributes " +
          "\"value\", \"location\", \"environment\", \"cat\" or \"refid\" required if attribute \"name\" specified.", 
          Project.Severity.ERROR);
      }
      
      // refid alone is not enough: execute looks up a getter named after attribute.
      if (ref_id != null && attribute == null)
      {
        throw new InstallException(this, "Error initializing action \"property\": attribute \"refid\" only " +
            "valid if attribute \"attribute\" specified.", Project.Severity.ERROR);
      }
    }
    else 
    {
      if (this.file == null)
      {
        throw new AttributeNotSetException(this, "file");
      }
    }
    
    // The prefix only applies to keys read from file, so it is rejected for the single named
    // forms.
    if (this.prefix != null && this.file == null)
    {
      throw new InstallException(this, "Error initializing action \"property\": attribute \"prefix\" only " +
        "valid if attribute \"file\" specified.", Project.Severity.ERROR);
    }
  }

  @Override
  public void execute(IProgressMonitor monitor) throws InstallException
  {
    // Each source that is set is applied in turn (value, environment, registry, then refid), and
    // each calls addProperty for the same name.
    if (this.name != null)
    {
      if (this.value != null)
      {                
        //retrieve the property, either from the string given in the "value" attribute
        //or from the path given in the "location" attribute.
        addProperty(this.name, this.value, this.sensitive);
      }
      
      if (this.name != null && this.environment != null)
      {
        String environment_value = System.getenv(getEnvironment());
        if (environment_value != null)
        {
          addProperty(this.name, environment_value, this.sensitive);
        }
        else
        {
          // The default is only used when the variable is unset; an empty variable is still used
          // as is.
          if (this.default_value != null)
          {
            addProperty(this.name, this.default_value, this.sensitive);
          }
        }
      }
      
      if (this.name != null && this.registry != null)
      {
        try
        {
          // default_value is handed to the helper. When the result is null, a warning is logged
          // only if no default was given, and nothing is set in either case.
          String registry_value = RegistryHelper.getInstance().getValue(getRegistry(), this.default_value);
          if (registry_value != null)
          {
            addProperty(this.name, registry_value, this.sensitive);
          }
          else
          {
            if (this.default_value == null)
            {
              getProject().log("Property ${" + this.name + "} has not been replaced "
                + "because no value was found and no default value has " + "been provided.", Project.Severity.WARNING);
            }
          }
        }
        catch (Exception e)
        {
          // Any failure in this block is reported as a registry retrieval failure, including one
          // from addProperty such as a bad tokennumber.
          throw new InstallException(this, "Unable to retrieve registry key \"" + getRegistry() + "\"", 
            Project.Severity.ERROR, e);
        }
      }
      
      if (this.name != null && this.ref_id != null)
      {
        Object ref_object = getProject().getReference(this.ref_id);
        if (ref_object == null)
        {
          throw new InstallException(this, "Property ${" + this.name + "} has not been replaced because" +
              " no existing reference ${"+this.ref_id+"} was found.", Project.Severity.ERROR);
        }
        
        Method getter_method = null;
        
        Method[] methods = ref_object.getClass().getMethods();
        for (int i=0; i < methods.length; i++)
        {
          // Picks the public method without parameters named "get" plus the attribute, ignoring
          // case. Attribute "name" matches getName() but not a getter such as getNameSpace().
          if (methods[i].getName().equalsIgnoreCase("get" + attribute) && methods[i].getParameterCount() == 0)
          {
            getter_method = methods[i];
            break;
          }
        }
        
        if (getter_method == null)
        {
          throw new InstallException(this, "Property ${" + this.name + "} has not been replaced" +
              " because no existing attribute \"" + this.attribute + "\" was found in reference" +
              " ${"+this.ref_id+"}.", Project.Severity.ERROR);
        }
        
        try
        {
          Object return_value = getter_method.invoke(ref_object);
          // Null and empty results are only logged, so the property is left unset rather than set
          // to an empty string.
          if (return_value != null && return_value.toString().length() > 0)
          {
            //add the property using the value returned by the getter.
            addProperty(this.name, return_value.toString(), this.sensitive);
          }
          else
          {
            getProject().log("Property ${" + this.name + "} has not been replaced" +
                " because no value was returned for the attribute " + "\"" + this.attribute + "\" " +
                "provided.", Project.Severity.WARNING);
          }
        }
        catch (Exception e)
        {
          // Failures from invoke and from addProperty are both reported as attribute retrieval
          // failures.
          throw new InstallException(this, "Unable to retrieve attribute \"" + this.attribute + "\"" +
            " from reference ${" + this.ref_id + "}.", Project.Severity.ERROR, e);
        }
      }
    }
    
    // file takes precedence: a cat file is only read when no file is given. These run after the
    // named sources, so with both name and file the file's properties are loaded too.
    if (this.file != null) //file contains one or more properties
    {
      loadProperties(this.file);
    }
    else if (this.cat_file != null)  //file contains contents for named property
    {
      loadProperty(this.cat_file, this.default_value);
    }
  }
  
  /**
   * Wrapper method that handles the fact that we (potentially) don't know in 
   * advance how many tokens the given property value contains and needs to 
   * deal with that accordingly.
   * @param name the name of property to add
   * @param value the value of the property to add
   */
  protected void addProperty(String name, String value)
  {
    // This overload always passes false.
    addProperty(name, value, false);
  }
  
  /**
   * Wrapper method that handles the fact that we (potentially) don't know in 
   * advance how many tokens the given property value contains and needs to 
   * deal with that accordingly.
   * @param name the name of property to add
   * @param value the value of the property to add
   */
  protected void addProperty(String name, String value, boolean sensitive)
  {
    //get the token number if we need to split the string.
    int token_number = getTokenNumber();
    // -1 is ALL_TOKENS, so the value is stored whole. Otherwise the same tokennumber applies to
    // every value passed in here, including each property loaded from a file.
    if (token_number != TokenTypes.ALL_TOKENS)
    {
      // Splitting is on single spaces. For "10 20 30", LAST gives "30", 1 gives "20", and 3 fails
      // with range [0 to 2]. Two spaces in a row give an empty token: "a  b" splits to "a", "",
      // "b".
      String[] tokens = replaceProperties(value).split(" ");
      
      if (token_number == TokenTypes.LAST_TOKEN)
      {
        value = tokens[tokens.length-1];
      }
      else if (token_number < 0 || token_number >= tokens.length)
      {
        throw new InstallException(
          "Invalid \"tokennumber\" specified: \"" + this.token_number + "\". " +
          "Allowable range is [0 to " + (tokens.length-1) + "].", 
        Project.Severity.ERROR);
      }
      else
      {
        value = tokens[token_number];
      }
    }
      
    getProject().setProperty(name, value, sensitive);
  }
  
  /**
   * Add the given {@link Properties} to the project.
   * @param properties the {@link Properties} to add.
   */
  protected void addProperties(Properties properties)
  {
    Enumeration property_enum = properties.keys();
    
    while (property_enum.hasMoreElements())
    {
      String property_name  = (String)property_enum.nextElement();
      // Values have already been expanded against the file's own keys; they also pass through the
      // project's replaceProperties here.
      String property_value = getProject().replaceProperties(
        properties.getProperty(property_name));
      
      // The prefix is added after resolution, so references between keys inside the file use
      // unprefixed names.
      if (this.prefix != null)
      {
        property_name = this.prefix + property_name;
      }
      
      addProperty(property_name, property_value, this.sensitive);
    }
  }
  
  /**
   * Load a property from the given file. This method will ensure that 
   * any ${xyz} constructs in the property's value are substituted.
   * <br/><br/>
   * Note this method only reads the first line of the given file and uses
   * it as the property's value.
   * @param file the file from which to load a value for this property
   * @param default_value the default value to use if the given property
   *        file does not exist.
   * @throws InstallException if an error occurred loading the property.
   */
  protected void loadProperty(File file, String default_value) throws InstallException
  {
    Properties properties = new Properties();
    
    log("Loading a property from file \"" + file.getPath() + "\"", Project.Severity.VERBOSE);
    
    try
    {
      // A missing file with a default uses the default, which still goes through expansion and
      // tokennumber; without a default it is an error.
      if (!file.exists())
      {
        if (this.default_value != null)
        {
          log("Unable to load property from file \"" + file.getPath() + 
              "\" as it does not " + "exist. Using default value \"" + this.default_value + "\".");
          properties.setProperty(this.name, this.default_value);
          
          //ensure property values which themselves contain properties are expanded.
          resolveProperties(properties);
          
          addProperties(properties);
          return;
        }
        else
        {
          throw new InstallException(this, 
            "Unable to load property from file \"" + file.getPath() + "\" as it does not " +
            "exist.", Project.Severity.WARNING);
        }
      }
      
      //read the first line of the file and store the value string
      BufferedReader reader = null;
      String value = null;
      try
      {
        reader = new BufferedReader(new FileReader(file));
        // Only the first line is used, without its line terminator; the rest of the file is
        // ignored. An empty file gives an empty value.
        value = reader.readLine();
      }
      finally
      {                                                                             
        if (reader != null) reader.close();
      }
      
      properties.setProperty(this.name, value != null ? value : "");
      
      //ensure property values which themselves contain properties are expanded.
      resolveProperties(properties);
      
      addProperties(properties);
    }
    catch (IOException ioe)
    {
      throw new InstallException(this, "Error while loading property from file \"" + 
          file.getPath() + "\".", Project.Severity.ERROR, ioe);
    }
  }

  /**
   * Load properties from a given file.
   * @param file the file from which to load property (ies)
   * @throws InstallException if an error occurred loading the property.
   */
  protected void loadProperties(File file) throws InstallException
  {
    Properties properties = new Properties();
    
    // A relative file path is resolved by FileHelper against the directory holding the project
    // file.
    File project_file = new File(getLocation().getFilename());
    File project_file_parent = new File(project_file.getParent());
    File properties_file = FileHelper.getInstance().resolveFile(project_file_parent, file.getPath());
    
    log("Loading properties from file \"" + properties_file.getPath() + "\"", 
      Project.Severity.VERBOSE);
    
    try
    {
      if (!properties_file.exists())
      {
        // InstallException is not an IOException, so the catch below does not rewrap it.
        throw new InstallException(this, 
            "Unable to load properties from file \"" + properties_file.getPath() + 
            "\" as it does not " + "exist.", Project.Severity.WARNING);
      }
      
      //load the properties contained in the file
      FileInputStream file_input_stream = new FileInputStream(properties_file);
      try
      {
        properties.load(file_input_stream);
      }
      finally
      {                                                                             
        if (file_input_stream != null) file_input_stream.close();
      }
      
      //ensure property values which themselves contain properties are expanded.
      resolveProperties(properties);
      
      addProperties(properties);
    }
    catch (IOException ioe)
    {
      throw new InstallException(this, "Error while loading properties from file \"" + 
        properties_file.getPath() + "\".", Project.Severity.ERROR, ioe);
    }
  }
  
  /**
   * Ensure all property values are set to their actual values. If such values
   * contains properties in the form ${xyz}, these will not be replaced.
   * Therefore, such property values in a property must be resolved prior
   * to setting it in the project. This method will resolve the property
   * by replacing the property values in a {@link Properties} object.
   * @param properties the {@link Properties} to resolve.
   * @param resolved_properties a {@link Stack} representing the properties 
   *        that have been processed thusfar: This is used to determine if a 
   *        circular dependency in property declarations.
   *        If a circular dependency exists, an exception will be thrown as this
   *        should be viewed as a configuration issue.  
   */
  protected void resolveProperty(String property_name, Properties properties, 
    Stack resolved_properties) throws InstallException
  {
    //test for circular dependency in property declarations.
    if (resolved_properties.contains(property_name))
    {
      // Example: a=${b} and b=${a}. Resolving a pushes a, resolving b pushes b, and meeting a
      // again lands here.
      throw new InstallException(this, "Unable to load property \"" 
              + property_name + "\" due to a circular " + "dependency.",
              Project.Severity.ERROR);
    }
            
    String property_value = properties.getProperty(property_name);
    List fragments = new ArrayList();
    List property_names = new ArrayList();
    // fragments holds the literal text with null at each ${...} position; the loop below takes the
    // names for those nulls from property_names in order.
    PropertyHelper.getInstance(getProject()).parsePropertyString(property_value, 
      fragments, property_names);
    
    //if there are properties that must be replaced for the given property, do so.
    if (!property_names.isEmpty())
    {
      //add the property to resolved_properties to track which properties have been invoked.
      resolved_properties.push(property_name);

      StringBuffer replacement_property_value_buffer = new StringBuffer();
      
      Iterator fragment_iter = fragments.iterator();
      Iterator property_name_iter = property_names.iterator();

      // iterate over fragments, replacing property references with propery values
      while (fragment_iter.hasNext())
      {
        String value = (String)fragment_iter.next();
        if (value == null)
        {
          String propertyName = (String)property_name_iter.next();
          // try to get the property value from the project
          value = getProject().getProperty(propertyName);
          if (value == null)
          {        
            if (properties.containsKey(propertyName))
            {
              //resolve the property value of the inner property first.
              resolveProperty(propertyName, properties, resolved_properties);
              // The inner call stores its expanded value back in properties, so the outer value
              // and any later lookup see the resolved text.
              value = properties.getProperty(propertyName);
            }
            else
            {
              // Unknown names stay literal, so the final value may still contain ${name}.
              value = "${" + propertyName + "}";
            }
          }
        }
        
        replacement_property_value_buffer.append(value);
      }
      
      property_value = replacement_property_value_buffer.toString();
      
      //store new value; add new property.
      properties.put(property_name, property_value);
      
      //invoking property has now been resolved, so it can be 'popped' off.
      resolved_properties.pop();
    }
  }
  
  /**
   * Each key gets a fresh stack, so a key reached through several others is not taken for a cycle.
   * Only existing keys are put back, so the key enumeration is not disturbed.
   */
  protected void resolveProperties(Properties properties) throws InstallException
  {
    //rebuild the properties by processing each property in the properties
    //to ensure that values containing ${abc} are expanded.
    Enumeration property_enum = properties.keys();
    
    while (property_enum.hasMoreElements())
    {
      String property_name = (String)property_enum.nextElement();
      
      //stack used by resolve properties method to track properties
      //that have been invoked thusfar.
      Stack resolved_properties = new Stack();
      
      resolveProperty(property_name, properties, resolved_properties);
    }
  }
}
