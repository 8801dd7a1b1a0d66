package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.vhost.IVHost;

public class RtmpSessionInfo
{
	public static final int PROTOCOL_UNKNOWN = 0;
	public static final int PROTOCOL_RTMP = 1;
	public static final int PROTOCOL_RTSP = 2;
	public static final int PROTOCOL_HTTP = 3;
	public static final int PROTOCOL_RTSPHTTPGET = 38;
	public static final int PROTOCOL_RTSPHTTPPOST = 39;

	public static final int HANDSHAKE_C0C1 = 0;
	public static final int HANDSHAKE_C2 = 1;
	public static final int HANDSHAKE_DONE = 2;

	private IVHost vhost = null;
	private int protocol = PROTOCOL_UNKNOWN;
	private int handshakeState = HANDSHAKE_C0C1;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private RtmpRequestMessage pendingRequest = null;
	private Client client = null;
	private ConnectionHolder connectionHolder = null;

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
}
