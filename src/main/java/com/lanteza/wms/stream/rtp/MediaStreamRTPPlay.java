/*
 * A live player that puts packets into an RTPPlayer buffer instead of the client's response queue;
 * play() drains that buffer through the stream's RTPStream. startPlay queues no status or byte
 * messages and only clears the buffer before sending config.
 */
package com.lanteza.wms.stream.rtp;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

public class MediaStreamRTPPlay extends MediaStreamLivePlay
{
	private RTPPlayer rtpPlayer = new RTPPlayer();
	/**
	 * -1 lets every packet with a non-negative seq through; any lower seq is dropped.
	 */
	private long rtpTargetPacketSeq = -1L;

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public synchronized void setRTPTargetPacketSeq(long rtpTargetPacketSeq)
	{
		this.rtpTargetPacketSeq = rtpTargetPacketSeq;
	}

	public synchronized void startPlay()
	{
		isStarted = true;
		isPaused = false;
		waitKeyFrame = true;
		rtpPlayer.clear();
		sendConfig();
	}

	public synchronized void handlePacket(MediaStreamBase from, AMFPacket packet)
	{
		if (packet.getSeq() < rtpTargetPacketSeq)
			return;
		super.handlePacket(from, packet);
	}

	protected void sendPacket(AMFPacket packet, long timecode)
	{
		rtpPlayer.addPacket(packet);
	}

	public void play(OutputStream outStream, AMFObj workAMFObj, AMFObj workAMFVideoObj, AMFObj workAMFDataObj, long[] packetStats)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return;
		synchronized(this)
		{
			// A pause or a reset request empties the buffer and sets the key-frame wait. While
			// paused nothing is sent; a reset clears its flag and resends config.
			if (rtpStream.isPaused() || rtpStream.isResetPlayStream())
			{
				rtpPlayer.clear();
				waitKeyFrame = true;
				if (rtpStream.isPaused())
					return;
				rtpStream.setResetPlayStream(false);
				sendConfig();
			}
		}
		rtpPlayer.play(rtpStream, outStream, packetStats);
	}
}
