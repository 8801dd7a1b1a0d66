/*
 * UDP transport for multicast: it turns on address reuse on the acceptor and binds multicast
 * addresses as the wildcard address with the given port.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;

public class RTPMulticastTransport extends RTPUDPTransportMina
{
	public RTPMulticastTransport()
	{
		((DatagramAcceptorConfig)acceptor.getDefaultConfig()).getSessionConfig().setReuseAddress(true);
	}

	protected SocketAddress toAddress(String ipAddress, int port)
	{
		try
		{
			// A name that cannot be resolved is left to the base class's address handling.
			if (ipAddress != null && InetAddress.getByName(ipAddress).isMulticastAddress())
				return new InetSocketAddress(port);
		}
		catch (Exception e)
		{
		}
		return super.toAddress(ipAddress, port);
	}
}
