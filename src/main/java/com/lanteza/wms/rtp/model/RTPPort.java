/*
 * Pairs a UDP transport with the local port number the port object was built for; sendResponse
 * passes that port to the transport together with the bytes and the destination.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

import com.lanteza.wms.rtp.transport.IUDPTransport;

public class RTPPort
{
	private IUDPTransport transport = null;
	private int inPort = -1;
	private boolean isMulticast = false;

	public RTPPort(IUDPTransport transport, int inPort, boolean isMulticast)
	{
		this.transport = transport;
		this.inPort = inPort;
		this.isMulticast = isMulticast;
	}

	public int getInPort()
	{
		return inPort;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public void sendResponse(byte[] buf, int off, int len, SocketAddress to)
	{
		transport.send(inPort, buf, off, len, to);
	}
}
