/*
 * Holds, with no setters, one virtual host entry as VHostList reads it: the host's name, its
 * resolved config directory and its connection limit.
 */
package com.lanteza.wms.vhost;

public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;

	public VHostItem(String name, String configDir, int connectionLimit)
	{
		this.name = name;
		this.configDir = configDir;
		this.connectionLimit = connectionLimit;
	}

	public String getName()
	{
		return name;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}
}
