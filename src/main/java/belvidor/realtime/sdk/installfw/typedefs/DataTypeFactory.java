package belvidor.realtime.sdk.installfw.typedefs;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.spi.ObjectFactory;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Internal;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Object factory that constructs data types from references and sets their attributes through the matching setter
 * methods.
 */
public class DataTypeFactory implements ObjectFactory {
	/**
	 * Instantiate the data type named by the reference and set its attributes from the reference addresses.
	 * 
	 * @throws InstallException if there is an error encountered while creating the data type or setting its attributes. 
	 */
	public Object getObjectInstance(Object ref_obj, Name name, Context context, Hashtable environment) throws Exception {
		// ref_obj must be a javax.naming.Reference. Anything else throws ClassCastException here,
		// outside the InstallException wrapping.
		javax.naming.Reference reference = (javax.naming.Reference) ref_obj;
		String class_name = reference.getClassName();
		Class clazz = null;

		ADataType type_def = null;
		
		// find and instantiate the class
		try {
			// Loaded through the thread's context class loader, so the class must be visible to
			// that loader.
			clazz = Thread.currentThread().getContextClassLoader().loadClass(class_name);
		} catch (ClassNotFoundException e) {
			throw new InstallException("Unable to load class named \"" + class_name + "\".", Project.Severity.ERROR, e);
		}
		
		try {
			// Needs an accessible no-argument constructor. IllegalAccessException is not caught
			// and propagates as is.
			type_def = (ADataType) clazz.newInstance();
		} catch (InstantiationException e) {
			throw new InstallException("Unable to instantiate class named \"" + class_name + "\".", Project.Severity.ERROR, e);
		} catch (ClassCastException e) {
			throw new InstallException("Class \"" + class_name + "\" is not " + "a subclass of " + ADataType.class.getName(), Project.Severity.ERROR, e);
		}
			
		// determine the setter method for each attribute
		Method[] methods = clazz.getMethods();
		Method method;
		String method_name;
		int i;
		
		// collect the names of all methods not marked as internal
		HashSet method_names = new HashSet();
		// Collects names only, so a getter counts if any method with that name lacks the Internal
		// annotation.
		for (i = 0; i < methods.length; i++) {
		    if (!methods[i].isAnnotationPresent(Internal.class)) { 
			    method_names.add(methods[i].getName());
		    }
		}
		
		// now loop through all the methods and find the set methods
		// and corresponding get methods. The get method has to exist for there
		// to be a setter...
		for (i = 0; i < methods.length; i++) {
		    method = methods[i];
		    method_name = method.getName();

		    // Example: setServer is used only if getServer exists, and takes its value from the
		    // RefAddr whose type is exactly "Server".
		    if (method_name.startsWith("set")) {
			    String field_name = method_name.substring(3);
			    boolean has_getter = method_names.contains("get" + field_name);
			
			    /* check if this is a valid setter - if there is no getter associated with the 
			     * setter, then its not a candidate for a reference
	             */
			    if (has_getter) {
			        try {
			        	RefAddr parameter = reference.get(field_name);
			    	    // Attributes missing from the reference leave the instance's defaults in
			    	    // place. Of overloads such as setType(String) and setType(DataSourceType),
			    	    // only those whose parameter accepts the content are invoked.
			    	    if (parameter != null && method.getParameterTypes()[0].isInstance(parameter.getContent())) {	   
			                method.invoke(type_def, parameter.getContent());
			    	    }
			        } catch (Exception e) {
				        // Any invocation failure becomes an InstallException naming the method.
				        throw new InstallException("Unable to invoke method \"" + type_def.getClass().getName() + "." + method.toString() + "\".", Project.Severity.ERROR, e);
			        }
			    }
		    }
		}
		
		/* set any custom attributes for this datatype */
		type_def.setCustomRefAddrs(reference.getAll());
		
		/* return the data type */
		return type_def;
	}

}
