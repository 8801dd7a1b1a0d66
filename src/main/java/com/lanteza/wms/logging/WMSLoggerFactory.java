/*
 * Static entry points for logging. It configures log4j from a properties URL and hands out
 * WMSLogger wrappers around log4j loggers. It also reads and writes the "global log values", which
 * are entries in log4j's per-thread MDC.
 */
package com.lanteza.wms.logging;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;

import com.lanteza.wms.application.IApplicationInstance;

public class WMSLoggerFactory
{
	public static void initializeLogging(String log4jPropertiesURL)
	{
		try
		{
			PropertyConfigurator.configure(new URL(log4jPropertiesURL));
		}
		catch (Exception e)
		{
			// The failure goes to standard output because log4j itself may not be configured at
			// this point.
			System.out.println("ERROR: log4j.properties: " + e.toString());
		}
	}

	public static WMSLogger getLogger(Class loggerClass)
	{
		// A null class selects the root logger, and each call builds a new wrapper.
		return new WMSLogger(loggerClass == null ? Logger.getRootLogger() : Logger.getLogger(loggerClass));
	}

	/** The logger of an application instance's events (the root logger; the instance goes in the global log values). */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		return getLogger(null);
	}

	public static void putGlobalLogValue(String key, Object value)
	{
		// MDC values belong to the calling thread, so another thread does not see them.
		MDC.put(key, value);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}
}
