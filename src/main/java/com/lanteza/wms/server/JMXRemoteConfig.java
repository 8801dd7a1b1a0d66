/*
 * Holds four remote-management settings with defaults: a false enable flag, the address localhost
 * and the ports 8084 and 8085. Each setter replaces one field with no range or null check.
 */
package com.lanteza.wms.server;

public class JMXRemoteConfig
{
	/**
	 * Stays false until setEnable(true) is called; nothing in this class acts on it.
	 */
	private boolean enable = false;
	private String ipAddress = "localhost";
	private int rmiConnectorPort = 8084;
	private int rmiServerPort = 8085;

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getRmiConnectorPort()
	{
		return rmiConnectorPort;
	}

	public void setRmiConnectorPort(int rmiConnectorPort)
	{
		this.rmiConnectorPort = rmiConnectorPort;
	}

	public int getRmiServerPort()
	{
		return rmiServerPort;
	}

	public void setRmiServerPort(int rmiServerPort)
	{
		this.rmiServerPort = rmiServerPort;
	}
}
