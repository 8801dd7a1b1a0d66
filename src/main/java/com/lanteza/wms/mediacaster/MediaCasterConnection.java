/*
 * Opens outbound TCP sessions for media casters with Apache MINA. Each instance has one connector
 * with a single I/O processor and uses a thread model shared by name. connect blocks until the
 * attempt finishes and returns the session, or null on failure or error.
 */
package com.lanteza.wms.mediacaster;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExecutorThreadModel;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.util.NewThreadExecutor;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCasterConnection
{
	private SocketConnector connector = new SocketConnector(1, new NewThreadExecutor());
	/**
	 * getInstance returns one shared thread model per name, across all instances.
	 */
	private ExecutorThreadModel threadModel = ExecutorThreadModel.getInstance("MediaCasterConnection");

	public IoSession connect(IoHandler handler, String host, int port, int timeoutSec, String bindIpAddress)
	{
		try
		{
			SocketConnectorConfig config = new SocketConnectorConfig();
			// MINA's SocketConnectorConfig takes this timeout in seconds.
			config.setConnectTimeout(timeoutSec);
			config.setThreadModel(threadModel);
			// Port 0 lets the system pick the local port, and null leaves the local address
			// unbound.
			InetSocketAddress localAddress = bindIpAddress == null ? null : new InetSocketAddress(bindIpAddress, 0);
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port), localAddress, handler, config);
			// join waits until the attempt succeeds or fails, so callers get a definite answer.
			future.join();
			if (future.isConnected())
				return future.getSession();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error("MediaCasterConnection.connect[" + host + ":" + port + "]: " + e.toString());
		}
		return null;
	}
}
