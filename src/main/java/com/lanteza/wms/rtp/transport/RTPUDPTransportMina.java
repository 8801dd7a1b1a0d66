/*
 * UDP transport built on a MINA DatagramAcceptor. bind attaches a handler to one local port and
 * records its address by port number, unbind and unbindAll release those addresses, and send
 * writes a datagram from a bound local port. The port-to-address map is the shared state; it is
 * guarded by its own lock, and acceptor calls are made outside that lock.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;

public class RTPUDPTransportMina implements IUDPTransport
{
	protected DatagramAcceptor acceptor = new DatagramAcceptor();
	protected Map<Integer, SocketAddress> boundAddresses = new HashMap<Integer, SocketAddress>();
	protected String loggingContextStr = "";

	/**
	 * Adapts MINA events to an IRTPMessageHandler; with a null handler datagrams are received and
	 * dropped, which is how RTPTrack binds RTP for play.
	 */
	class Handler extends IoHandlerAdapter
	{
		private IRTPMessageHandler handler = null;

		Handler(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}

		public void messageReceived(IoSession session, Object message)
		{
			if (handler == null)
				return;
			ByteBuffer buffer = (ByteBuffer)message;
			// Copies the remaining bytes into a new array, so the handler gets offset 0 and the
			// full length.
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			handler.handleMessage(session.getRemoteAddress(), data, 0, data.length);
		}

		public void exceptionCaught(IoSession session, Throwable cause)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina[" + loggingContextStr + "]: " + cause.toString());
		}
	}

	protected SocketAddress toAddress(String ipAddress, int port)
	{
		// A null IP binds the wildcard address.
		return ipAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port);
	}

	public boolean bind(String ipAddress, int port, IRTPMessageHandler handler)
	{
		SocketAddress address = toAddress(ipAddress, port);
		try
		{
			// On failure the port is not recorded, so a later unbind for it does nothing.
			acceptor.bind(address, new Handler(handler));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn("RTPUDPTransportMina.bind[" + loggingContextStr + "]: " + address + ": " + e.toString());
			return false;
		}
		synchronized (boundAddresses)
		{
			// Binding the same port again replaces the stored address.
			boundAddresses.put(port, address);
		}
		return true;
	}

	public void unbind(int port)
	{
		SocketAddress address = null;
		synchronized (boundAddresses)
		{
			// Removing under the lock makes repeated unbinds harmless; an unknown port does
			// nothing.
			address = boundAddresses.remove(port);
		}
		if (address != null)
			acceptor.unbind(address);
	}

	public void unbindAll()
	{
		List<SocketAddress> addresses = null;
		synchronized (boundAddresses)
		{
			addresses = new ArrayList<SocketAddress>(boundAddresses.values());
			boundAddresses.clear();
		}
		for (SocketAddress address : addresses)
			acceptor.unbind(address);
	}

	public void send(int fromPort, byte[] buf, int off, int len, SocketAddress to)
	{
		SocketAddress local = null;
		synchronized (boundAddresses)
		{
			local = boundAddresses.get(fromPort);
		}
		// Sends only from a port bound here; with an unbound port or a null destination the
		// datagram is dropped silently.
		if (local == null || to == null)
			return;
		try
		{
			// Opens a session per send to pair the local port with the destination; errors are
			// logged, not thrown.
			IoSession session = acceptor.newSession(to, local);
			ByteBuffer buffer = ByteBuffer.allocate(len);
			buffer.put(buf, off, len);
			buffer.flip();
			session.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn("RTPUDPTransportMina.send[" + loggingContextStr + "]: " + e.toString());
		}
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
