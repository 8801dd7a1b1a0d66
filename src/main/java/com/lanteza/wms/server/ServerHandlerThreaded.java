package com.lanteza.wms.server;

import java.util.concurrent.Executor;

import org.apache.mina.common.IoHandlerAdapter;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private ServerHandler handler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;
		this.executor = executor;
	}
}
