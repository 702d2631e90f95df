package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a database script: the objects to install, each with its definition, the SQL run before
 * and after it, its conditions, attributes, privileges and data sections.
 * <pre>
 * &lt;dbscript&gt;
 *   &lt;object type="table|view|procedure|function|trigger|sql|data" name="N" version="1.2"&gt;
 *     &lt;pre&gt;SQL&lt;/pre&gt; &lt;condition negated="true"&gt;SELECT ...&lt;/condition&gt; &lt;definition&gt;SQL&lt;/definition&gt;
 *     &lt;column|constraint|primarykey|foreignkey|index name="N"&gt;SQL&lt;/...&gt;
 *     &lt;privilege grantee="G" type="SELECT"&gt;optional SQL&lt;/privilege&gt;
 *     &lt;condition&gt; &lt;backup installtable="T" backuptable="B"&gt; &lt;install&gt; &lt;rollback&gt; &lt;uninstall&gt; (data upgrade)
 *     &lt;post&gt;SQL&lt;/post&gt;
 *   &lt;/object&gt;
 * &lt;/dbscript&gt;
 * </pre>
 * Each text is one statement, kept as its lines.
 */
public class DBScriptReader
{
	private final List objects = new ArrayList();
	private int position = 0;

	/**
	 * Parses the whole script.
	 * @param input_stream the script, closed when read
	 * @throws IOException if it cannot be read or is not a valid script
	 */
	public DBScriptReader(InputStream input_stream) throws IOException
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			factory.setIgnoringComments(true);
			root = factory.newDocumentBuilder().parse(input_stream).getDocumentElement();
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		catch (SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			input_stream.close();
		}

		if (!root.getTagName().equals("dbscript"))
		{
			throw new IOException("The root element of a database script must be \"dbscript\", not \"" + root.getTagName() + "\".");
		}
		for (Iterator iter = children(root).iterator(); iter.hasNext();)
		{
			Element element = (Element) iter.next();
			if (!element.getTagName().equals("object"))
			{
				throw new IOException("Unknown element \"" + element.getTagName() + "\" in a database script.");
			}
			objects.add(new ObjectDefinition(element));
		}
	}

	/**
	 * @return the number of objects
	 */
	public int size()
	{
		return objects.size();
	}

	public boolean hasNext()
	{
		return position < objects.size();
	}

	/**
	 * @return the next ObjectDefinition
	 */
	public Object next()
	{
		return objects.get(position++);
	}

	private static List children(Element parent)
	{
		List children = new ArrayList();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				children.add(node);
			}
		}
		return children;
	}

	private static String required(Element element, String attribute) throws IOException
	{
		if (!element.hasAttribute(attribute))
		{
			throw new IOException("The \"" + element.getTagName() + "\" element of a database script needs a \"" + attribute + "\" attribute.");
		}
		return element.getAttribute(attribute);
	}

	/**
	 * Splits the text of an element into lines without the blank lines around them.
	 */
	private static String[] lines(Element element)
	{
		String[] lines = element.getTextContent().split("\r?\n", -1);
		int first = 0;
		int last = lines.length;
		while (first < last && lines[first].trim().length() == 0) first++;
		while (last > first && lines[last - 1].trim().length() == 0) last--;
		String[] result = new String[last - first];
		System.arraycopy(lines, first, result, 0, result.length);
		return result;
	}

	// ===============================================================================================
	// Definitions
	// ===============================================================================================

	/**
	 * A piece of SQL, kept as its lines.
	 */
	public static class SQLDefinition
	{
		private final String[] definition;

		SQLDefinition(String[] definition)
		{
			this.definition = definition;
		}

		public String[] getDefinition()
		{
			return definition;
		}

		/**
		 * @return the lines joined with line feeds
		 */
		public String getDefinitionString()
		{
			return String.join("\n", definition);
		}
	}

	/**
	 * A query that must return a row (or none, when negated) for an sql object to run.
	 */
	public static class ConditionDefinition extends SQLDefinition
	{
		private final boolean negated;

		ConditionDefinition(Element element)
		{
			super(lines(element));
			this.negated = Boolean.parseBoolean(element.getAttribute("negated"));
		}

		public boolean isNegated()
		{
			return negated;
		}
	}

	/**
	 * A section of a data upgrade, named by its element.
	 */
	public static class DataSectionDefinition extends SQLDefinition
	{
		private final String kind;

		DataSectionDefinition(Element element)
		{
			super(lines(element));
			this.kind = element.getTagName();
		}

		public boolean isConditionDefinition()
		{
			return kind.equals("condition");
		}

		public boolean isBackupDefinition()
		{
			return kind.equals("backup");
		}

		public boolean isInstallDefinition()
		{
			return kind.equals("install");
		}

		public boolean isRollbackDefinition()
		{
			return kind.equals("rollback");
		}

		public boolean isUninstallDefinition()
		{
			return kind.equals("uninstall");
		}
	}

	/**
	 * The condition of a data upgrade.
	 */
	public static class DataConditionSectionDefinition extends DataSectionDefinition
	{
		private final boolean negated;

		DataConditionSectionDefinition(Element element)
		{
			super(element);
			this.negated = Boolean.parseBoolean(element.getAttribute("negated"));
		}

		public boolean isNegated()
		{
			return negated;
		}
	}

	/**
	 * The backup of a data upgrade: the table upgraded and the table holding its copy.
	 */
	public static class BackupSectionDefinition extends DataSectionDefinition
	{
		private final String install_table;
		private final String backup_table;

		BackupSectionDefinition(Element element) throws IOException
		{
			super(element);
			this.install_table = required(element, "installtable");
			this.backup_table = required(element, "backuptable");
		}

		public String getInstallTable()
		{
			return install_table;
		}

		public String getBackupTable()
		{
			return backup_table;
		}
	}

	/**
	 * A column, constraint, primary key, foreign key or index of a table.
	 */
	public static class AttributeDefinition extends SQLDefinition
	{
		private final String name;
		private final String type;

		AttributeDefinition(Element element) throws IOException
		{
			super(lines(element));
			this.name = required(element, "name");
			this.type = element.getTagName().toUpperCase();
		}

		public String getName()
		{
			return name;
		}

		/**
		 * @return the element name in upper case
		 */
		public String getType()
		{
			return type;
		}

		public boolean isColumnDefinition()
		{
			return type.equals("COLUMN");
		}

		public boolean isConstraintDefinition()
		{
			return type.equals("CONSTRAINT");
		}

		public boolean isPrimaryKeyDefinition()
		{
			return type.equals("PRIMARYKEY");
		}

		public boolean isForeignKeyDefinition()
		{
			return type.equals("FOREIGNKEY");
		}

		public boolean isIndexDefinition()
		{
			return type.equals("INDEX");
		}
	}

	/**
	 * A privilege granted on the object; without text the platform's GRANT is used.
	 */
	public static class PrivilegeDefinition extends SQLDefinition
	{
		private final String grantee;
		private final String type;

		PrivilegeDefinition(Element element) throws IOException
		{
			super(lines(element));
			this.grantee = required(element, "grantee");
			this.type = required(element, "type");
		}

		public String getGrantee()
		{
			return grantee;
		}

		public String getType()
		{
			return type;
		}
	}

	/**
	 * One object of the script.
	 */
	public static class ObjectDefinition extends SQLDefinition
	{
		private final String name;
		private final String version;
		private final String type;
		private final List pre_definitions = new ArrayList();
		private final List post_definitions = new ArrayList();
		private final List conditions = new ArrayList();
		private final List attributes = new ArrayList();
		private final List privileges = new ArrayList();
		private final List data_sections = new ArrayList();

		ObjectDefinition(Element element) throws IOException
		{
			super(definition(element));
			this.name = required(element, "name");
			this.version = element.hasAttribute("version") ? element.getAttribute("version") : null;
			this.type = required(element, "type").toUpperCase();
			if (!(isSqlDefinition() || isTableDefinition() || isViewDefinition() || isProcedureDefinition() || isFunctionDefinition()
				|| isTriggerDefinition() || isDataDefinition()))
			{
				throw new IOException("Unknown object type \"" + element.getAttribute("type") + "\" in a database script.");
			}

			for (Iterator iter = children(element).iterator(); iter.hasNext();)
			{
				Element child = (Element) iter.next();
				String tag = child.getTagName();
				if (tag.equals("definition"))
				{
					continue;
				}
				else if (tag.equals("pre"))
				{
					pre_definitions.add(new SQLDefinition(lines(child)));
				}
				else if (tag.equals("post"))
				{
					post_definitions.add(new SQLDefinition(lines(child)));
				}
				else if (tag.equals("condition") && isDataDefinition())
				{
					data_sections.add(new DataConditionSectionDefinition(child));
				}
				else if (tag.equals("condition"))
				{
					conditions.add(new ConditionDefinition(child));
				}
				else if (tag.equals("backup") && isDataDefinition())
				{
					data_sections.add(new BackupSectionDefinition(child));
				}
				else if ((tag.equals("install") || tag.equals("rollback") || tag.equals("uninstall")) && isDataDefinition())
				{
					data_sections.add(new DataSectionDefinition(child));
				}
				else if (tag.equals("column") || tag.equals("constraint") || tag.equals("primarykey") || tag.equals("foreignkey")
					|| tag.equals("index"))
				{
					attributes.add(new AttributeDefinition(child));
				}
				else if (tag.equals("privilege"))
				{
					privileges.add(new PrivilegeDefinition(child));
				}
				else
				{
					throw new IOException("Unknown element \"" + tag + "\" in the database script object \"" + name + "\".");
				}
			}
		}

		/**
		 * @return the lines of the definition element, none when it is absent
		 */
		private static String[] definition(Element element) throws IOException
		{
			Element definition = null;
			for (Iterator iter = children(element).iterator(); iter.hasNext();)
			{
				Element child = (Element) iter.next();
				if (child.getTagName().equals("definition"))
				{
					if (definition != null)
					{
						throw new IOException("A database script object has more than one \"definition\".");
					}
					definition = child;
				}
			}
			return definition == null ? new String[0] : lines(definition);
		}

		public String getName()
		{
			return name;
		}

		/**
		 * @return the version, null when absent
		 */
		public String getVersion()
		{
			return version;
		}

		/**
		 * @return the type in upper case
		 */
		public String getType()
		{
			return type;
		}

		public Iterator getPreDefinitions()
		{
			return pre_definitions.iterator();
		}

		public Iterator getPostDefinitions()
		{
			return post_definitions.iterator();
		}

		public Iterator getConditions()
		{
			return conditions.iterator();
		}

		public Iterator getAttributes()
		{
			return attributes.iterator();
		}

		public Iterator getPrivileges()
		{
			return privileges.iterator();
		}

		public Iterator getDataSections()
		{
			return data_sections.iterator();
		}

		public int getAttributesSize()
		{
			return attributes.size();
		}

		public int getPrivilegesSize()
		{
			return privileges.size();
		}

		public boolean isSqlDefinition()
		{
			return type.equals("SQL");
		}

		public boolean isTableDefinition()
		{
			return type.equals("TABLE");
		}

		public boolean isProcedureDefinition()
		{
			return type.equals("PROCEDURE");
		}

		public boolean isFunctionDefinition()
		{
			return type.equals("FUNCTION");
		}

		public boolean isTriggerDefinition()
		{
			return type.equals("TRIGGER");
		}

		public boolean isViewDefinition()
		{
			return type.equals("VIEW");
		}

		public boolean isDataDefinition()
		{
			return type.equals("DATA");
		}

		/**
		 * @return true for a data object made of sections rather than a definition
		 */
		public boolean isDataUpgrade()
		{
			return isDataDefinition() && !data_sections.isEmpty();
		}
	}
}
