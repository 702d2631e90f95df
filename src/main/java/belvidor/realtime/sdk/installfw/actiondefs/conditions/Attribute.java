package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.lang.reflect.Method;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;

/**
 * Will evaluate whether an attribute value for the specified <code>refid</code> is equal to the value defined
 * by the <code>equals="attribute_value"</code>.
 * 
 * <p>The meaning of this attribute might differ depending on the type of object
 * that the <code>refid</code> is indicating.</p>
 * 
 * @attribute equals
 *   States the value for the attribute to be valid. This attribute is mandatory.
 * @attribute match_case
 *   Indicates whether or not the attribute should perform a case-sensitive or non-case-sensitive comparison when comparing
 *   the value of the method invoked with the value of the <code>equals</code> attribute. By default this attribute is <code>false</code>.  
 *   This attribute is optional.
 * @attribute refid
 *   Defines the reference id which represents a previously declared 
 *   task or data type. This attribute is mandatory.
 * @attribute attribute
 *   Defines the attribute for that should be invoked on that object that is being referenced by the
 *   reference id and should return a value equal to the value of the <code>equals</code> attribute.
 *   This attribute is mandatory.
 * 
 * <h2>Pre-Conditions</h2>
 * These methods are contained within task implementation class definitions so as
 * to determine whether a task should run or not.
 * 
 * <h2>Example</h2>
 * 
 * <pre>
 *   &lt;attribute attribute="blank" refid="password.connection" equals="password_blank_value" /&gt;
 * </pre>
 */
public class Attribute extends AComponent implements ICondition
{
	private String  attribute = null;
	private boolean match_case = false;
	private String  ref_id    = null;
	private String  value    = null;

	// ===============================================================================================
	// Setters
	// ===============================================================================================

	public void setAttribute(String attribute)
	{
		this.attribute = attribute;
	}

	public void setRefId(String ref_id)
	{
		this.ref_id = ref_id;
	}

	public void setEquals(String value)
	{
		this.value = value;
	}

	public void setMatchCase(String match_case)
	{
		// Boolean.valueOf gives true only for "true" in any case. Anything else, including null,
		// leaves the comparison case-insensitive.
		this.match_case = Boolean.valueOf(match_case);
	}
	
	// ===============================================================================================
	// AComponent methods
	// ===============================================================================================

	/**
	 *  Initialize the pre-condition object.
	 */
	
	public void init() throws InstallException
	{
		if (attribute == null) 
			throw new AttributeNotSetException(this, "attribute");

		if (ref_id == null) 
			throw new AttributeNotSetException(this, "refid");

		if (value == null) 
			throw new AttributeNotSetException(this, "value");	
	}

	/**
	 * Evaluate the pre-condition, the attribute on the object represented by the reference id has the specified
	 * value.
	 * 
	 * @return
	 *   True if the attribute on the object representing the reference id is equal to the value, false
	 *   otherwise.
	 * 
	 * @throws InstallException
	 * 
	 */

	public boolean evaluate() throws InstallException
	{
		// A missing reference is an error, not a false result.
		Object object = getProject().getReference(ref_id);
		if (object != null)
		{
			//
			// Find some matching method for the attribute.
			//

			Method getter_method = null;
			Method[] methods = object.getClass().getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				// Matches the method without parameters named "get" plus the attribute, ignoring
				// case. For example, attribute "blank" matches getBlank but not getBlankValue.
				if (methods[i].getName().equalsIgnoreCase("get" + this.attribute) && methods[i].getParameterCount() == 0)
				{
					getter_method = methods[i];
					break;
				}
			}

			//
			// If method wasn't found, notify the user and quit.
			//

			if (getter_method == null)
				throw new InstallException(this, "Unable to evaluate because no existing attribute \"" + this.attribute + "\" was found in reference ${" + ref_id + "}.", Project.Severity.ERROR);
			
			//
			// Otherwise, invoke the method to compare the value.
			//
			
			try 
			{
				// Invoked with no arguments. A matched method that throws surfaces as the
				// InstallException below.
				Object return_value = getter_method.invoke(object);
				// A null result never equals the expected value, not even an empty one.
				if (return_value == null) return false;
				
				String return_string = return_value.toString();
				// The expected value is compared as given, without property expansion, against the
				// result's toString.
				if (match_case) return value.equals(return_string);
				else            return value.equalsIgnoreCase(return_string);
			}
			catch (Exception e) 
			{
				throw new InstallException(this, "Unable to retrieve attribute \"" + this.attribute + "\"" + " from reference ${" + ref_id + "}.", Project.Severity.ERROR, e);
			}
		}
		else
		{
			throw new InstallException(this, "Unable to evaluate because no existing reference ${" + ref_id + "} was found.", Project.Severity.ERROR);
		}
	}

	// ===============================================================================================
	// Supporting classes
	// ===============================================================================================

	/**
	 * An enumerated data type for the alpha, numeric and version attribute types.
	 */

	public static class TypeAttribute extends AEnumeratedAttribute 
	{
		/**
		 * These are the allowed values of this enumerated type, in the order getValues reports
		 * them.
		 */
		public static final String ALPHA   = "alpha";
		public static final String NUMERIC = "numeric";
		public static final String VERSION = "version";

		public String[] getValues() 
		{
			return new String[] { ALPHA, NUMERIC, VERSION };
		}
	}
}
