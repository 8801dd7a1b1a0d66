/*
 * Reads bit fields most significant bit first from a byte range, starting at bit zero of offset;
 * any read past offset + len throws IndexOutOfBoundsException.
 */
package com.lanteza.util;

public class BitReader
{
	private byte[] data;
	private int bitPos;
	private int bitEnd;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.bitPos = offset * 8;
		this.bitEnd = (offset + len) * 8;
	}

	public void skip(int count)
	{
		if (bitPos + count > bitEnd)
			throw new IndexOutOfBoundsException("end of data");
		bitPos += count;
	}

	public int getInt(int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			if (bitPos >= bitEnd)
				throw new IndexOutOfBoundsException("end of data");
			value = (value << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
			bitPos++;
		}
		return value;
	}

	/**
	 * Exp-Golomb decode: counts leading zero bits up to the first 1, then reads that many more
	 * bits; "00111" gives zeros = 2, then 3 + 3 = 6.
	 */
	public int getUE()
	{
		int zeros = 0;
		while (getInt(1) == 0)
			zeros++;
		return ((1 << zeros) - 1) + getInt(zeros);
	}

	/**
	 * Maps the unsigned code to a signed one: 0→0, 1→1, 2→-1, 3→2, 4→-2.
	 */
	public int getSE()
	{
		int v = getUE();
		return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
	}
}
