package com.lanteza.wms.server;

import org.apache.mina.common.IoHandlerAdapter;

public class CommandInterface extends IoHandlerAdapter
{
	private Server server = null;

	public CommandInterface(Server server)
	{
		this.server = server;
	}
}
