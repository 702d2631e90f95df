/*
 * Turns a mapper element into an IFileMapper. setType checks and records the type, and
 * getImplementation builds a new mapper of that type on each call, or defers to the referenced
 * element. For the composite type, each nested Mapper element is handed to the composite mapper in
 * the order it was added.
 */
package belvidor.realtime.sdk.installfw.typedefs;

import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.mappers.CompositeFileMapper;
import belvidor.realtime.sdk.installfw.typedefs.mappers.FlatFileMapper;
import belvidor.realtime.sdk.installfw.typedefs.mappers.IFileMapper;
import belvidor.realtime.sdk.installfw.typedefs.mappers.IdentityFileMapper;

/**
 * Element &lt;mapper&gt;: names the file mapper of type identity (the default), flat or composite.
 * A composite mapper holds nested mappers.
 */
public class Mapper extends ADataType
{
	private static final String[] TYPES = { "identity", "flat", "composite" };

	private String type = TYPES[0];
	private List<Mapper> mappers = new ArrayList<Mapper>();

	public void setType(String type)
	{
		// Property tokens are replaced before the check and the result is lowercased, so "FLAT" is
		// accepted and stored as "flat".
		String value = replaceProperties(type).toLowerCase();

		if (!value.equals(TYPES[0]) && !value.equals(TYPES[1]) && !value.equals(TYPES[2]))
		{
			// The message quotes the type as written, before its property tokens were replaced.
			throw new InstallException(this, "Unknown mapper type \"" + type + "\"; use identity, flat or composite.", Project.Severity.ERROR);
		}

		this.type = value;
	}

	public void addMapper(Mapper mapper)
	{
		mappers.add(mapper);
	}

	/**
	 * @return A new mapper of this element's type, or the referenced element's mapper.
	 */
	public IFileMapper getImplementation()
	{
		if (isReference())
		{
			return ((Mapper)getCheckedReferenceObject(Mapper.class, "mapper")).getImplementation();
		}

		if (type.equals("flat"))
		{
			return new FlatFileMapper();
		}

		if (type.equals("composite"))
		{
			CompositeFileMapper composite = new CompositeFileMapper();

			for (Mapper mapper : mappers)
			{
				composite.addConfiguredMapper(mapper);
			}

			return composite;
		}

		return new IdentityFileMapper();
	}
}
