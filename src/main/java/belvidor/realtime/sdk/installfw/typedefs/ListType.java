package belvidor.realtime.sdk.installfw.typedefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The element list: one entry for each non-blank line of its text.
 */
public class ListType extends ADataType
{
	private final List<String> entries = new ArrayList<String>();

	public ListType()
	{
	}

	public void addText(String text)
	{
		for (String line : text.split("\r?\n"))
		{
			if (line.trim().length() > 0)
			{
				entries.add(line.trim());
			}
		}
	}

	/**
	 * A new list on each call, so callers may change it.
	 */
	public List getList()
	{
		if (isReference())
		{
			return ((ListType)getCheckedReferenceObject(ListType.class, "list")).getList();
		}

		return new ArrayList<String>(entries);
	}

	public Iterator getIterator()
	{
		return getList().iterator();
	}
}
