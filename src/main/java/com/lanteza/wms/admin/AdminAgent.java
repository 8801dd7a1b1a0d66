package com.lanteza.wms.admin;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;

public class AdminAgent
{
	private static MBeanServer mbeanServer = null;

	private Server server = null;
	private VHostList vhostList = null;

	public AdminAgent(Server server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		mbeanServer = ManagementFactory.getPlatformMBeanServer();
	}

	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
	}

	public void shutdown()
	{
	}

	public static boolean isMBeanServerRunning()
	{
		return mbeanServer != null;
	}

	public static long getMBeanValueLong(String objectName, String attribute, long defaultValue)
	{
		try
		{
			Object value = mbeanServer.getAttribute(new ObjectName(objectName), attribute);
			if (value instanceof Number)
				return ((Number) value).longValue();
		}
		catch (Exception e)
		{
		}
		return defaultValue;
	}
}
