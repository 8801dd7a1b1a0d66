/*
 * Turns media packets into RTP packets for one RTP stream. addPacket collects live packets in a
 * list under that list's own lock. Each play() call takes every buffered packet, and for a stream
 * that is not live adds file packets read up to a throttled timecode. It then packetizes each
 * packet by its track and sends the result either on the track's RTP port or framed on the given
 * OutputStream. Sequence numbers and VOD throttling share lock, which is the player itself unless
 * setLock replaces it.
 */
package com.lanteza.wms.stream.rtp;

import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.vhost.IVHost;

public class RTPPlayer
{
	private Object lock = this;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	/**
	 * Each starts at a random value from 0 to 65535; every packetizer call returns the next value,
	 * which replaces this one.
	 */
	private int videoSequence = new SecureRandom().nextInt(0x10000);
	private int audioSequence = new SecureRandom().nextInt(0x10000);
	/**
	 * -1 until the first VOD play; at that point play() starts throttling from the stream's VOD
	 * start timecode.
	 */
	private long vodStartTimecode = -1L;
	private long vodStartTime = 0L;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextVideoSequence()
	{
		synchronized(lock)
		{
			return videoSequence;
		}
	}

	public int getNextAudioSequence()
	{
		synchronized(lock)
		{
			return audioSequence;
		}
	}

	public void addPacket(AMFPacket packet)
	{
		synchronized(packets)
		{
			packets.add(packet);
		}
	}

	public void clear()
	{
		synchronized(packets)
		{
			packets.clear();
		}
	}

	private List<AMFPacket> readVODPackets(IMediaReader mediaReader, long maxTimecode)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(maxTimecode);
		// A fresh cursor limits the reader to maxTimecode; the write results and the eight-entry
		// stats array are thrown away.
		mediaReader.writePackets(ret, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		return ret;
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int ms)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return new ArrayList<AMFPacket>();
		// The reader's position is saved and restored, so a peek leaves it where it was.
		IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
		List<AMFPacket> ret = readVODPackets(mediaReader, rtpStream.getVODLastTimeTC() + ms);
		mediaReader.setStreamPosition(streamPosition);
		return ret;
	}

	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodStartTimecode = timecode;
			vodStartTime = System.currentTimeMillis();
		}
	}

	public void play(RTPStream rtpStream, OutputStream out, long[] packetStats)
	{
		List<AMFPacket> work = null;
		synchronized(packets)
		{
			work = new ArrayList<AMFPacket>(packets);
			packets.clear();
		}
		synchronized(lock)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (!rtpStream.isLive() && mediaReader != null)
			{
				if (vodStartTimecode < 0)
					resetVODThrottling(rtpStream.getVODStartTimeTC());
				// The reader may run 1000 ms ahead of real time. Starting at timecode 5000,
				// maxTimecode is 8500 after 2500 ms. A positive play length caps this value, and
				// packets are read only past the last timecode already read.
				long maxTimecode = vodStartTimecode + (System.currentTimeMillis() - vodStartTime) + 1000L;
				long playLen = rtpStream.getVODPlayLen();
				if (playLen > 0 && maxTimecode > playLen)
					maxTimecode = playLen;
				if (maxTimecode > rtpStream.getVODLastTimeTC())
				{
					work.addAll(readVODPackets(mediaReader, maxTimecode));
					rtpStream.setVODLastTimeTC(maxTimecode);
				}
			}
			for (AMFPacket packet : work)
			{
				// A stream-wide track takes every packet; otherwise audio and video go to their
				// own tracks, and packets of other types are skipped.
				RTPTrack track = rtpStream.getStreamTrack();
				if (track == null)
					track = packet.getType() == IVHost.CONTENTTYPE_AUDIO ? rtpStream.getAudioTrack() : packet.getType() == IVHost.CONTENTTYPE_VIDEO ? rtpStream.getVideoTrack() : null;
				if (track == null)
					continue;
				IRTPPacketizer packetizer = track.getRTPPacketizer();
				if (packetizer == null)
					continue;
				List<byte[]> rtpPackets = new ArrayList<byte[]>();
				if (packet.getType() == IVHost.CONTENTTYPE_VIDEO)
					videoSequence = packetizer.handlePacket(track, packet, videoSequence, rtpPackets);
				else
					audioSequence = packetizer.handlePacket(track, packet, audioSequence, rtpPackets);
				for (byte[] rtpPacket : rtpPackets)
				{
					send(track, out, rtpPacket);
					if (packetStats != null && packetStats.length > 0)
						packetStats[0] += rtpPacket.length;
				}
			}
		}
	}

	private void send(RTPTrack track, OutputStream out, byte[] rtpPacket)
	{
		try
		{
			if (track.getRTPPort() != null)
				track.getRTPPort().sendResponse(rtpPacket, 0, rtpPacket.length, track.getRTPDestinationAddress());
			else if (out != null && track.getRTPInPortNum() >= 0)
			{
				// The header is '$', the channel number, then the length with the high byte first;
				// a 1400-byte packet gets 0x05 0x78.
				byte[] header = new byte[] { '$', (byte)track.getRTPInPortNum(), (byte)(rtpPacket.length >> 8), (byte)rtpPacket.length };
				out.write(header);
				out.write(rtpPacket);
			}
		}
		catch (Exception e)
		{
			// A failed send is logged, and play() goes on with the next packet.
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.send: " + e.toString());
		}
	}
}
