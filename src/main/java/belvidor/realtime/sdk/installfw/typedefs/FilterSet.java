package belvidor.realtime.sdk.installfw.typedefs;

import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.AComponent;

/**
 * Element &lt;filterset&gt;: tokens, written between a begin and an end token ("@" by default),
 * that are replaced by values in copied text.
 */
public class FilterSet extends ADataType
{
	private String begin_token = "@";
	private String end_token = "@";
	private List<Filter> filters = new ArrayList<Filter>();

	/**
	 * Element &lt;filter token value&gt;; the value may hold property tokens.
	 */
	public static class Filter extends AComponent
	{
		private String token = null;
		private String value = null;

		public void setToken(String token)
		{
			this.token = token;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		private String getValue()
		{
			return replaceProperties(value);
		}
	}

	public void setBeginToken(String begin_token)
	{
		this.begin_token = begin_token;
	}

	public void setEndToken(String end_token)
	{
		this.end_token = end_token;
	}

	public Filter createFilter()
	{
		Filter filter = new Filter();
		filters.add(filter);
		return filter;
	}

	public boolean hasFilters()
	{
		if (isReference())
		{
			return getReferenceObject().hasFilters();
		}

		return !filters.isEmpty();
	}

	/**
	 * Replaces each begin token + token + end token in the line with the filter's value.
	 */
	public String replaceTokens(String line)
	{
		if (isReference())
		{
			return getReferenceObject().replaceTokens(line);
		}

		for (Filter filter : filters)
		{
			if (filter.token != null && filter.value != null)
			{
				line = line.replace(begin_token + filter.token + end_token, filter.getValue());
			}
		}

		return line;
	}

	private FilterSet getReferenceObject()
	{
		return (FilterSet)getCheckedReferenceObject(FilterSet.class, "filterset");
	}
}
