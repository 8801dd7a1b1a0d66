/*
 * Muxes FLV-style H.264 video and audio into MPEG-TS and carries the TS bytes in RTP payload type
 * 33 at a 90 kHz clock, with all media sharing one sequence. CupertinoTSPacketizer does the TS
 * muxing. This class adds the TS header on the first output and on video keyframes, and splits the
 * output into RTP packets made of whole TS packets.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class RTPPacketizerMPEGTS extends RTPPacketizerBase
{
	public static final int TIMESCALE = 90000;
	public static final int TSPACKETSIZE = 188;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * FLV codec ids; a video codec of 7 (AVC) makes audio wait in the buffer.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private boolean headerSent = false;
	/**
	 * Holds audio TS until the next AVC video packet is written out.
	 */
	private ByteArrayOutputStream pendingAudio = new ByteArrayOutputStream();

	public RTPPacketizerMPEGTS()
	{
		this.payloadType = 33;
	}

	/**
	 * Records codec ids from a sample packet and passes any codec config to the TS muxer before
	 * media arrives.
	 */
	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfig)
	{
		if (packet == null)
			return;
		if (packet.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			videoCodec = FLVUtils.getVideoCodec(packet);
			if (codecConfig != null)
				tsPacketizer.videoCodecConfigIngest(codecConfig);
		}
		else if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			audioCodec = FLVUtils.getAudioCodec(packet);
			if (codecConfig != null)
				tsPacketizer.audioPacketsToTS(Collections.singletonList(new CupertinoPacketHolder(codecConfig, 0)));
		}
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfig, int sdpLocation, int timescale)
	{
		return new RTPDescribeInfo(payloadType + "", TIMESCALE, 0, "a=rtpmap:" + payloadType + " MP2T/" + TIMESCALE + "\r\n");
	}

	// audio TS waits for the next video packet when there is video, so the one RTP stream keeps one sequence
	public int handlePacket(RTPTrack track, AMFPacket packet, int sequence, List<byte[]> rtpPackets)
	{
		long timecode = packet.getAbsTimecode();
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		byte[] es = null;
		// Only AVC packets longer than the 5-byte FLV video header are muxed; any other video
		// produces no output and leaves the sequence unchanged.
		if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && FLVUtils.getVideoCodec(packet) == 7 && packet.getSize() > 5)
		{
			if (FLVUtils.isVideoCodecConfig(packet))
			{
				tsPacketizer.videoCodecConfigIngest(packet);
				return sequence;
			}
			// The last argument scales the millisecond timecode by 90 into 90 kHz ticks.
			CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, 7, false, timecode, timecode * 90);
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
			es = tsPacketizer.videoPacketToTS(holder);
			if (es != null && (holder.isKey() || !headerSent))
				writeHeader(ts);
			// Buffered audio goes after any header but before the video data, and it is flushed
			// even when the video produced no TS.
			ts.writeBytes(pendingAudio.toByteArray());
			pendingAudio.reset();
		}
		else if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			es = tsPacketizer.audioPacketsToTS(Collections.singletonList(new CupertinoPacketHolder(packet, timecode * 90)));
			// When AVC video is present, audio is held back and returns the sequence unchanged; it
			// is sent later with the next video packet.
			if (es != null && videoCodec == 7)
			{
				pendingAudio.writeBytes(es);
				return sequence;
			}
			if (es != null && !headerSent)
				writeHeader(ts);
		}
		if (es != null)
			ts.writeBytes(es);
		byte[] data = ts.toByteArray();
		long rtpTime = toRTPTime(timecode, TIMESCALE);
		// Fits whole TS packets into each RTP packet: (1400-12)/188 = 7, so 1316 bytes. For
		// example, 3000 bytes of TS go out as 1316, 1316 and 368, all with the same timestamp and
		// no marker.
		int maxPayload = (MAXPACKETSIZE - RTPHEADERSIZE) / TSPACKETSIZE * TSPACKETSIZE;
		for (int pos = 0; pos < data.length; pos += maxPayload)
		{
			int len = Math.min(maxPayload, data.length - pos);
			byte[] buf = createRTPPacket(len, sequence, rtpTime, false);
			System.arraycopy(data, pos, buf, RTPHEADERSIZE, len);
			rtpPackets.add(buf);
			sequence = (sequence + 1) & 0xffff;
		}
		return sequence;
	}

	private void writeHeader(ByteArrayOutputStream ts)
	{
		ts.writeBytes(tsPacketizer.getTSHeader(videoCodec, audioCodec));
		headerSent = true;
	}
}
