/*
 * Converts Unix milliseconds to 64-bit NTP timestamps, and builds a 28-byte RTCP sender report
 * with no report blocks.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	private static final long NTP_EPOCH_OFFSET = 2208988800000L;

	public static long toNtpTime(long ms)
	{
		long ntpMs = ms + NTP_EPOCH_OFFSET;
		long seconds = ntpMs / 1000;
		// The offset moves the time to the NTP epoch of 1900. The fraction is the millisecond
		// remainder scaled to units of 1/2^32 second; for example, 500 ms gives 0x80000000.
		long fraction = ((ntpMs % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTime, int packetCount, int octetCount)
	{
		byte[] report = new byte[28];
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// Byte 0x80 is RTP version 2 and type 200 is a sender report. Length 6 is the packet size
		// in 32-bit words minus one (28/4 − 1). The SSRC field is left zero.
		BufferUtils.longToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(0, report, 4, 4);
		BufferUtils.longToByteArray(ntpTime, report, 8, 8);
		BufferUtils.longToByteArray(rtpTime, report, 16, 4);
		BufferUtils.longToByteArray(packetCount, report, 20, 4);
		BufferUtils.longToByteArray(octetCount, report, 24, 4);
		return report;
	}
}
