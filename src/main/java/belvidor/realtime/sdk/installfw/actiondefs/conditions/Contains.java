/*
 * Tests whether a string contains a substring, with both values resolved through replaceProperties
 * at evaluation time. Matching is case-sensitive unless case_sensitive is set to false.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

public class Contains extends AComponent implements ICondition
{
	String  string         = null;
	String  substring      = null;
	/**
	 * Defaults to true, so leaving the attribute unset means an exact-case match.
	 */
	private boolean case_sensitive = true;
	
	// ===============================================================================================
	// Getters/Setters
	// ===============================================================================================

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
	
	// ===============================================================================================
	// IDirective methods
	// ===============================================================================================

	public void init() throws InstallException
	{
		// Checks the raw attributes. Both must be set before evaluate, which calls methods on the
		// resolved values.
		if (this.string    == null) throw new AttributeNotSetException(null, "string");
		if (this.substring == null) throw new AttributeNotSetException(null, "substring");
	}

	// ===============================================================================================
	// ICondition methods
	// ===============================================================================================

	public boolean evaluate() throws InstallException
	{
		int index = -1;

		if (case_sensitive)
		{
			index = getString().indexOf(getSubstring());
		}
		else
		{
			// Both sides are lower-cased with the default locale. For example, "Program" in
			// "C:\Program Files" is found at index 3 either way, while "program" is found only in
			// this branch.
			index = getString().toLowerCase().indexOf(getSubstring().toLowerCase());
		}
		
		// indexOf gives -1 when the substring is absent and its start index otherwise, so any
		// match position, including 0, counts as true.
		return index > -1;
	}
}
