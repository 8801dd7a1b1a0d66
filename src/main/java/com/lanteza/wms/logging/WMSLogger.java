/*
 * Wraps a log4j Logger, and every level-specific overload funnels into one private log method.
 * That method does nothing when the level is disabled. Otherwise it stores category, event, status
 * and context in log4j's per-thread MDC, using "-" for missing values, so a layout can print them
 * beside the message. Each call overwrites all four keys, so values from an earlier call on the
 * same thread never leak into a later line.
 */
package com.lanteza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import com.lanteza.wms.stream.IMediaStream;

public class WMSLogger
{
	private Logger logger = null;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	private void log(Level level, String message, IMediaStream stream, String category, String event, int status, String context)
	{
		// Checking the level first avoids touching the MDC when nothing would be written.
		if (!logger.isEnabledFor(level))
			return;
		MDC.put("x-category", category == null ? "-" : category);
		MDC.put("x-event", event == null ? "-" : event);
		// A negative status, such as the -1 the shorter overloads pass, is printed as "-".
		MDC.put("x-status", status < 0 ? "-" : status + "");
		MDC.put("x-ctx", context == null ? "-" : context);
		// With no message the context is logged instead; if both are null, an empty line is
		// logged.
		logger.log(level, message == null ? (context == null ? "" : context) : message);
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void debug(String message)
	{
		log(Level.DEBUG, message, null, null, null, -1, null);
	}

	public void debug(String message, String category, String event)
	{
		log(Level.DEBUG, message, null, category, event, -1, null);
	}

	public void debug(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		log(Level.DEBUG, message, stream, category, event, status, context);
	}

	public void info(String message)
	{
		log(Level.INFO, message, null, null, null, -1, null);
	}

	public void info(String message, String category, String event)
	{
		log(Level.INFO, message, null, category, event, -1, null);
	}

	public void info(String message, String category, String event, int status, String context)
	{
		log(Level.INFO, message, null, category, event, status, context);
	}

	public void info(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		log(Level.INFO, message, stream, category, event, status, context);
	}

	public void warn(String message)
	{
		log(Level.WARN, message, null, null, null, -1, null);
	}

	public void warn(String message, String category, String event)
	{
		log(Level.WARN, message, null, category, event, -1, null);
	}

	public void warn(String message, String category, String event, int status, String context)
	{
		log(Level.WARN, message, null, category, event, status, context);
	}

	public void warn(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		log(Level.WARN, message, stream, category, event, status, context);
	}

	public void error(String message)
	{
		log(Level.ERROR, message, null, null, null, -1, null);
	}

	public void error(String message, String category, String event)
	{
		log(Level.ERROR, message, null, category, event, -1, null);
	}
}
