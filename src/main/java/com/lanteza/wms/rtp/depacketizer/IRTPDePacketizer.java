/*
 * Contract for turning a track's incoming RTP and RTCP packets into stream data;
 * RTPDePacketizerList creates an instance, asks canHandle, and then calls init before returning
 * it.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem);

	public boolean canHandle(RTPTrack track);

	/**
	 * The packet bytes are packet[packetOffset] up to, but not including, packet[packetOffset +
	 * packetLength].
	 */
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int packetOffset, int packetLength);

	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int packetOffset, int packetLength);

	public void startup(RTPTrack track);

	public void shutdown(RTPTrack track);

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);
}
