package com.lanteza.wms.request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;

	public static byte[] serverHandshakeResponseKey = null;
	public static byte[] clientHandshakeSignKey = null;
	public static byte[] clientHandshakeResponseKey = null;
	public static String magicStrServer = null;
	public static String magicStrPlayer = null;
	public static String dhpKeyStr = null;

	private static Random random = new Random();

	public static void initHandshake()
	{
	}

	/**
	 * Advances the plain handshake with the bytes of this read (C0+C1, then C2; either may be split over reads,
	 * the partial data waits in the session info's leftovers). Returns the bytes that follow C2, or null.
	 * A C1 that asks for the digest handshake gets the plain answer too: its keys come only with a licence.
	 */
	public static RtmpLeftover handshake(RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response) throws IOException
	{
		byte[] data = request.getBody().array();
		int len = request.getBody().limit();
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte[] joined = new byte[leftover.len + len];
			System.arraycopy(leftover.buffer, leftover.offset, joined, 0, leftover.len);
			System.arraycopy(data, 0, joined, leftover.len, len);
			data = joined;
			len = joined.length;
		}

		int pos = 0;
		if (sessionInfo.getHandshakeState() == RtmpSessionInfo.HANDSHAKE_C0C1 && len >= 1 + HANDSHAKE_SIZE)
		{
			OutputStream out = response.getOutputStream();
			out.write(0x03);
			byte[] s1 = new byte[HANDSHAKE_SIZE];
			random.nextBytes(s1);
			int time = (int) System.currentTimeMillis();
			for (int i = 0; i < 8; i++)
				s1[i] = i < 4 ? (byte) (time >>> (24 - 8 * i)) : 0;
			out.write(s1);
			out.write(data, 1, HANDSHAKE_SIZE);
			pos = 1 + HANDSHAKE_SIZE;
			sessionInfo.setHandshakeState(RtmpSessionInfo.HANDSHAKE_C2);
		}
		if (sessionInfo.getHandshakeState() == RtmpSessionInfo.HANDSHAKE_C2 && len - pos >= HANDSHAKE_SIZE)
		{
			pos += HANDSHAKE_SIZE;
			sessionInfo.setHandshakeState(RtmpSessionInfo.HANDSHAKE_DONE);
		}

		if (pos >= len)
			return null;
		RtmpLeftover rest = new RtmpLeftover();
		rest.buffer = data;
		rest.offset = pos;
		rest.len = len - pos;
		if (sessionInfo.getHandshakeState() == RtmpSessionInfo.HANDSHAKE_DONE)
			return rest;
		sessionInfo.addLeftover(rest);
		return null;
	}
}
