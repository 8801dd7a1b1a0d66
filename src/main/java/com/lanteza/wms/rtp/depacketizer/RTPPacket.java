/*
 * Gathers the byte fragments of one media frame and writes them to the track's media stream behind
 * a short header. The payload is the fragments joined in order. For codec 7 the payload is read as
 * 4-byte big-endian length-prefixed NAL units, both to find parameter sets for codec configuration
 * and to choose the frame type. Type 9 goes through the stream's video calls and any other type
 * through its audio calls, under the stream's monitor.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public class RTPPacket
{
	private int type = 9;
	private int codec = 7;
	private int frameType = 1;
	private long timecode = 0;
	private long timeoffset = 0;
	private boolean debugLog = false;
	/**
	 * Fragments keep references to the caller's buffers, so those bytes must stay unchanged until
	 * write has run.
	 */
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public void setType(int type)
	{
		this.type = type;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void clearFragments()
	{
		fragments.clear();
	}

	int getType()
	{
		return type;
	}

	int getCodec()
	{
		return codec;
	}

	/**
	 * Copies every fragment into one new array sized to their total length; each write and each
	 * getH264CodecConfigInfo call builds the array again.
	 */
	private byte[] getPayload()
	{
		int size = 0;
		for (RTPPacketFragment fragment : fragments)
			size += fragment.getLen();
		byte[] payload = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), payload, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return payload;
	}

	/**
	 * Reads 4-byte big-endian length prefixes. It stops at the first length that is zero or
	 * negative or runs past the end, and it ignores a tail shorter than 4 bytes. Example: 00 00 00
	 * 02 65 88 yields one 2-byte unit.
	 */
	private static List<byte[]> getNALUs(byte[] payload)
	{
		List<byte[]> nalus = new ArrayList<byte[]>();
		int pos = 0;
		while (pos + 4 <= payload.length)
		{
			int len = ((payload[pos] & 0xFF) << 24) | ((payload[pos + 1] & 0xFF) << 16) | ((payload[pos + 2] & 0xFF) << 8) | (payload[pos + 3] & 0xFF);
			pos += 4;
			if (len <= 0 || pos + len > payload.length)
				break;
			byte[] nalu = new byte[len];
			System.arraycopy(payload, pos, nalu, 0, len);
			nalus.add(nalu);
			pos += len;
		}
		return nalus;
	}

	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		for (byte[] nalu : getNALUs(getPayload()))
		{
			// The low five bits of a unit's first byte give its type. The first type 7 unit is
			// kept, and every type 8 unit is collected.
			int nalType = nalu[0] & 0x1F;
			if (nalType == 7 && info.sps == null)
				info.sps = nalu;
			else if (nalType == 8)
				info.ppss.add(nalu);
		}
		// Null unless both a type 7 unit and at least one type 8 unit were found.
		return info.sps == null || info.ppss.size() == 0 ? null : info;
	}

	public void write(RTPTrack track, long timecode)
	{
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		// Nothing is written, not even metadata, while no media stream is attached.
		if (stream == null)
			return;
		byte[] payload = getPayload();
		byte[] header;
		if (type == 9)
		{
			int packetFrameType = frameType;
			if (codec == 7)
			{
				// For codec 7 the configured frameType is ignored: the value is 1 if any unit has
				// type 5, and 2 otherwise.
				packetFrameType = 2;
				for (byte[] nalu : getNALUs(payload))
				{
					if ((nalu[0] & 0x1F) == 5)
						packetFrameType = 1;
				}
				// Five-byte header: byte 0 holds the frame type and codec, byte 1 is 1, and bytes
				// 2 to 4 hold timeoffset as a 24-bit big-endian value. For example, 0x000102 gives
				// 00 01 02, and bits above 24 are dropped.
				header = new byte[5];
				header[1] = 1;
				header[2] = (byte)((timeoffset >> 16) & 0xFF);
				header[3] = (byte)((timeoffset >> 8) & 0xFF);
				header[4] = (byte)(timeoffset & 0xFF);
			}
			else
				header = new byte[1];
			// The frame type goes in the high nibble and the codec in the low nibble; for example,
			// 1 and 7 give 0x17.
			header[0] = (byte)((packetFrameType << 4) | (codec & 0x0F));
		}
		else
		{
			// Non-video header: the codec goes in the high nibble and frameType in the low nibble,
			// with a second byte of 1 for codec 10. For example, codec 10 with frameType 15 gives
			// AF 01.
			header = new byte[codec == 10 ? 2 : 1];
			header[0] = (byte)((codec << 4) | (frameType & 0x0F));
			if (codec == 10)
				header[1] = 1;
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write["+track.getTrackId()+"]: type:"+type+" codec:"+codec+" tc:"+timecode+" size:"+(header.length + payload.length));
		// Runs before the packet data is added, outside the stream's monitor.
		rtpStream.checkSendMetadata(timecode);
		// The size, timecode, start and data calls run as one unit under the stream's monitor, so
		// other writers that lock the same stream cannot interleave between them.
		synchronized(stream)
		{
			if (type == 9)
			{
				stream.setVideoSize(header.length + payload.length);
				stream.setVideoTC(timecode);
				stream.startVideoPacket();
				stream.addVideoData(header, 0, header.length);
				stream.addVideoData(payload, 0, payload.length);
			}
			else
			{
				stream.setAudioSize(header.length + payload.length);
				stream.setAudioTC(timecode);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(payload, 0, payload.length);
			}
		}
	}

	/**
	 * Shallow copy: the fragment list is new, but it shares the same fragment objects and their
	 * buffers.
	 */
	public RTPPacket clone()
	{
		RTPPacket ret = new RTPPacket();
		ret.type = type;
		ret.codec = codec;
		ret.frameType = frameType;
		ret.timecode = timecode;
		ret.timeoffset = timeoffset;
		ret.debugLog = debugLog;
		ret.fragments.addAll(fragments);
		return ret;
	}
}
