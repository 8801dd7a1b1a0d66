/*
 * Process-wide registry of VHost objects by name, guarded by the class monitor. getInstance with
 * create set builds a missing host, lets the server given through setServer react to it and hooks
 * the host's connection counter to the server's validator, so setServer has to come first for
 * hosts to get that wiring. init configures only hosts that are already registered, and shutdown
 * unregisters a host before shutting it down.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.server.Server;

public class VHostSingleton
{
	private static Server server = null;
	private static Map<String, VHost> vhosts = new HashMap<String, VHost>();

	public static void setServer(Server server)
	{
		VHostSingleton.server = server;
	}

	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}

	public static synchronized IVHost getInstance(String name, boolean create)
	{
		VHost vhost = vhosts.get(name);
		if (vhost == null && create)
		{
			vhost = new VHost(name);
			if (server != null)
			{
				server.onNewVHost(vhost);
				vhost.getConnectionCounter().setConnectionValidator(server.getConnectionValidator(), server.getConnectionCounter());
			}
			vhosts.put(name, vhost);
		}
		return vhost;
	}

	public static void init(String name, String configHome)
	{
		VHost vhost = (VHost) getInstance(name, false);
		if (vhost != null)
			vhost.init(configHome);
	}

	public static void shutdown(String name)
	{
		VHost vhost = null;
		synchronized (VHostSingleton.class)
		{
			vhost = vhosts.remove(name);
		}
		// The host's shutdown runs after the class lock is released, so other lookups are not
		// blocked while it stops.
		if (vhost != null)
			vhost.shutdown();
	}

	public static synchronized List<String> getVHostNames()
	{
		return new ArrayList<String>(vhosts.keySet());
	}
}
