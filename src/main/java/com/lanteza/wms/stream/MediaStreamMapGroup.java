/*
 * Holds a group id and its list of names. toHashString renders id 3 with names a and b as 3:[a,
 * b], and getNames hands out the live list.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private int id = 0;
	private List<String> names = new ArrayList<String>();

	public int getId()
	{
		return id;
	}

	public List<String> getNames()
	{
		return names;
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	public String toHashString()
	{
		return id + ":" + names.toString();
	}
}
