/*
 * Measures wall-clock time since construction; the start time is fixed when the object is created
 * and never reset.
 */
package com.lanteza.util;

import java.util.Date;

public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getDateString()
	{
		return new Date(startTime).toString();
	}

	/**
	 * Splits whole elapsed seconds into units: 90061 s gives "1 days 1 hours 1 minutes 1 seconds".
	 */
	public String getTimeString()
	{
		long secs = getTime() / 1000;
		return (secs / 86400) + " days " + ((secs / 3600) % 24) + " hours " + ((secs / 60) % 60) + " minutes " + (secs % 60) + " seconds";
	}
}
