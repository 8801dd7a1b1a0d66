/*
 * Mutable state kept under one number: a message's type, source and size, a fill level counted
 * toward that size, and relative and absolute timecodes; setAbsTimecodeShort folds a 24-bit
 * timecode into the absolute value, carrying into the upper bits across a wrap.
 */
package com.lanteza.wms.amf;

public class AMFObj
{
	/**
	 * Width of the window on each side of the 24-bit wrap point used to detect a rollover.
	 */
	private static final long TIMEROLLOVERSLOP = 250L;

	private final int number;
	private final int objectEncoding;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private boolean longTimecode = false;
	private int byteContainerLevel = 0;
	private long timecode = 0;
	private long absTimecode = 0;

	public AMFObj(int number, int objectEncoding)
	{
		this.number = number;
		this.objectEncoding = objectEncoding;
	}

	public int getNumber()
	{
		return number;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full once the fill level reaches the size; with size 0 it is full at once.
		return byteContainerLevel >= size;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void setByteContainerLevel(int byteContainerLevel)
	{
		this.byteContainerLevel = byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * E.g. abs 0x1FFFF80 (low 0xFFFF80, within 250 of the wrap) and short 100: high 0x1000000
	 * gains 0x1000000, giving 0x2000064. Without a rollover the low 24 bits are simply replaced by
	 * the short value.
	 */
	public void setAbsTimecodeShort(long shortTimecode)
	{
		long low = absTimecode & 0xffffffL;
		long high = absTimecode - low;
		if (low >= 0x1000000L - TIMEROLLOVERSLOP && shortTimecode <= TIMEROLLOVERSLOP)
			high += 0x1000000L;
		absTimecode = high + shortTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}
}
