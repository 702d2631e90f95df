/*
 * Subclasses supply the allowed words through getValues. setValue accepts any of them regardless
 * of case and rejects anything else. getIndex maps a word to its position in that list.
 */
package belvidor.realtime.sdk.installfw.typedefs;

import java.util.Arrays;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * An attribute whose value is one of a fixed list of words.
 */
public abstract class AEnumeratedAttribute
{
	private String value = null;

	public abstract String[] getValues();

	public void setValue(String value)
	{
		int index = getIndex(value);

		if (index < 0)
		{
			throw new InstallException("\"" + value + "\" is not a legal value; use one of " + Arrays.toString(getValues()) + ".", Project.Severity.ERROR);
		}

		// Stores the word as getValues spells it, so "YES" is kept as "yes" when that is the
		// listed form.
		this.value = getValues()[index];
	}

	public String getValue()
	{
		return value;
	}

	public int getIndex()
	{
		return getIndex(value);
	}

	public int getIndex(String value)
	{
		String[] values = getValues();

		// A null value never matches, so an unset attribute has index -1.
		for (int i = 0; value != null && i < values.length; i++)
		{
			if (values[i].equalsIgnoreCase(value))
			{
				return i;
			}
		}

		return -1;
	}
}
