package belvidor.realtime.sdk.installfw.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of the install file as the loader read it: its name, location, attributes, text and
 * children, and the definition of the class it becomes. configure() builds and binds that object
 * once.
 */
public class UnknownComponent extends AComponent
{
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final StringBuilder text = new StringBuilder();
	private final List<UnknownComponent> children = new ArrayList<UnknownComponent>();
	private ComponentDefinition definition = null;
	private Object component = null;

	public UnknownComponent(Project project, String name, Location location)
	{
		setProject(project);
		setElementName(name);
		setLocation(location);
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public void addText(String text)
	{
		this.text.append(text);
	}

	public String getText()
	{
		return text.toString();
	}

	public List<UnknownComponent> getChildren()
	{
		return children;
	}

	public void setDefinition(ComponentDefinition definition)
	{
		this.definition = definition;
	}

	public ComponentDefinition getDefinition()
	{
		return definition;
	}

	/**
	 * Builds and binds the object the first time; later calls do nothing.
	 */
	public void configure() throws InstallException
	{
		if (component == null)
		{
			component = ProjectLoader.bind(getProject(), this, null);
		}
	}

	public void setComponent(Object component)
	{
		this.component = component;
	}

	public Object getComponent()
	{
		return component;
	}
}
