/*
 * Decides whether two property-expanded strings are equal under a chosen comparison: as numbers,
 * as whole versions, by their major, minor or realtime version part, or as strings with or without
 * case. init checks only that both raw attributes were given. evaluate then reads the values
 * through the getters, so properties are expanded again on every call. Version parsing and
 * comparison are left to ApplicationHelper.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ApplicationHelper;

/**
 * Condition that is true when value1 equals value2 under the chosen type, with the types of
 * GreaterThan. Both values must be set, or init fails.
 */
public class Equals extends AComponent implements ICondition
{
	/**
	 * Raw attribute text; it is stored unexpanded and passes through replaceProperties only when
	 * read by getValue1.
	 */
	private String value1 = null;
	private String value2 = null;
	/**
	 * Defaults to plain string comparison; an unknown type also compares as strings.
	 */
	private String type = GreaterThan.TypeAttribute.ALPHA;
	/**
	 * Only consulted on the string path; every version comparison below ignores case regardless.
	 */
	private boolean case_sensitive = true;

	public void setValue1(String value1)
	{
		this.value1 = value1;
	}

	public void setValue2(String value2)
	{
		this.value2 = value2;
	}

	public void setType(GreaterThan.TypeAttribute type)
	{
		this.type = type.getValue();
	}

	public void setCaseSensitive(boolean case_sensitive)
	{
		this.case_sensitive = case_sensitive;
	}

	public String getValue1()
	{
		return replaceProperties(this.value1);
	}

	public String getValue2()
	{
		return replaceProperties(this.value2);
	}

	/**
	 * Checks the raw fields, so a value that expands to an empty string still passes.
	 */
	public void init() throws InstallException
	{
		if (value1 == null)
		{
			throw new AttributeNotSetException(this, "value1");
		}

		if (value2 == null)
		{
			throw new AttributeNotSetException(this, "value2");
		}
	}

	public boolean evaluate() throws InstallException
	{
		// The type is matched ignoring case. For example, "2" and "2.0" are equal here because
		// both parse to 2.0, but they differ as strings.
		if (type.equalsIgnoreCase(GreaterThan.TypeAttribute.NUMERIC))
		{
			return toNumber(getValue1()) == toNumber(getValue2());
		}
		else if (type.equalsIgnoreCase(GreaterThan.TypeAttribute.VERSION))
		{
			// Whole versions count as equal only when compareVersions returns 0.
			return ApplicationHelper.getInstance().compareVersions(getValue1(), getValue2()) == 0;
		}
		else if (type.equalsIgnoreCase(GreaterThan.TypeAttribute.VERSION_MAJOR))
		{
			ApplicationHelper app_helper = ApplicationHelper.getInstance();
			// Only the major parts are compared, ignoring case, so versions that differ in any
			// other part still count as equal.
			return app_helper.getMajorVersion(getValue1()).equalsIgnoreCase(app_helper.getMajorVersion(getValue2()));
		}
		else if (type.equalsIgnoreCase(GreaterThan.TypeAttribute.VERSION_MINOR))
		{
			ApplicationHelper app_helper = ApplicationHelper.getInstance();
			return app_helper.getMinorVersion(getValue1()).equalsIgnoreCase(app_helper.getMinorVersion(getValue2()));
		}
		else if (type.equalsIgnoreCase(GreaterThan.TypeAttribute.VERSION_REALTIME))
		{
			ApplicationHelper app_helper = ApplicationHelper.getInstance();
			// The realtime major and minor parts are joined as "major.minor", as GreaterThan does.
			String realtime_version1 = app_helper.getRealtimeMajorVersion(getValue1()) + "." +
				app_helper.getRealtimeMinorVersion(getValue1());
			String realtime_version2 = app_helper.getRealtimeMajorVersion(getValue2()) + "." +
				app_helper.getRealtimeMinorVersion(getValue2());
			return realtime_version1.equalsIgnoreCase(realtime_version2);
		}
		else if (case_sensitive)
		{
			// Reached for ALPHA and for any type not matched above.
			return getValue1().equals(getValue2());
		}
		else
		{
			return getValue1().equalsIgnoreCase(getValue2());
		}
	}

	/**
	 * Parses with Double.parseDouble and turns a NumberFormatException into an ERROR
	 * InstallException that quotes the bad value.
	 */
	private double toNumber(String value) throws InstallException
	{
		try
		{
			return Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			throw new InstallException(this, "Unable to convert \"" + value + "\" to a numeric value.", Project.Severity.ERROR, e);
		}
	}
}
