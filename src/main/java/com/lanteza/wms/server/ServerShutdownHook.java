/*
 * Thread whose run only calls server.stopServer.
 */
package com.lanteza.wms.server;

public class ServerShutdownHook extends Thread
{
	private Server server = null;

	public ServerShutdownHook(Server server)
	{
		this.server = server;
	}

	public void run()
	{
		server.stopServer();
	}
}
