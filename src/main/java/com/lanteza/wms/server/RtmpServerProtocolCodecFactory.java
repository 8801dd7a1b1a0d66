package com.lanteza.wms.server;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class RtmpServerProtocolCodecFactory implements ProtocolCodecFactory
{
	public static final int MAXHEADERSIZE = 16 * 1024;

	public ProtocolEncoder getEncoder() throws Exception
	{
		return new ProtocolEncoderAdapter()
		{
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
			{
				byte[] data = ((RtmpResponseMessage) message).toByteArray();
				out.write(ByteBuffer.wrap(data));
			}
		};
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		return new ProtocolDecoderAdapter()
		{
			private int protocol = RtmpSessionInfo.PROTOCOL_UNKNOWN;
			private byte[] pending = null;

			public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
			{
				byte[] data = new byte[in.remaining()];
				in.get(data);
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute("wmsSessionInfo");
				if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN)
				{
					if (pending != null)
					{
						byte[] joined = new byte[pending.length + data.length];
						System.arraycopy(pending, 0, joined, 0, pending.length);
						System.arraycopy(data, 0, joined, pending.length, data.length);
						data = joined;
						pending = null;
					}
					protocol = detectProtocol(data);
					if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN)
					{
						pending = data;
						return;
					}
					if (sessionInfo != null)
						sessionInfo.setProtocol(protocol);
				}
				out.write(new RtmpRequestMessage(RtmpRequestMessage.TYPE_DATA, protocol, sessionInfo, data));
			}
		};
	}

	public static int detectProtocol(byte[] data)
	{
		if (data.length == 0)
			return RtmpSessionInfo.PROTOCOL_UNKNOWN;
		if (data[0] == 0x03 || data[0] == 0x06)
			return RtmpSessionInfo.PROTOCOL_RTMP;
		if (data[0] == '$')
			return RtmpSessionInfo.PROTOCOL_RTSP;

		boolean complete = data.length >= MAXHEADERSIZE;
		String head = new String(data, 0, Math.min(data.length, MAXHEADERSIZE), StandardCharsets.ISO_8859_1);
		int lineEnd = head.indexOf('\n');
		if (lineEnd < 0)
			return complete ? RtmpSessionInfo.PROTOCOL_HTTP : RtmpSessionInfo.PROTOCOL_UNKNOWN;
		String line = head.substring(0, lineEnd).trim();
		if (line.endsWith("RTSP/1.0"))
			return RtmpSessionInfo.PROTOCOL_RTSP;

		int headerEnd = head.indexOf("\r\n\r\n");
		if (headerEnd < 0)
			headerEnd = head.indexOf("\n\n");
		if (headerEnd < 0)
		{
			if (!complete)
				return RtmpSessionInfo.PROTOCOL_UNKNOWN;
			headerEnd = head.length();
		}
		boolean get = line.startsWith("GET ");
		if ((get || line.startsWith("POST ")) && head.substring(0, headerEnd).toLowerCase().contains("\nx-sessioncookie:"))
			return get ? RtmpSessionInfo.PROTOCOL_RTSPHTTPGET : RtmpSessionInfo.PROTOCOL_RTSPHTTPPOST;
		return RtmpSessionInfo.PROTOCOL_HTTP;
	}
}
