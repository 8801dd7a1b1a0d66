/*
 * Holds running totals of messages and bytes in and out. add sums another counter or explicit
 * deltas into these totals; doSet overwrites all four totals with another counter's values.
 * Nothing here is synchronized.
 */
package com.lanteza.util;

public class IOPerformanceCounter
{
	private long messagesIn = 0;
	private long messagesOut = 0;
	private long bytesIn = 0;
	private long bytesOut = 0;

	public void add(IOPerformanceCounter counter)
	{
		messagesIn += counter.messagesIn;
		messagesOut += counter.messagesOut;
		bytesIn += counter.bytesIn;
		bytesOut += counter.bytesOut;
	}

	public void add(long messagesIn, long messagesOut, long bytesIn, long bytesOut)
	{
		this.messagesIn += messagesIn;
		this.messagesOut += messagesOut;
		this.bytesIn += bytesIn;
		this.bytesOut += bytesOut;
	}

	public void doSet(IOPerformanceCounter counter)
	{
		messagesIn = counter.messagesIn;
		messagesOut = counter.messagesOut;
		bytesIn = counter.bytesIn;
		bytesOut = counter.bytesOut;
	}
}
