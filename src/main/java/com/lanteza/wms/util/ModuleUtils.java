/*
 * Splits an optional alphanumeric prefix ending in a colon, such as mp4:clip, off a stream name,
 * and returns the name with that prefix or with the default extension.
 */
package com.lanteza.wms.util;

public class ModuleUtils
{
	public static String[] decodeStreamExtension(String name, String defaultExt)
	{
		String ext = defaultExt;
		int cPos = name.indexOf(':');
		if (cPos > 0 && !name.startsWith("//", cPos + 1))
		{
			String prefix = name.substring(0, cPos);
			boolean isExt = true;
			for (int i = 0; i < prefix.length(); i++)
			{
				if (!Character.isLetterOrDigit(prefix.charAt(i)))
				{
					isExt = false;
					break;
				}
			}
			if (isExt)
			{
				ext = prefix;
				name = name.substring(cPos + 1);
			}
		}
		return new String[] { name, ext };
	}
}
