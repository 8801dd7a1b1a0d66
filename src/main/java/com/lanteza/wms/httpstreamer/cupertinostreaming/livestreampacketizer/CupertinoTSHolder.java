/*
 * Carries one media frame for TS packing: its type, its codec (-1 until given), a slice of a byte
 * array given as block, offset and len, and two timecodes. The setters can point the slice
 * elsewhere after construction. dataLen and the key flag are set separately, and duration can only
 * be read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	private int duration = 0;
	private int dataLen = 0;
	private boolean isKey = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		// Stores the caller's array itself, so later writes to that array show through getBlock.
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return this.type;
	}

	public int getCodec()
	{
		return this.codec;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public long getTimecode90()
	{
		return this.timecode90;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public byte[] getBlock()
	{
		return this.block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return this.len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public int getDataLen()
	{
		return this.dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return this.isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
}
