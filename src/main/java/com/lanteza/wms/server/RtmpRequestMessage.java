/*
 * One unit of inbound bytes: the codec builds a TYPE_DATA message for each chunk or HTTP request
 * it passes on, and ServerHandler builds a TYPE_IDLE one with an empty body for idle RTSP
 * sessions. The body wraps the given array without copying, so changes to that array show through,
 * while clone copies a slice into a new message with the same type, protocol and session.
 */
package com.lanteza.wms.server;

import java.nio.ByteBuffer;

import com.lanteza.wms.vhost.IVHost;

public class RtmpRequestMessage
{
	public static final int TYPE_DATA = 2;
	public static final int TYPE_IDLE = 3;

	private int type = TYPE_DATA;
	private int protocol = RtmpSessionInfo.PROTOCOL_UNKNOWN;
	private RtmpSessionInfo sessionInfo = null;
	private ByteBuffer body = null;
	private long createTime = System.currentTimeMillis();

	public RtmpRequestMessage(int type, int protocol, RtmpSessionInfo sessionInfo, byte[] data)
	{
		this.type = type;
		this.protocol = protocol;
		this.sessionInfo = sessionInfo;
		this.body = ByteBuffer.wrap(data);
	}

	public int getType()
	{
		return type;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public IVHost getVHost()
	{
		return sessionInfo == null ? null : sessionInfo.getVHost();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public RtmpRequestMessage clone(byte[] buffer, int offset, int len)
	{
		byte[] data = new byte[len];
		System.arraycopy(buffer, offset, data, 0, len);
		RtmpRequestMessage message = new RtmpRequestMessage(type, protocol, sessionInfo, data);
		// Carried over so the copy reports the creation time of the message it came from, not the
		// time clone ran.
		message.createTime = createTime;
		return message;
	}
}
