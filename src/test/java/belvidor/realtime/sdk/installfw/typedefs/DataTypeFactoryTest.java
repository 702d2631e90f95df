/*
 * Builds a DataSource from a JNDI Reference whose Type address is db2luw using DataTypeFactory,
 * attaches a new Project, and checks that getType returns that string.
 */
package belvidor.realtime.sdk.installfw.typedefs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.Test;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Data types built from references.
 */
public class DataTypeFactoryTest
{
	@Test
	public void dataSourceTypeIsSetThroughTheStringSetter() throws Exception
	{
		Reference reference = new Reference(DataSource.class.getName());
		reference.add(new StringRefAddr("Type", "db2luw"));
		// Only the reference is passed; the name, context and environment are null.
		DataSource datasource = (DataSource)new DataTypeFactory().getObjectInstance(reference, null, null, null);
		datasource.setProject(new Project());
		assertEquals("db2luw", datasource.getType());
	}
}
