/*
 * Extends a counter that wraps at 2^bits into a continuing long value.
 */
package com.lanteza.util;

public class RolloverLong
{
	private long range;
	private long value = -1;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
	}

	public void set(long raw)
	{
		raw = raw & (range - 1);
		if (value < 0)
		{
			value = raw;
			return;
		}
		// The raw value is placed in the current cycle and then moved one cycle forward or back
		// when it jumps more than half a range; with bits 8, value 250 and raw 5 give 261.
		long base = value - (value & (range - 1));
		long candidate = base + raw;
		if (candidate - value > range / 2 && candidate >= range)
			candidate -= range;
		else if (value - candidate > range / 2)
			candidate += range;
		value = candidate;
	}

	public long get()
	{
		return value;
	}
}
