/*
 * Holds one AMF packet with its timecodes and media flags, or a group of such holders collected
 * through addHolder. A group takes its packet and timecodes from its first member and its duration
 * from the span to its latest member. dataLen tracks the bytes the packet data will need, adding
 * five bytes for each audio packet of codec 10 to leave room for ADTS.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket			packet 			= null;
	/**
	 * Null until addHolder is first called; isGroup tests for exactly this.
	 */
	private List<CupertinoPacketHolder>	holders			= null;
	private long				timecode90		= 0;
	private long				timecode		= 0;
	private int					duration		= 0;
	private int					codec			= 0;
	private int					type			= 0;
	private boolean				isCodecConfig	= false;
	private boolean				isKey			= false;
	/**
	 * Number of added members that are not codec config.
	 */
	private int 				packetCount		= 0;
	private boolean 			forceFlush 		= false;
	private int 				dataLen 		= 0;

	public CupertinoPacketHolder()
	{
	
	}
	
	/**
	 * Counts the packet in dataLen without any codec-config check; isCodecConfig is still false
	 * here.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		if (packet != null)
			this.dataLen += extractDataSize(packet);
	}
	
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet 		= packet;
		this.type 			= type;
		this.codec 			= codec;
		this.isCodecConfig 	= isCodecConfig;
		this.timecode 		= timecode;
		this.timecode90		= timecode90;

		// Codec-config packets are left out of dataLen.
		if (packet != null && !isCodecConfig)
		{
			this.dataLen += extractDataSize(packet);
		}
	}
	
	private int  extractDataSize(AMFPacket packet)
	{
		int dataLen = packet.getSize();
		// Only packets of type 8 are checked for audio codec 10; such a 200-byte packet counts as
		// 205.
		if (packet.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10)
				dataLen += 5; // include room for ADTS
		}
		return dataLen;
	}
	
	public AMFPacket getPacket()
	{
		return this.packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	
	public long getTimecode()
	{
		return this.timecode;
	}
	
	public long getTimecode90()
	{
		return this.timecode90;
	}
	
	/**
	 * The first member sets the group's packet and timecodes. Each later member sets duration to
	 * its timecode minus the first member's, e.g. members at 1000, 1033 and 1066 leave 66.
	 * Codec-config members are stored and can still set duration, but they add nothing to
	 * packetCount or dataLen.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		
		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += extractDataSize(holder.getPacket());
		}
		
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
			this.duration = (int)(holder.timecode - this.timecode);
	}
	
	public boolean isGroup()
	{
		return (this.holders != null);
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public List<CupertinoPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public void setCodecConfig(boolean isCodecConfig)
	{
		this.isCodecConfig = isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return this.dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
}
