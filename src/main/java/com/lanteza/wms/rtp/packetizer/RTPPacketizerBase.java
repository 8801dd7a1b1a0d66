/*
 * Shared base for packetizers. It holds the payload type and a random SSRC and builds RTP fixed
 * headers, converting millisecond timecodes to media clock ticks.
 */
package com.lanteza.wms.rtp.packetizer;

import java.security.SecureRandom;

import com.lanteza.util.BufferUtils;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int MAXPACKETSIZE = 1400;
	public static final int RTPHEADERSIZE = 12;

	protected int payloadType = 96;
	protected long ssrc = new SecureRandom().nextInt() & 0xffffffffL;

	/**
	 * Scales milliseconds to the clock rate and wraps at 2^32, e.g. 1000 ms at 90000 gives 90000.
	 */
	public static long toRTPTime(long timecode, int timescale)
	{
		return (timecode * (long)timescale / 1000L) % 0x100000000L;
	}

	protected byte[] createRTPPacket(int payloadLen, int sequence, long rtpTime, boolean marker)
	{
		byte[] buf = new byte[RTPHEADERSIZE + payloadLen];
		// Sets version 2 with no padding, extension or CSRCs; the marker bit shares byte 1 with
		// the 7-bit payload type.
		buf[0] = (byte)0x80;
		buf[1] = (byte)((marker ? 0x80 : 0x00) | (payloadType & 0x7f));
		BufferUtils.intToByteArray(sequence & 0xffff, buf, 2, 2);
		BufferUtils.longToByteArray(rtpTime & 0xffffffffL, buf, 4, 4);
		BufferUtils.longToByteArray(ssrc, buf, 8, 4);
		return buf;
	}
}
