/*
 * Loads an install file in two stages. First a SAX pass builds a tree of UnknownComponent nodes
 * that record each element's name, attributes, text and location. Then load checks the root, maps
 * its attributes onto the project, and resolves each top-level child through the element table and
 * registers its id before any child is configured. Nested nodes go through bind, which fills an
 * object by reflection: attributes go to matching setters and children to create, add or
 * addConfigured methods, chosen by addChild. Each failure becomes a LoadException that carries the
 * location of the offending element.
 */
package belvidor.realtime.sdk.installfw.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import belvidor.realtime.sdk.installfw.actiondefs.AAction;
import belvidor.realtime.sdk.installfw.actiondefs.IActionContainer;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;
import belvidor.realtime.sdk.installfw.typedefs.Reference;

/**
 * Reads an install file into a project: the root element's attributes go to the project, every
 * other element becomes the object its name or its parent's adder names, with its attributes,
 * children and text bound to it.
 */
public class ProjectLoader
{
	/**
	 * Prefixed to every class name in the element table, so "equals" maps to this prefix plus
	 * "actiondefs.conditions.Equals".
	 */
	private static final String PACKAGE = "belvidor.realtime.sdk.installfw.";

	/**
	 * Element name and class of every element that may stand at the top level or that a parent
	 * adds through an interface or abstract type.
	 */
	private static final String[][] ELEMENTS = {
		// actions
		{ "property", "actiondefs.Property" },
		{ "progress", "actiondefs.Progress" },
		{ "copy", "actiondefs.Copy" },
		{ "move", "actiondefs.Move" },
		{ "execute", "actiondefs.Execute" },
		{ "java", "actiondefs.Java" },
		{ "reorg", "actiondefs.Reorg" },
		{ "rebindprocsandpackages", "actiondefs.RebindProcsAndPackages" },
		{ "sql", "actiondefs.Sql" },
		{ "applicationregistry", "actiondefs.ApplicationRegistry" },
		// screens
		{ "currencyscreen", "actiondefs.screens.CurrencyScreen" },
		{ "datasourcescreen", "actiondefs.screens.DataSourceScreen" },
		{ "databasescreen", "actiondefs.screens.DatabaseScreen" },
		{ "dependencies", "actiondefs.screens.DependenciesScreen" },
		{ "finishscreen", "actiondefs.screens.FinishScreen" },
		{ "licensescreen", "actiondefs.screens.LicenseScreen" },
		{ "safqwarningscreen", "actiondefs.screens.SafqWarningScreen" },
		{ "serverinfoscreen", "actiondefs.screens.ServerInfoScreen" },
		{ "servicescreen", "actiondefs.screens.ServiceScreen" },
		// data types
		{ "datasource", "typedefs.DataSource" },
		{ "database", "typedefs.Database" },
		{ "application", "typedefs.Application" },
		{ "fileset", "typedefs.FileSet" },
		{ "patternset", "typedefs.PatternSet" },
		{ "filterset", "typedefs.FilterSet" },
		{ "mapper", "typedefs.Mapper" },
		{ "list", "typedefs.ListType" },
		{ "serviceaccount", "typedefs.ServiceAccount" },
		{ "selector", "typedefs.selectors.SelectSelector" },
		{ "andselector", "typedefs.selectors.AndSelector" },
		{ "orselector", "typedefs.selectors.OrSelector" },
		{ "notselector", "typedefs.selectors.NotSelector" },
		{ "noneselector", "typedefs.selectors.NoneSelector" },
		{ "majorityselector", "typedefs.selectors.MajoritySelector" },
		{ "dateselector", "typedefs.selectors.DateSelector" },
		{ "sizeselector", "typedefs.selectors.SizeSelector" },
		{ "filenameselector", "typedefs.selectors.FilenameSelector" },
		{ "containsselector", "typedefs.selectors.ContainsSelector" },
		// conditions; at the top level only and, or and not are actions
		{ "and", "actiondefs.conditions.And" },
		{ "or", "actiondefs.conditions.Or" },
		{ "not", "actiondefs.conditions.Not" },
		{ "attribute", "actiondefs.conditions.Attribute" },
		{ "audittrailenabled", "actiondefs.conditions.AuditTrailEnabled" },
		{ "configmigratorpublisherenabled", "actiondefs.conditions.ConfigMigratorPublisherEnabled" },
		{ "configmigratorsubscriberenabled", "actiondefs.conditions.ConfigMigratorSubscriberEnabled" },
		{ "contains", "actiondefs.conditions.Contains" },
		{ "dependentapplications", "actiondefs.conditions.DependentApplications" },
		{ "dependentpatches", "actiondefs.conditions.DependentPatches" },
		{ "equals", "actiondefs.conditions.Equals" },
		{ "exists", "actiondefs.conditions.Exists" },
		{ "greaterthan", "actiondefs.conditions.GreaterThan" },
		{ "isset", "actiondefs.conditions.IsSet" },
		{ "isfalse", "actiondefs.conditions.IsFalse" },
		{ "isnumeric", "actiondefs.conditions.IsNumeric" },
		{ "istrue", "actiondefs.conditions.IsTrue" },
		{ "lessthan", "actiondefs.conditions.LessThan" },
		{ "os", "actiondefs.conditions.Os" },
		{ "service", "actiondefs.conditions.Service" },
		{ "startswith", "actiondefs.conditions.StartsWith" },
		{ "sqlserver2000and2005clients", "actiondefs.conditions.SqlServer2000And2005Clients" },
		{ "sqlserverclienttcpenabled", "actiondefs.conditions.SqlServerClientTcpEnabled" },
		{ "sqlservertcpenabled", "actiondefs.conditions.SqlServerTcpEnabled" },
	};

	/**
	 * Keyed by the lower-case element name; each lookup lower-cases the element name first, so
	 * "Equals" and "EQUALS" find the same definition.
	 */
	private static final Map<String, ComponentDefinition> table = new HashMap<String, ComponentDefinition>();

	/**
	 * Runs once when the class loads; it stores only names and class names, and no component class
	 * is loaded here.
	 */
	static
	{
		for (String[] element : ELEMENTS)
		{
			ComponentDefinition definition = new ComponentDefinition();
			definition.setName(element[0]);
			definition.setClassName(PACKAGE + element[1]);
			table.put(element[0], definition);
		}
	}

	/**
	 * Thrown for an install file that cannot be loaded; its status holds the location.
	 */
	public static class LoadException extends InstallException
	{
		public LoadException(Project project, Location location, String message, Throwable cause)
		{
			// The status has no component and no title, and its severity is always ERROR.
			super(new Status(project, null, location, null, message, Project.Severity.ERROR, cause));
		}

		/**
		 * Prints as "location: message", for example "/opt/setup.xml:12:5: Unknown element
		 * \"foo\".".
		 */
		public String toString()
		{
			return getStatus().getLocation() + ": " + getMessage();
		}
	}

	/**
	 * Reads the install file, binds its elements and adds the top-level actions to the project.
	 */
	public static void load(final Project project, File file) throws LoadException
	{
		// The absolute path goes into every Location, and its parent directory is the base for
		// resolving "basedir".
		final String path = file.getAbsolutePath();
		final UnknownComponent root;

		try
		{
			root = parse(project, file);
		}
		catch (SAXParseException e)
		{
			throw new LoadException(project, new Location(path, e.getLineNumber(), e.getColumnNumber()), e.getMessage(), e);
		}
		catch (SAXException | IOException | ParserConfigurationException e)
		{
			throw new LoadException(project, new Location(path, 0, 0), String.valueOf(e.getMessage()), e);
		}

		// The root name is compared case-sensitively, unlike child names, which are lower-cased
		// before lookup.
		if (!root.getElementName().equals("project"))
		{
			throw error(root, "The root element must be \"project\", not \"" + root.getElementName() + "\".", null);
		}

		for (Map.Entry<String, String> attribute : root.getAttributes().entrySet())
		{
			String value = attribute.getValue();

			switch (attribute.getKey())
			{
			case "name": project.setName(value); break;
			case "version": project.setVersion(value); break;
			case "edition": project.setEdition(value); break;
			case "group": project.setGroup(value); break;
			case "minimumpreviousversion": project.setMinimumPreviousVersion(value); break;
			// Resolved against the install file's directory, and a failure is rethrown with the
			// root element's location.
			case "basedir":
				try
				{
					project.setBaseDir(FileHelper.getInstance().resolveFile(new File(path).getParentFile(), value));
				}
				catch (RuntimeException e)
				{
					throw error(root, e.getMessage(), e);
				}
				break;
			// Any other root attribute, "id" included, stops the load.
			default:
				throw error(root, "Element \"project\" does not support the attribute \"" + attribute.getKey() + "\".", null);
			}
		}

		// Ids of the top-level elements are known before any element is bound, so a refid may
		// name an element defined further down.
		for (UnknownComponent child : root.getChildren())
		{
			// An element missing from the table is rejected here, before anything is bound.
			ComponentDefinition definition = table.get(child.getElementName().toLowerCase());

			if (definition == null)
			{
				throw error(child, "Unknown element \"" + child.getElementName() + "\".", null);
			}

			child.setDefinition(definition);

			if (child.getAttributes().containsKey("id"))
			{
				// At this point the reference is the unconfigured node itself, which lets later
				// elements find it by id before it is configured.
				project.addReference(child.getAttributes().get("id"), child);
			}
		}

		for (UnknownComponent child : root.getChildren())
		{
			// Children are configured in document order.
			child.configure();

			// Only actions join the project's action list; data types such as a fileset are not
			// added to it.
			if (child.getComponent() instanceof AAction)
			{
				project.addAction((AAction)child.getComponent());
			}
		}
	}

	/**
	 * Builds only the node tree; no element is looked up or bound here.
	 */
	private static UnknownComponent parse(final Project project, File file)
		throws SAXException, IOException, ParserConfigurationException
	{
		final String path = file.getAbsolutePath();
		// Holds the chain of open elements, so the top of the stack is always the element that
		// receives new children and text.
		final Stack<UnknownComponent> stack = new Stack<UnknownComponent>();
		// A one-element array because the anonymous handler cannot assign a local variable.
		final UnknownComponent[] root = new UnknownComponent[1];

		SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler()
		{
			private Locator locator;

			public void setDocumentLocator(Locator locator)
			{
				this.locator = locator;
			}

			public void startElement(String uri, String local_name, String name, Attributes attributes)
			{
				// Elements and attributes are keyed by their qualified name as written in the
				// file. Each location is the parser's locator position at the start-tag event.
				UnknownComponent node = new UnknownComponent(project, name,
					new Location(path, locator.getLineNumber(), locator.getColumnNumber()));

				for (int i = 0; i < attributes.getLength(); i++)
				{
					node.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
				}

				// The first element becomes the root; each later one is appended to its open
				// parent, so children keep document order.
				if (stack.isEmpty())
				{
					root[0] = node;
				}
				else
				{
					stack.peek().getChildren().add(node);
				}

				stack.push(node);
			}

			public void endElement(String uri, String local_name, String name)
			{
				stack.pop();
			}

			public void characters(char[] ch, int start, int length)
			{
				// SAX may split one run of text into several calls, so the text is appended.
				// Whitespace between child elements also lands here, which is why bind trims
				// before testing it.
				stack.peek().addText(new String(ch, start, length));
			}
		});

		return root[0];
	}

	/**
	 * The exception is returned rather than thrown, so callers write "throw error(...)" and the
	 * compiler sees the branch end.
	 */
	private static LoadException error(UnknownComponent node, String message, Throwable cause)
	{
		return new LoadException(node.getProject(), node.getLocation(), message, cause);
	}

	private static String key(String name)
	{
		// Drops underscores and hyphens and lower-cases, so the attribute "case_sensitive" and the
		// method name setCaseSensitive both reduce to "casesensitive".
		return name.replace("_", "").replace("-", "").toLowerCase();
	}

	/**
	 * Creates the object of a node (unless given), binds it and registers its id.
	 */
	static Object bind(Project project, UnknownComponent node, Object object) throws LoadException
	{
		try
		{
			if (object == null)
			{
				// With no definition, or a definition that yields null, the element cannot be
				// created and binding fails.
				AComponent component = node.getDefinition() == null ? null : node.getDefinition().create(project);

				if (component == null)
				{
					throw error(node, "Unable to create element \"" + node.getElementName() + "\".", null);
				}

				object = component;
			}

			if (object instanceof AComponent)
			{
				AComponent component = (AComponent)object;

				// A project already set, for example by a constructor that takes the project, is
				// kept.
				if (component.getProject() == null)
				{
					component.setProject(project);
				}

				// Element name and location come from the node, so later errors and logs point at
				// this element in the file.
				component.setElementName(node.getElementName());
				component.setLocation(node.getLocation());
			}

			node.setComponent(object);

			for (Map.Entry<String, String> attribute : node.getAttributes().entrySet())
			{
				// "id" is not passed to a setter; it is registered only after the object is fully
				// bound.
				if (!attribute.getKey().equals("id"))
				{
					setAttribute(project, node, object, attribute.getKey(), attribute.getValue());
				}
			}

			for (UnknownComponent child : node.getChildren())
			{
				addChild(project, node, object, child);
			}

			// Whitespace-only text is ignored; otherwise the untrimmed text goes to a public
			// addText(String).
			if (node.getText().trim().length() > 0)
			{
				Method method = find(object, "addText", String.class);

				if (method == null)
				{
					throw error(node, "Element \"" + node.getElementName() + "\" does not take text.", null);
				}

				method.invoke(object, node.getText());
			}

			if (node.getAttributes().containsKey("id"))
			{
				project.addReference(node.getAttributes().get("id"), object);
			}

			return object;
		}
		catch (LoadException e)
		{
			// A LoadException from a nested bind passes through unchanged, so it keeps the
			// innermost element's location.
			throw e;
		}
		catch (InvocationTargetException e)
		{
			// A reflective call wraps what the setter or adder threw, so the cause is unwrapped to
			// report that exception's own message.
			throw error(node, String.valueOf(e.getCause().getMessage()), e.getCause());
		}
		catch (Exception e)
		{
			throw error(node, String.valueOf(e.getMessage()), e);
		}
	}

	private static Method find(Object object, String name, Class type)
	{
		try
		{
			// getMethod sees only public methods, inherited ones included; a missing method yields
			// null.
			return object.getClass().getMethod(name, type);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	private static void setAttribute(Project project, UnknownComponent node, Object object, String name, String value)
		throws Exception
	{
		Method setter = null;

		for (Method method : object.getClass().getMethods())
		{
			// A setter must take one argument, be free of @Internal, and match the attribute by
			// key. The first match is kept unless a later one takes a String, and a String setter
			// therefore wins over, say, an int setter of the same name.
			if (method.getParameterCount() == 1 && method.getName().startsWith("set")
				&& !method.isAnnotationPresent(Internal.class)
				&& key(method.getName().substring(3)).equals(key(name))
				&& (setter == null || method.getParameterTypes()[0] == String.class))
			{
				setter = method;
			}
		}

		if (setter == null)
		{
			throw error(node, "Element \"" + node.getElementName() + "\" does not support the attribute \"" + name + "\".", null);
		}

		Class type = setter.getParameterTypes()[0];
		Object argument;

		// String setters receive the raw text, which components expand later through
		// replaceProperties. Every other type is expanded once, here, at load time.
		if (type == String.class)
		{
			argument = value;
		}
		else
		{
			String expanded = project.replaceProperties(value);

			if (type == boolean.class || type == Boolean.class)
			{
				// Only "true", "yes" and "on" in any case give true; anything else, "1" included,
				// gives false.
				argument = expanded.equalsIgnoreCase("true") || expanded.equalsIgnoreCase("yes") || expanded.equalsIgnoreCase("on");
			}
			else if (type == int.class || type == Integer.class)
			{
				// Surrounding spaces are trimmed, and non-numeric text throws
				// NumberFormatException, which bind reports at this element.
				argument = Integer.parseInt(expanded.trim());
			}
			else if (type == long.class || type == Long.class)
			{
				argument = Long.parseLong(expanded.trim());
			}
			else if (type == File.class)
			{
				// A relative path is resolved against the directory of the file holding this
				// element.
				argument = FileHelper.getInstance().resolveFile(new File(node.getLocation().getFilename()).getParentFile(), expanded);
			}
			else if (AEnumeratedAttribute.class.isAssignableFrom(type))
			{
				// The type needs a public no-argument constructor; the expanded text is handed to
				// setValue.
				AEnumeratedAttribute attribute = (AEnumeratedAttribute)type.getConstructor().newInstance();
				attribute.setValue(expanded);
				argument = attribute;
			}
			else if (type == Reference.class)
			{
				argument = new Reference(project, expanded);
			}
			else
			{
				// Any other parameter type rejects the attribute at load time.
				throw error(node, "The attribute \"" + name + "\" of element \"" + node.getElementName() + "\" has the unsupported type " + type.getName() + ".", null);
			}
		}

		setter.invoke(object, argument);
	}

	/**
	 * Binds a child node and hands it to its parent by the first rule that applies: a createX()
	 * method, an addX/addConfiguredX method, an action container, or an add method taking an
	 * interface the child's class implements.
	 */
	private static void addChild(Project project, UnknownComponent parent, Object object, UnknownComponent child)
		throws Exception
	{
		String key = key(child.getElementName());
		// The table class is needed only when an adder takes an interface or abstract type, or for
		// the two fallbacks below.
		ComponentDefinition definition = table.get(child.getElementName().toLowerCase());
		Class table_class = definition == null ? null : definition.getComponentClass(project);
		Method adder = null;

		for (Method method : object.getClass().getMethods())
		{
			String name = method.getName();

			// A matching createX() takes precedence and returns at once. The parent builds the
			// object, and only objects that are not components get the project reference.
			if (method.getParameterCount() == 0 && name.startsWith("create") && key(name.substring(6)).equals(key))
			{
				Object created = method.invoke(object);

				if (!(created instanceof AComponent))
				{
					project.setProjectReference(created);
				}

				bind(project, child, created);
				return;
			}

			// A method named addConfiguredX also satisfies the plain "add" test, and when several
			// adders match, the last one in getMethods order is used.
			if (method.getParameterCount() == 1
				&& ((name.startsWith("addConfigured") && key(name.substring(13)).equals(key))
					|| (name.startsWith("add") && key(name.substring(3)).equals(key))))
			{
				adder = method;
			}
		}

		if (adder != null)
		{
			Class type = adder.getParameterTypes()[0];
			Class clazz = type;

			// An abstract or interface parameter cannot be instantiated, so the child's class must
			// come from the table and fit that type; otherwise the element is not supported in
			// this parent.
			if (type.isInterface() || Modifier.isAbstract(type.getModifiers()))
			{
				if (table_class == null || !type.isAssignableFrom(table_class))
				{
					throw error(child, "Element \"" + child.getElementName() + "\" is not supported inside \"" + parent.getElementName() + "\".", null);
				}

				clazz = table_class;
			}

			// The child is bound fully, attributes and grandchildren included, before the parent
			// receives it.
			adder.invoke(object, bind(project, child, instantiate(project, clazz)));
			return;
		}

		if (table_class != null)
		{
			// An action container accepts any element whose table class is an action.
			if (object instanceof IActionContainer && AAction.class.isAssignableFrom(table_class))
			{
				((IActionContainer)object).addAction((AAction)bind(project, child, instantiate(project, table_class)));
				return;
			}

			for (Method method : object.getClass().getMethods())
			{
				// As a last resort, a public add method whose interface parameter the child's
				// class implements takes the child; the first such method found is used.
				if (method.getName().equals("add") && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInterface()
					&& method.getParameterTypes()[0].isAssignableFrom(table_class))
				{
					method.invoke(object, bind(project, child, instantiate(project, table_class)));
					return;
				}
			}
		}

		throw error(child, "Element \"" + child.getElementName() + "\" is not supported inside \"" + parent.getElementName() + "\".", null);
	}

	/**
	 * A new object by the no-argument constructor or, for components, one taking the project.
	 */
	private static Object instantiate(Project project, Class clazz) throws Exception
	{
		// The no-argument constructor is preferred; without one, a constructor taking the Project
		// is tried, and if that is missing too, its NoSuchMethodException reaches bind as a load
		// error.
		Constructor constructor;

		try
		{
			constructor = clazz.getConstructor();
		}
		catch (NoSuchMethodException e)
		{
			return clazz.getConstructor(Project.class).newInstance(project);
		}

		Object object = constructor.newInstance();
		// Only objects from the no-argument constructor get the project reference here.
		project.setProjectReference(object);

		return object;
	}
}
