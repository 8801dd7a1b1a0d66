/*
 * Returns fixed project name, version and build-number strings; nothing here reads them from a
 * file.
 */
package com.lanteza.wms.server;

public class ReleaseInfo
{
	public static String getProject()
	{
		return "Lanteza Media Server";
	}

	public static String getVersion()
	{
		return "1.0";
	}

	public static String getBuildNumber()
	{
		return "1";
	}
}
