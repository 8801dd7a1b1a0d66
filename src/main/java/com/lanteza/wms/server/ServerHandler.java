package com.lanteza.wms.server;

import org.apache.mina.common.IoHandlerAdapter;

import com.lanteza.wms.vhost.HostPort;

public class ServerHandler extends IoHandlerAdapter
{
	private String vhostName = null;
	private boolean SSLEnabled = false;
	private HostPort hostPort = null;
	private Server server = null;

	public ServerHandler(String vhostName, boolean SSLEnabled, HostPort hostPort, Server server)
	{
		this.vhostName = vhostName;
		this.SSLEnabled = SSLEnabled;
		this.hostPort = hostPort;
		this.server = server;
	}
}
