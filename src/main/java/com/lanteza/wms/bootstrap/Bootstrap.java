/*
 * Finds the server home directory and builds file URLs for configuration files in its conf folder.
 */
package com.lanteza.wms.bootstrap;

import java.io.File;

public class Bootstrap
{
	public static final String SERVER_HOME_PROPERTY = "com.lanteza.wms.ServerHome";

	/**
	 * homeType is not read. The system property wins; otherwise the working directory is used,
	 * made absolute.
	 */
	public static String getServerHome(int homeType)
	{
		String home = System.getProperty(SERVER_HOME_PROPERTY);
		if (home == null)
			home = System.getProperty("user.dir");
		return new File(home).getAbsolutePath();
	}

	private static String getConfURL(String name)
	{
		File file = new File(getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + name);
		// Null when the file does not exist, so callers can tell a missing configuration from a
		// present one.
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getServerXMLURL()
	{
		return getConfURL("Server.xml");
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfURL("log4j.properties");
	}
}
