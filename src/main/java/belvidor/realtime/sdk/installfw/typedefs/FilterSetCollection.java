package belvidor.realtime.sdk.installfw.typedefs;

import java.util.ArrayList;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * The filter sets applied to a copied file, in the order they were added.
 */
public class FilterSetCollection
{
	private List<FilterSet> filtersets = new ArrayList<FilterSet>();

	/**
	 * @param project The project of the copying action; the filter sets carry their own.
	 */
	public FilterSetCollection(Project project)
	{
	}

	public void addFilterSet(FilterSet filterset)
	{
		filtersets.add(filterset);
	}

	public boolean hasFilters()
	{
		for (FilterSet filterset : filtersets)
		{
			if (filterset.hasFilters())
			{
				return true;
			}
		}

		return false;
	}

	public String replaceTokens(String line)
	{
		for (FilterSet filterset : filtersets)
		{
			line = filterset.replaceTokens(line);
		}

		return line;
	}
}
