/*
 * Tracks the RTP sequence number from bytes 2 and 3 of each packet and feeds it into a
 * RolloverLong built with 16. Packets under 4 bytes are ignored, and longValue returns the
 * RolloverLong's current value.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private RolloverLong seq = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack track, byte[] packet, int offset, int len)
	{
		if (len >= 4)
			seq.set(BufferUtils.byteArrayToInt(packet, offset + 2, 2));
	}

	public long longValue()
	{
		return seq.get();
	}
}
