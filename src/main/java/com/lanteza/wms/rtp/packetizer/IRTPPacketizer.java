/*
 * Defines how server media packets become RTP: extractStreamInfo and getDescribeInfo feed track
 * setup and the SDP, and handlePacket adds RTP packets to a list and returns the next sequence
 * number.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public interface IRTPPacketizer
{
	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfig);

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfig, int sdpLocation, int timescale);

	public int handlePacket(RTPTrack track, AMFPacket packet, int sequence, List<byte[]> rtpPackets);
}
