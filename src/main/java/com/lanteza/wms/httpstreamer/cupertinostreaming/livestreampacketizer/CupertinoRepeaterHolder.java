/*
 * Encodes and decodes the messages a repeater sends to carry live chunk events: the start and end
 * of a chunk, a TS packet holder, a reset, and a text message, with audio variants of start, end
 * and TS. serialize writes a common header of length, version, type, timecode, sequence and chunk
 * id, followed by fields specific to the type. Any TS payload is left as a reference to the
 * holder's block, offset and length instead of being written into the header. deserialize reads
 * that layout back from one buffer that holds the header followed by the payload. The constructors
 * fill the fields for START, END, TS and RESET, and createRepeaterMessage builds a text message.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes are written as one byte. Each audio variant is its video counterpart plus 10, and
	 * 100 marks a text message.
	 */
	public static final int REPEATER_START 		= 1;
	public static final int REPEATER_END 		= 2;
	public static final int REPEATER_TS 		= 3;
	public static final int REPEATER_RESET 		= 4;
	public static final int REPEATER_AUDIOSTART = 11;
	public static final int REPEATER_AUDIOEND 	= 12;
	public static final int REPEATER_AUDIOTS 	= 13;
	public static final int REPEATER_MSG 		= 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Defaults to empty; serialize writes it with writeUTF for both start types.
	 */
	private String encUrl = "";
	/**
	 * Null means none; serialize then writes a zero length, and deserialize leaves it null.
	 */
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder()
	{
		
	}
	
	/**
	 * Builds a video START; an audio start needs setRepeaterType afterwards.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		repeaterType = REPEATER_START;
	}
	
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * Takes the message timecode from the TS holder.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}
	
	/**
	 * A reset carries only the sequence; chunk id and timecode stay 0.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Reads a message from blen bytes at boffset. Returns null if reading throws, and a message
	 * with type 0 when blen is under 4 or the stored header length exceeds the bytes that follow
	 * it.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int boffset, int blen)
	{
		CupertinoRepeaterHolder message = new CupertinoRepeaterHolder();
		
		try
		{
			if (blen >= 4)
			{
				int pos = 0;
		        // The first two bytes give the header length excluding themselves, as serialize
		        // patches them.
		        int headerLen = BufferUtils.byteArrayToInt(buffer, boffset+pos, 2);
		        pos += 2;
		        
		        // For example, blen 30 with a stored length of 37 fails here, since only 28 bytes
		        // follow.
		        if (headerLen > (blen-pos))
		        {
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: Bad header size: "+headerLen+":"+blen);
		        }
		        else
		        {
			        ByteArrayInputStream bis = new ByteArrayInputStream(buffer, boffset+pos, headerLen);
			        DataInputStream dis = new DataInputStream(bis);
			        // pos now points past the header, at the TS payload if there is one.
			        pos += headerLen;
			        
			        dis.readByte(); // version
			        message.repeaterType = dis.readByte();
			        message.timecode = dis.readLong();
			        message.sequence = dis.readLong();
			        message.chunkId = dis.readInt();
			        
			        // END, AUDIOEND and RESET carry nothing beyond the common header, so no case
			        // reads more for them.
			        switch(message.repeaterType)
			        {
			        	case REPEATER_START:
			        	case REPEATER_AUDIOSTART:
			        		message.streamMode = dis.readInt();
			        		message.videoCodec = dis.readInt();
			        		message.audioCodec = dis.readInt();
			        		message.encUrl = dis.readUTF();
			        		// A zero or negative length leaves encRepeaterBytes null.
			        		short encRepeaterLen = dis.readShort(); 
			        		if (encRepeaterLen > 0)
			        		{
			        			message.encRepeaterBytes = new byte[encRepeaterLen];
			        			dis.read(message.encRepeaterBytes);
			        		}
			        		break;
			        		
			        	case REPEATER_TS:
			        	case REPEATER_AUDIOTS:
			        		int type = dis.readByte();
			        		long timecode90 = dis.readLong();
			        		dis.readInt(); // duration
			        		int codec = dis.readByte();
			        		dis.readByte(); // key frame flag
			        		// The payload is everything after the header, at boffset+pos with
			        		// blen-pos bytes. For example, a 39-byte TS header in a 1039-byte
			        		// buffer at offset 0 leaves 1000 payload bytes starting at 39.
			        		message.holder = new CupertinoTSHolder(type, codec, buffer, boffset+pos, blen-pos, message.timecode, timecode90);
			        		break;
			        		
			        	case REPEATER_MSG:
			        		message.repeaterMessage = dis.readUTF();
			        		break;
			        }
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: "+e.toString());	
			message = null;
		}
		
		return message;
	}
	
	/**
	 * Only the type and text are set; sequence, chunk id and timecode stay 0.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String msg)
	{
		CupertinoRepeaterHolder message = new CupertinoRepeaterHolder();
		message.setRepeaterType(REPEATER_MSG);
		message.setRepeaterMessage(msg);
		return message;
	}
	
	/**
	 * Returns the header bytes and, for TS types, the holder's block, offset and length as the
	 * payload. The header fields are set only if writing succeeds; on failure the error is logged
	 * and the result is returned without them.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized sholder = new CupertinoRepeaterHolderSerialized();
		
		sholder.timecode = timecode;
		sholder.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			// Placeholder, patched once the total length is known.
			dos.writeShort(0);			// length
			dos.writeByte(1);			// version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			
			switch(repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIOSTART:
					// All start, end and TS variants mark the serialized type as 9; reset and text
					// messages keep the repeater type.
					sholder.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					if (encRepeaterBytes != null)
					{
						// The length is written as a short, the same form deserialize reads back.
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
						dos.writeShort(0);
					break;
					
				case REPEATER_END:
				case REPEATER_AUDIOEND:
					sholder.type = 9;
					break;
					
				case REPEATER_TS:
				case REPEATER_AUDIOTS:
					sholder.type = 9;
					dos.writeByte(holder.getType());
					dos.writeLong(holder.getTimecode90());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					// The payload is not written to the header stream; the result refers to the
					// holder's block instead.
					sholder.data = holder.getBlock();
					sholder.doffset = holder.getOffset();
					sholder.dlen = holder.getLen();
					break;
					
				case REPEATER_RESET:
					break;
					
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] buffer = bos.toByteArray();
			int packetLen = buffer.length;
			// Stores the length minus the two length bytes, e.g. a 39-byte TS header stores 37 and
			// a 24-byte END header stores 22. deserialize relies on this.
			BufferUtils.intToByteArray(packetLen-2, buffer, 0, 2);
			sholder.header = buffer;
			sholder.hoffset = 0;
			sholder.hlen = packetLen;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.serialize: "+e.toString());
		}
		
		return sholder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(CupertinoTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

}
