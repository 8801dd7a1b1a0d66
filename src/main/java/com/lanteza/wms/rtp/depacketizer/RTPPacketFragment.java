/*
 * A fixed view of len bytes starting at offset in a buffer that is kept by reference, not copied;
 * all three values are set only in the constructor.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPPacketFragment
{
	private byte[] buffer;
	private int offset;
	private int len;

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
