/*
 * A string-keyed map of loose values whose typed getters accept either a value of the target type
 * or text to parse, falling back to the given default.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Text other than true in any letter case gives false, not the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		// Narrowed from long, so 4294967297 becomes 1.
		return (int)getPropertyLong(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number) value).longValue();
		try
		{
			// Unparsable text returns the default; a Double such as 2.9 gives 2 in the Number
			// branch above.
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
