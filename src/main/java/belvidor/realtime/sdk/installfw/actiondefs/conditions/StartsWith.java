/*
 * Tests whether one property-expanded string begins with another. The raw attributes are checked
 * once in init, and both are expanded again on each evaluate.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

/**
 * Condition that is true when the string begins with the substring.
 */
public class StartsWith extends AComponent implements ICondition
{
	private String string = null;
	private String substring = null;
	/**
	 * The comparison is case-sensitive unless this is switched off.
	 */
	private boolean case_sensitive = true;

	public void setString(String string)
	{
		this.string = string;
	}

	public String getString()
	{
		return replaceProperties(this.string);
	}

	public void setSubstring(String substring)
	{
		this.substring = substring;
	}

	public String getSubstring()
	{
		return replaceProperties(this.substring);
	}

	public void setCaseSensitive(boolean case_sensitive)
	{
		this.case_sensitive = case_sensitive;
	}

	public void init() throws InstallException
	{
		// Only presence is checked; an empty substring is allowed, and startsWith("") is always
		// true.
		if (this.string == null) throw new AttributeNotSetException(this, "string");
		if (this.substring == null) throw new AttributeNotSetException(this, "substring");
	}

	public boolean evaluate() throws InstallException
	{
		if (case_sensitive)
		{
			return getString().startsWith(getSubstring());
		}

		// Without case sensitivity both sides are lower-cased in the default locale, so "Realtime"
		// starts with "real" here but not on the path above.
		return getString().toLowerCase().startsWith(getSubstring().toLowerCase());
	}
}
