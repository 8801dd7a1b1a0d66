/*
 * Video buffer callbacks for a track: startVideoBuffer takes the packet length and pts/dts,
 * addToVideoBuffer appends a byte range, and flushVideoBuffer ends the buffer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface ITranscode
{
	public void addToVideoBuffer(RTPTrack track, byte[] buffer, int offset, int len, boolean flush);

	public void flushVideoBuffer(RTPTrack track);

	public void startVideoBuffer(RTPTrack track, int packetLen, long pts, long dts, boolean noTimestamps);
}
