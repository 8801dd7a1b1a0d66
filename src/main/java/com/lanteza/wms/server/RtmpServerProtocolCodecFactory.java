/*
 * MINA codec pair: the decoder sniffs the first bytes of a connection to choose RTMP, RTSP, RTSP
 * tunnelled over HTTP or plain HTTP, then turns incoming bytes into RtmpRequestMessage objects,
 * and the encoder writes an RtmpResponseMessage's bytes as one buffer. The choice is made once per
 * decoder object and copied into the session's RtmpSessionInfo. HTTP input is split into whole
 * requests with headerLength and requestLength, while other protocols pass each received chunk on
 * unchanged.
 */
package com.lanteza.wms.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
	/**
	 * Limit on how far headerLength and detectProtocol look for the end of the headers: 16 * 1024
	 * = 16384 bytes.
	 */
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
			// Held in the decoder object, not the session; stays UNKNOWN until detectProtocol
			// decides, then never changes.
			private int protocol = RtmpSessionInfo.PROTOCOL_UNKNOWN;
			// Bytes not yet passed on, either input too short to classify or the incomplete tail
			// of an HTTP request; prepended to the next chunk.
			private byte[] pending = null;

			public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
			{
				// Takes all remaining bytes, so the input buffer is fully consumed on every call.
				byte[] data = new byte[in.remaining()];
				in.get(data);
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute("wmsSessionInfo");
				if (pending != null)
				{
					byte[] joined = new byte[pending.length + data.length];
					System.arraycopy(pending, 0, joined, 0, pending.length);
					System.arraycopy(data, 0, joined, pending.length, data.length);
					data = joined;
					pending = null;
				}
				// Example: a first chunk "GET /a HT" has no newline and is under 16384 bytes, so
				// it is kept in pending and nothing is emitted; the next chunk is appended and
				// detection runs again.
				if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN)
				{
					protocol = detectProtocol(data);
					if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN)
					{
						pending = data;
						return;
					}
					// Null when no wmsSessionInfo attribute was set; such messages carry null
					// session info, which ServerHandler.messageReceived ignores.
					if (sessionInfo != null)
						sessionInfo.setProtocol(protocol);
				}
				if (protocol == RtmpSessionInfo.PROTOCOL_HTTP)
				{
					// one message per complete request; the bytes of the next one wait in pending
					int len = 0;
					// Example: "GET /a HTTP/1.1\r\n\r\nGET /b" gives 19 for the first request
					// (headers only, no Content-Length), which is emitted, and "GET /b" is left in
					// pending.
					while ((len = requestLength(data)) > 0)
					{
						out.write(new RtmpRequestMessage(RtmpRequestMessage.TYPE_DATA, protocol, sessionInfo, Arrays.copyOfRange(data, 0, len)));
						data = Arrays.copyOfRange(data, len, data.length);
					}
					if (data.length > 0)
						pending = data;
					return;
				}
				// RTMP and RTSP bytes go on exactly as they arrived, with no framing; message
				// boundaries are left to the handler.
				out.write(new RtmpRequestMessage(RtmpRequestMessage.TYPE_DATA, protocol, sessionInfo, data));
			}
		};
	}

	/**
	 * The bytes of an HTTP request's line and headers up to and including the blank line that ends them, or -1 when
	 * that line is not among the first MAXHEADERSIZE bytes of data[0..len).
	 */
	public static int headerLength(byte[] data, int len)
	{
		int max = Math.min(len, MAXHEADERSIZE);
		// The scan for '\n' stops at the cap, but the look-ahead checks use len, so a terminator
		// whose first '\n' lies just inside the cap is still found.
		for (int i = 0; i < max; i++)
		{
			if (data[i] != '\n')
				continue;
			// A bare LF blank line, "\n\n", ends the headers at i + 2.
			if (i + 1 < len && data[i + 1] == '\n')
				return i + 2;
			// "\n\r\n" is the tail of "\r\n\r\n"; e.g. a '\n' at index 16 followed by "\r\n"
			// returns 19.
			if (i + 2 < len && data[i + 1] == '\r' && data[i + 2] == '\n')
				return i + 3;
		}
		return -1;
	}

	/** The length of the complete HTTP request (headers and Content-Length bytes of body) at the start of data, or -1. */
	private static int requestLength(byte[] data)
	{
		int headerLen = headerLength(data, data.length);
		if (headerLen < 0)
			return -1;
		int contentLength = 0;
		// Only the header part is decoded; when several Content-Length lines exist the last wins,
		// and 0 is used when there is none.
		for (String line : new String(data, 0, headerLen, StandardCharsets.ISO_8859_1).split("\r?\n"))
		{
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
				contentLength = Integer.parseInt(line.substring(colon + 1).trim());
		}
		// Example: headerLen 120 and Content-Length 30 need 150 bytes; with 140 bytes present it
		// returns -1 and the decoder keeps waiting.
		return data.length >= headerLen + contentLength ? headerLen + contentLength : -1;
	}

	/**
	 * Decides from the first byte, then the request line, then the headers; UNKNOWN tells the
	 * decoder to wait for more bytes.
	 */
	public static int detectProtocol(byte[] data)
	{
		if (data.length == 0)
			return RtmpSessionInfo.PROTOCOL_UNKNOWN;
		// A first byte of 0x03 or 0x06 selects RTMP and '$' selects RTSP, with no further checks.
		if (data[0] == 0x03 || data[0] == 0x06)
			return RtmpSessionInfo.PROTOCOL_RTMP;
		if (data[0] == '$')
			return RtmpSessionInfo.PROTOCOL_RTSP;

		// Once 16384 bytes are buffered, a missing line end or header end no longer means wait:
		// the decision uses what is there and falls back to HTTP.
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
		// A GET or POST whose headers include x-sessioncookie in any case marks RTSP tunnelled
		// over HTTP; the leading '\n' in the search means the header must start a line below the
		// request line.
		if ((get || line.startsWith("POST ")) && head.substring(0, headerEnd).toLowerCase().contains("\nx-sessioncookie:"))
			return get ? RtmpSessionInfo.PROTOCOL_RTSPHTTPGET : RtmpSessionInfo.PROTOCOL_RTSPHTTPPOST;
		return RtmpSessionInfo.PROTOCOL_HTTP;
	}
}
