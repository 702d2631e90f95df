package belvidor.realtime.sdk.installfw.typedefs;

import belvidor.realtime.sdk.installfw.core.AComponent;

/**
 * One command line argument or option (elements &lt;arg&gt; and &lt;option&gt;); the value may hold
 * property tokens.
 */
public class Argument extends AComponent
{
	private String value = null;

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return replaceProperties(value);
	}
}
