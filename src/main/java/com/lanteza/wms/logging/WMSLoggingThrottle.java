/*
 * Lets at most one log call through in each 10-second window, and the first call always passes.
 */
package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLog = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLog >= 0 && (now - lastLog) < interval)
			return false;
		lastLog = now;
		return true;
	}
}
