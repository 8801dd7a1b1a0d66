/*
 * Expands ${name} placeholders and converts milliseconds to NTP timestamps; the default time zone
 * and locale are captured once, when the class loads.
 */
package com.lanteza.util;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final Locale defaultLocale = Locale.getDefault();

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Each name is looked up in the map, then in system properties, then in the environment; a
	 * name found nowhere is kept verbatim. quoteReplacement stops $ or \ in a value from being
	 * read as group syntax.
	 */
	public static String expandEnvironmentVariables(String value, Map<String, String> map)
	{
		if (value == null)
			return null;
		StringBuffer ret = new StringBuffer();
		Matcher matcher = VARIABLE.matcher(value);
		while (matcher.find())
		{
			String name = matcher.group(1);
			String replace = map == null ? null : map.get(name);
			if (replace == null)
				replace = System.getProperty(name);
			if (replace == null)
				replace = System.getenv(name);
			if (replace == null)
				replace = matcher.group(0);
			matcher.appendReplacement(ret, Matcher.quoteReplacement(replace));
		}
		matcher.appendTail(ret);
		return ret.toString();
	}

	/**
	 * NTP seconds count from 1900, which is 2208988800 s before the Unix epoch; the low 32 bits
	 * hold the millisecond part as a binary fraction, so 500 ms gives 2^31.
	 */
	public static long toNTPTime(long ms)
	{
		long seconds = ms / 1000L + 2208988800L;
		long fraction = ((ms % 1000L) << 32) / 1000L;
		return (seconds << 32) | fraction;
	}
}
