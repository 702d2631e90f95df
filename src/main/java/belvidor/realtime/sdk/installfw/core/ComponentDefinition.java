/*
 * Describes a component type by name and class, and builds instances of it for a project. The
 * class is either given directly or loaded by name when first needed, through the stored class
 * loader or Class.forName, and it is cached after the first successful load. create then
 * instantiates the class and registers the new component with the project.
 */
package belvidor.realtime.sdk.installfw.core;

import java.lang.reflect.Constructor;

public class ComponentDefinition
{
	private String		name;
	private Class		clazz;
	private ClassLoader	class_loader;
	private String		class_name;

	public ComponentDefinition()
	{
		super();
		this.name = null;
		this.clazz = null;
		this.class_loader = null;
		this.class_name = null;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * A given class fills in the loader and class name only where they are still unset, so values
	 * set earlier are kept. Null clears the class and leaves the loader and name alone.
	 */
	public void setClass(final Class clazz)
	{
		this.clazz = clazz;

		if (clazz == null)
		{
			return;
		}

		if (this.class_loader == null)
		{
			this.class_loader = clazz.getClassLoader();
		}

		if (this.class_name == null)
		{
			this.class_name = clazz.getName();
		}
	}

	public void setClassName(final String class_name)
	{
		this.class_name = class_name;
	}

	public String getClassName()
	{
		return this.class_name;
	}

	public void setClassLoader(final ClassLoader class_loader)
	{
		this.class_loader = class_loader;
	}

	public ClassLoader getClassLoader()
	{
		return this.class_loader;
	}

	public Class getComponentClass(final Project project)
	{
		if (this.clazz != null)
		{
			return this.clazz;
		}

		// A failed load is logged and null is returned with clazz still unset, so the next call
		// tries again.
		try
		{
			if (this.class_loader == null)
			{
				this.clazz = Class.forName(this.class_name);
			}
			else
			{
				this.clazz =
					this.class_loader.loadClass(this.class_name);
			}
		}
		catch (final NoClassDefFoundError e)
		{
			project.log(
				"Unable to load a dependant class (" + e.getMessage() +
					") for component type " + name);
		}
		catch (final ClassNotFoundException e)
		{
			project.log(
				"Unable to load a dependant class (" + e.getMessage() +
					") for component type " + name);
		}

		return this.clazz;
	}

	public AComponent create(final Project project)
		throws InstallException
	{
		final Class clazz = getComponentClass(project);
		if (clazz == null)
		{
			return null;
		}
		else
		{
			try
			{
				// A public no-argument constructor is preferred; otherwise a public constructor
				// taking a Project is used. If neither exists, the NoSuchMethodException reaches
				// the general catch below.
				Constructor constructor = null;

				boolean no_arguments = false;
				// Try the no-argument constructor first
				try
				{
					constructor = clazz.getConstructor();
					no_arguments = true;
				}
				catch (final NoSuchMethodException e)
				{
					// Try the project constructor next
					constructor =
						clazz.getConstructor
							(new Class[] {Project.class});
				}

				AComponent component = null;
				if (no_arguments)
				{
					component =
						(AComponent) constructor.newInstance();
				}
				else
				{
					component =
						(AComponent) constructor.newInstance
							(new Object[] {project});
				}
				project.setProjectReference(component);
				return component;
			}
			catch (final NoClassDefFoundError e)
			{
				// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to
				// get the missing-class message.
				throw new InstallException(new Status(project, null,
					"Unable to create component \"" + name + "\". A" +
					" class " + "required by class \"" +
					class_name + "\" could not be" +
					"found.", Project.Severity.ERROR, e));
			}
			catch (final Exception e)
			{
				throw new InstallException(new Status(project, null,
					"Error occurred while creating component \"" +
					name + "\"", Project.Severity.ERROR, e));
			}
		}
	}
}
