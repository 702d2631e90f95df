/*
 * Resolves a refid against the project. The id is kept as given, and each call to
 * getReferencedObject looks it up again and checks that it is a data type.
 */
package belvidor.realtime.sdk.installfw.typedefs;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * A refid: the id of a data type defined elsewhere in the project.
 */
public class Reference
{
	private final Project project;
	private final String id;

	public Reference(Project project, String id)
	{
		this.project = project;
		this.id = id;
	}

	public String getReferenceId()
	{
		return id;
	}

	public ADataType getReferencedObject()
	{
		Object object = project.getReference(id);

		// A missing id fails here too, because instanceof is false for null.
		if (!(object instanceof ADataType))
		{
			throw new InstallException("Reference \"" + id + "\" does not denote a data type.", Project.Severity.ERROR);
		}

		return (ADataType)object;
	}
}
