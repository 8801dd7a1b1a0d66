/*
 * Per-connection state that ServerHandler.sessionCreated stores under the wmsSessionInfo session
 * attribute and that the decoder and handler read back. It records the detected protocol, RTMP
 * handshake progress, leftover byte ranges, a pending request, the client and connection holder,
 * peer address, host port, RTSP session values and a map of interleaved RTP handlers by channel.
 * Only that map is synchronized; the other fields are plain, so their consistency relies on the
 * order in which callers run.
 */
package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class RtmpSessionInfo
{
	public static final int PROTOCOL_UNKNOWN = 0;
	public static final int PROTOCOL_RTMP = 1;
	public static final int PROTOCOL_RTSP = 2;
	public static final int PROTOCOL_HTTP = 3;
	public static final int PROTOCOL_RTSPHTTPGET = 38;
	public static final int PROTOCOL_RTSPHTTPPOST = 39;

	/**
	 * Handshake steps in order; ServerHandler sends RTMP bytes through RequestConnectHandshake
	 * until the state equals HANDSHAKE_DONE, then straight to chunk processing.
	 */
	public static final int HANDSHAKE_C0C1 = 0;
	public static final int HANDSHAKE_C2 = 1;
	public static final int HANDSHAKE_DONE = 2;

	private IVHost vhost = null;
	private int protocol = PROTOCOL_UNKNOWN;
	private int handshakeState = HANDSHAKE_C0C1;
	/**
	 * Returned directly by getLeftovers, so callers can change the list without going through
	 * addLeftover or clearLeftover.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Handed out once by getAndClearPendingRequest; a second call returns null until
	 * setPendingRequest stores another.
	 */
	private RtmpRequestMessage pendingRequest = null;
	private Client client = null;
	private ConnectionHolder connectionHolder = null;
	private String ip = null;
	private HostPort hostPort = null;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	/**
	 * Guarded by its own monitor in the get and set methods; channel numbers are autoboxed to
	 * Integer keys.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHandshakeState()
	{
		return handshakeState;
	}

	public void setHandshakeState(int handshakeState)
	{
		this.handshakeState = handshakeState;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public Client getClient()
	{
		return client;
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public void setConnectionHolder(ConnectionHolder connectionHolder)
	{
		this.connectionHolder = connectionHolder;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Null for a channel with no handler.
		synchronized (rtpInterleaveHandlers)
		{
			return rtpInterleaveHandlers.get(channel);
		}
	}

	public void setRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// Passing null removes the channel's entry rather than storing null; a later get
			// returns null either way.
			if (handler == null)
				rtpInterleaveHandlers.remove(channel);
			else
				rtpInterleaveHandlers.put(channel, handler);
		}
	}
}
