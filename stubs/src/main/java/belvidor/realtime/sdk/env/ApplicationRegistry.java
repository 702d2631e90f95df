/*
 * Stand-in for the application registry of the host environment. It keeps the registered
 * applications, their patches and dependencies, and reads and writes them as an XML file
 * (application_registry.xml) with the JDK DOM: root "applicationregistry" holding "application"
 * elements (attributes name, description, version, previousversion, installtype, edition,
 * locationdir, licensed; children rollbackscript, rollbackclasspath, uninstallscript,
 * uninstallclasspath as text, dependency with name and minimumversion, patch with number and
 * description; a patch holds uninstallscript, uninstallclasspath and dependency with number).
 * An absent attribute means null; unknown elements are ignored.
 */
package belvidor.realtime.sdk.env;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApplicationRegistry
{
	private final Map<String, ApplicationDefn> applications = new LinkedHashMap<String, ApplicationDefn>();

	public ApplicationRegistry()
	{
	}

	/**
	 * Replaces the contents with the registry read from the stream, which is closed.
	 */
	public void load(InputStream in) throws IOException
	{
		applications.clear();

		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();

			for (Element app : children(root, "application"))
			{
				Map<String, ApplicationDependencyDefn> dependencies = new LinkedHashMap<String, ApplicationDependencyDefn>();
				Map<String, PatchDefn> patches = new LinkedHashMap<String, PatchDefn>();

				for (Element dependency : children(app, "dependency"))
				{
					String name = attribute(dependency, "name");
					dependencies.put(name, new ApplicationDependencyDefn(name, attribute(dependency, "minimumversion")));
				}

				for (Element patch : children(app, "patch"))
				{
					Map<String, PatchDependencyDefn> patch_dependencies = new LinkedHashMap<String, PatchDependencyDefn>();

					for (Element dependency : children(patch, "dependency"))
					{
						String number = attribute(dependency, "number");
						patch_dependencies.put(number, new PatchDependencyDefn(number));
					}

					String number = attribute(patch, "number");
					patches.put(number, new PatchDefn(number, attribute(patch, "description"),
						texts(patch, "uninstallscript"), texts(patch, "uninstallclasspath"), patch_dependencies));
				}

				addApplicationDefn(new ApplicationDefn(attribute(app, "name"), attribute(app, "description"),
					attribute(app, "version"), attribute(app, "previousversion"), attribute(app, "installtype"),
					attribute(app, "edition"), attribute(app, "locationdir"), "true".equals(attribute(app, "licensed")),
					texts(app, "rollbackscript"), texts(app, "rollbackclasspath"), texts(app, "uninstallscript"),
					texts(app, "uninstallclasspath"), dependencies, patches));
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Unable to read the application registry: " + e.getMessage(), e);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes the registry to the stream as indented UTF-8 XML and closes the stream.
	 */
	public void save(OutputStream out) throws IOException
	{
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("applicationregistry");
			document.appendChild(root);

			for (ApplicationDefn app : applications.values())
			{
				Element element = add(root, "application", "name", app.getName(), "description", app.getDescription(),
					"version", app.getVersion(), "previousversion", app.getPreviousVersion(),
					"installtype", app.getInstallType(), "edition", app.getEdition(),
					"locationdir", app.getLocationDir(), "licensed", String.valueOf(app.isLicensed()));

				addTexts(element, "rollbackscript", app.getRollbackScripts());
				addTexts(element, "rollbackclasspath", app.getRollbackClasspath());
				addTexts(element, "uninstallscript", app.getUninstallScripts());
				addTexts(element, "uninstallclasspath", app.getUninstallClasspath());

				for (ApplicationDependencyDefn dependency : app.getDependencies().values())
				{
					add(element, "dependency", "name", dependency.getName(), "minimumversion", dependency.getMinimumVersion());
				}

				for (PatchDefn patch : app.getPatches().values())
				{
					Element patch_element = add(element, "patch", "number", patch.getNumber(), "description", patch.getDescription());

					addTexts(patch_element, "uninstallscript", patch.getUninstallScripts());
					addTexts(patch_element, "uninstallclasspath", patch.getUninstallClasspath());

					for (PatchDependencyDefn dependency : patch.getDependencies().values())
					{
						add(patch_element, "dependency", "number", dependency.getNumber());
					}
				}
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
		catch (Exception e)
		{
			throw new IOException("Unable to write the application registry: " + e.getMessage(), e);
		}
		finally
		{
			out.close();
		}
	}

	public ApplicationDefn getApplicationDefn(String name)
	{
		return applications.get(name);
	}

	public Collection<ApplicationDefn> getApplicationDefns()
	{
		return applications.values();
	}

	public void addApplicationDefn(ApplicationDefn application)
	{
		applications.put(application.getName(), application);
	}

	public void removeApplicationDefn(String name)
	{
		applications.remove(name);
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();

		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && node.getNodeName().equals(name))
			{
				result.add((Element)node);
			}
		}

		return result;
	}

	private static String attribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<String> texts(Element parent, String name)
	{
		List<String> result = new ArrayList<String>();

		for (Element element : children(parent, name))
		{
			result.add(element.getTextContent());
		}

		return result;
	}

	/**
	 * Appends a child element with the non-null attributes given as name, value pairs.
	 */
	private static Element add(Element parent, String name, String... attributes)
	{
		Element element = parent.getOwnerDocument().createElement(name);

		for (int i = 0; i < attributes.length; i += 2)
		{
			if (attributes[i + 1] != null)
			{
				element.setAttribute(attributes[i], attributes[i + 1]);
			}
		}

		parent.appendChild(element);

		return element;
	}

	private static void addTexts(Element parent, String name, List<String> texts)
	{
		for (String text : texts)
		{
			add(parent, name).setTextContent(text);
		}
	}

	private static <T> List<T> list(List<T> list)
	{
		return list == null ? new ArrayList<T>() : list;
	}

	private static <K, V> Map<K, V> map(Map<K, V> map)
	{
		return map == null ? new LinkedHashMap<K, V>() : map;
	}

	public static class ApplicationDefn
	{
		private final String name, description, version, previous_version, install_type, edition, location_dir;
		private final boolean licensed;
		private final List<String> rollback_scripts, rollback_classpath, uninstall_scripts, uninstall_classpath;
		private final Map<String, ApplicationDependencyDefn> dependencies;
		private final Map<String, PatchDefn> patches;

		public ApplicationDefn(String name, String description, String version, String previousVersion,
			String installType, String edition, String locationDir, boolean licensed, List rollbackScripts,
			List rollbackClasspath, List uninstallScripts, List uninstallClasspath, Map dependencies, Map patches)
		{
			this.name = name;
			this.description = description;
			this.version = version;
			this.previous_version = previousVersion;
			this.install_type = installType;
			this.edition = edition;
			this.location_dir = locationDir;
			this.licensed = licensed;
			this.rollback_scripts = list(rollbackScripts);
			this.rollback_classpath = list(rollbackClasspath);
			this.uninstall_scripts = list(uninstallScripts);
			this.uninstall_classpath = list(uninstallClasspath);
			this.dependencies = map(dependencies);
			this.patches = map(patches);
		}

		public String getName()
		{
			return name;
		}

		public String getDescription()
		{
			return description;
		}

		public String getVersion()
		{
			return version;
		}

		public String getPreviousVersion()
		{
			return previous_version;
		}

		public String getInstallType()
		{
			return install_type;
		}

		public String getEdition()
		{
			return edition;
		}

		public String getLocationDir()
		{
			return location_dir;
		}

		public boolean isLicensed()
		{
			return licensed;
		}

		public List<String> getRollbackScripts()
		{
			return rollback_scripts;
		}

		public List<String> getRollbackClasspath()
		{
			return rollback_classpath;
		}

		public List<String> getUninstallScripts()
		{
			return uninstall_scripts;
		}

		public List<String> getUninstallClasspath()
		{
			return uninstall_classpath;
		}

		public Map<String, ApplicationDependencyDefn> getDependencies()
		{
			return dependencies;
		}

		public Map<String, PatchDefn> getPatches()
		{
			return patches;
		}

		public boolean isPatched()
		{
			return !patches.isEmpty();
		}
	}

	public static class PatchDefn
	{
		private final String number, description;
		private final List<String> uninstall_scripts, uninstall_classpath;
		private final Map<String, PatchDependencyDefn> dependencies;

		public PatchDefn(String number, String description, List uninstallScripts, List uninstallClasspath, Map dependencies)
		{
			this.number = number;
			this.description = description;
			this.uninstall_scripts = list(uninstallScripts);
			this.uninstall_classpath = list(uninstallClasspath);
			this.dependencies = map(dependencies);
		}

		public String getNumber()
		{
			return number;
		}

		public String getDescription()
		{
			return description;
		}

		public List<String> getUninstallScripts()
		{
			return uninstall_scripts;
		}

		public List<String> getUninstallClasspath()
		{
			return uninstall_classpath;
		}

		public Map<String, PatchDependencyDefn> getDependencies()
		{
			return dependencies;
		}
	}

	public static class ApplicationDependencyDefn
	{
		private final String name, minimum_version;

		public ApplicationDependencyDefn(String name, String minimumVersion)
		{
			this.name = name;
			this.minimum_version = minimumVersion;
		}

		public String getName()
		{
			return name;
		}

		public String getMinimumVersion()
		{
			return minimum_version;
		}
	}

	public static class PatchDependencyDefn
	{
		private final String number;

		public PatchDependencyDefn(String number)
		{
			this.number = number;
		}

		public String getNumber()
		{
			return number;
		}
	}
}
