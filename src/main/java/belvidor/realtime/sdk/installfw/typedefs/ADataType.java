package belvidor.realtime.sdk.installfw.typedefs;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;

import javax.naming.RefAddr;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Internal;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.Status;

/**
 * ADataType objects are objects of type AComponent that can be used for storing 
 * configuration settings that are shared between objects.
 * 
 * Data types can be nested and it is possible to reference other data types by
 * using the <i>refid</i> attribute. Data type objects can be used in conjunction
 * with scripts to implement custom pre/post install actions. Objects of this type 
 * always have a lifetime of one install. Hence, any changes made to previous installs
 * will mot be preserved.<br /><br />
 * 
 * <b>Attributes common to all data types:</b> 
 * <table>
 *   <tr>
 *     <th>Attribute</th><th>Description</th><th>Required</th>
 *   </tr>
 *   <tr>
 *     <td>refid</td>
 *     <td>The id of a data type defined previously in install.xml. Note
 *         that this must be a complete id and cannot include any wildcards.</td>
 *     <td>No</td>
 *   </tr>
 * </table>
 * 
 */
abstract public class ADataType extends AComponent implements Referenceable
{
   private String description = null;
   private Reference reference = null;
   /**
    * Starts as false, so the first use of a refid walks the references for a cycle.
    */
   private boolean checked = false;
   
   /**
    * Creates a new ADataType. The refid attribute defaults to null.
    */
   public ADataType()
   {
   }

   /**
    * Returns the reference to this data type. The default implementation examines
    * the object's properties by means of introspection and creates a reference
    * object from these. Object that derive from this class should override this
    * method if this implementation cannot be used.
    * 
    * @see javax.naming.Referenceable#getReference()
    */
   public javax.naming.Reference getReference()
   {
      // The reference names the class and the factory class by name. The factory location is null,
      // so the factory is loaded from the local class path.
      javax.naming.Reference reference = new javax.naming.Reference(getClass().getName(), "belvidor.realtime.sdk.installfw.typedefs.DataTypeFactory", null);
      
      Class clazz = getClass();
      // getMethods returns public methods only, including inherited ones.
      Method methods[] = clazz.getMethods();
      HashSet method_names = new HashSet();
      
      for(int i = 0; i < methods.length; i++)
      {
         // Setters marked @Internal do not count. A getter whose only matching setter is internal
         // is therefore not exported. One non-internal overload with the setter's name is enough.
         if(methods[i].isAnnotationPresent(Internal.class) == false)
         {
            method_names.add(methods[i].getName());
         }
      }
      
      for(int i = 0; i < methods.length; i++)
      {
         Method method = methods[i];
         
         String method_name = method.getName();
         
         // Only get/set pairs are exported; for example, getDir with setDir becomes address "Dir".
         // getClass has no setter and is skipped, and null values are left out.
         if(method_name.startsWith("get") == true)
         {
            String field_name = method_name.substring(3);
            
            if(method_names.contains("set" + field_name) == true)
            {
               try
               {
                  // The getter is invoked with no arguments, so a getter that takes parameters
                  // fails and aborts the whole reference.
                  Object value = method.invoke(this);
                  
                  if(value != null)
                     reference.add(new StringRefAddr(field_name, value.toString()));
               }
               catch(Exception e)
               {
                  // Any failure aborts building the reference, at ERROR severity.
                  throw new InstallException(this, "Unable to invoke method \"" + method.toString() + "\".", Project.Severity.ERROR, e);
               }
            }
         }
      }
      
      return reference;
   }

   /**
    * @see belvidor.realtime.sdk.installfw.core.AComponent#setCustomRefAddrs(java.util.Enumeration)
    */
   public void setCustomRefAddrs(Enumeration<RefAddr> addrs)
   {
   }
   
   /**
    * Returns the description for this data type or the refid's description if
    * this data type was defined using a refid. Any property tokens included in
    * the description are replaced before it is returned.
    * 
    * @return The description for this data type.
    * 
    * @see #setDescription(String)
    */
   public String getDescription()
   {
      // With a refid, this object's own description is ignored.
      if(isReference() == true)
         return ((ADataType)getCheckedReferenceObject(ADataType.class, getElementName())).getDescription();
      return replaceProperties(description);
   }
   
   /**
    * Returns the refid for this data type or null if not defined.
    * 
    * @return The refid for this data type.
    * 
    * @ant.attribute ignore="true"
    * 
    * @see #setRefId(Reference)
    */
   public Reference getRefId()
   {
      return reference;
   }
   
   /**
    * Returns true if this component has been checked for circular
    * references.
    * 
    * @return True if checked; false otherwise.
    */
   public boolean isChecked()
   {
      return checked;
   }
   
   /**
    * Returns true if a refid has been specified.
    * 
    * @return True if the refid attribute has been set.
    */
   public boolean isReference()
   {
      return (reference != null);
   }
   
   /**
    * Specifies whether this component has been checked for circular
    * references.
    * 
    * @param checked True if checked; false otherwise.
    */
   public void setChecked(boolean checked)
   {
      this.checked = checked;
   }
   
   /**
    * Sets the description for this data type. The description may include
    * property tokens.
    * 
    * @param description The data type description.
    * 
    * @ant.attribute ignore="true"
    * 
    * @see #getDescription()
    */
   public void setDescription(String description)
   {
      this.description = description;
   }
   
   /**
    * Sets the id of the data type that should be referenced.
    * 
    * @param reference Data type reference.
    * 
    * @see #getRefId()
    * 
    * @ant.attribute ignore="true"
    */
   public void setRefId(Reference reference)
   {
      this.reference = reference;
   }
   
   /**
    * Helper method for data types that support references to an id attribute
    * to detect circular references.
    * 
    * @param stack Stack used for detecting circular references. The first object
    * pushed onto the stack must be a data type that does not contain a
    * reference to an id.
    * 
    * @exception InstallException if a circular reference is detected.
    */
   protected void checkCircularReference(Stack stack) throws InstallException
   {
      // Nothing to walk if there is no refid or the chain has already passed.
      if(isChecked() == true || isReference() == false)
         return;

      Object ref_obj = reference.getReferencedObject();

      if(ref_obj instanceof ADataType)
      {
         // The stack holds the current path only, so reaching a data type that is already on it
         // means the chain loops back.
         if(stack.contains(ref_obj) == true)
            throw new InstallException(new Status(this, null, "Data type \"" + getElementName() + "\" contains a circular reference.", Project.Severity.ERROR));

         // Push and pop keep the stack as the current path, so two data types that share a target
         // are not reported as circular.
         stack.push(ref_obj);
         ((ADataType)ref_obj).checkCircularReference(stack);
         stack.pop();
      }

      // Set only after the whole chain has passed. A target that is not an ADataType ends the
      // walk.
      checked = true;
   }
   
   /**
    * Retrieves the referenced object and asserts that it is of the expected type.
    * 
    * @param required_class Required type.
    * @param data_type_name Name of data type (used for error reporting).
    * 
    * @return The referenced object.
    * 
    * @exception InstallException An error occurred.
    */
   protected Object getCheckedReferenceObject(Class required_class, String data_type_name) throws InstallException
   {
      // Seeding the stack with this object catches a data type that references itself.
      if(isChecked() == false)
      {
         Stack stack = new Stack();
         
         stack.push(this);
         checkCircularReference(stack);
      }
      
      Object object = reference.getReferencedObject();

      // isAssignableFrom also accepts subclasses of required_class.
      if(required_class.isAssignableFrom(object.getClass()) == false)
         throw new InstallException(new Status(this, null, "Specified refid \"" + reference.getReferenceId() + "\" does not " + "denote a \"" + data_type_name + "\".", Project.Severity.ERROR));
      
      return object;
   }
   
   /**
    * TooManyAttributesException exception.
    */
   protected class TooManyAttributesException extends InstallException
   {
      /**
       * Creates a new TooManyAttributesException.
       */
      public TooManyAttributesException()
      {
         super(new Status(null, "Only a single attribute supported when \"refid\" attribute specified.", Project.Severity.ERROR));
      }
   }
   
   /**
    * NoChildrenAllowedException exception.
    */
   protected class NoChildrenAllowedException extends InstallException
   {
      /**
       * Creates a new NoChildrenAllowedException.
       */
      public NoChildrenAllowedException()
      {
         super(new Status(null, "Nested elements unsupported when \"refid\" attribute specified.", Project.Severity.ERROR));
      }
   }
}
