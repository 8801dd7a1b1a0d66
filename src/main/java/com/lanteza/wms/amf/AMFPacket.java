/*
 * Holds one message's header values and payload bytes; the payload is filled either by repeated
 * addData calls or in one step from a ByteBuffer, and size tracks the valid length of the byte
 * array.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = new byte[0];
	private int level = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public int getSrc()
	{
		return src;
	}

	public int getSize()
	{
		return size;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		// Grows the array to exactly the needed length, so each append past capacity copies; e.g.
		// from the empty default, adding 10 then 5 bytes leaves level and size at 15.
		if (level + len > data.length)
			data = Arrays.copyOf(data, level + len);
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
		// size never shrinks, so a packet built with size 100 keeps 100 while fewer bytes have
		// been added.
		size = Math.max(size, level);
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		size = buffer.limit();
		level = size;
		// A backing array at offset 0 is shared, not copied, and may be longer than size; other
		// buffers are copied from index 0 to the limit, ignoring their position.
		if (buffer.hasArray() && buffer.arrayOffset() == 0)
			data = buffer.array();
		else
		{
			data = new byte[size];
			buffer.duplicate().position(0).get(data);
		}
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		// Masked to 0-255; throws if the payload is empty.
		return data[0] & 0xff;
	}

	public int getSecondByte()
	{
		return data[1] & 0xff;
	}
}
