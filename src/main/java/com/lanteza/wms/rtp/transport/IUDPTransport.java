/*
 * Sets out UDP transport operations: bind a local port to a message handler, unbind it, and send
 * datagrams from a port already bound.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;

public interface IUDPTransport
{
	public boolean bind(String ipAddress, int port, IRTPMessageHandler handler);

	public void unbind(int port);

	public void unbindAll();

	public void send(int fromPort, byte[] buf, int off, int len, SocketAddress to);

	public void setLoggingContextStr(String loggingContextStr);
}
