/*
 * Counts connections: current holds the open accepted ones, and totalAccepted and totalRejected
 * are running totals. Every method synchronizes on the counter.
 */
package com.lanteza.wms.client;

import java.util.Date;

public class ConnectionCounterSimple
{
	protected long current = 0;
	protected long totalAccepted = 0;
	protected long totalRejected = 0;

	public synchronized void incrementAccept(ConnectionHolder holder, Date time, long millis)
	{
		current++;
		totalAccepted++;
	}

	public synchronized void incrementReject(ConnectionHolder holder, int reason, Date time, long millis)
	{
		totalRejected++;
	}

	public synchronized void decrement(ConnectionHolder holder, boolean rejected, Date time, long millis)
	{
		// A rejected connection never raised current, so it leaves current alone. For example,
		// accept, reject, then decrement(false) gives 0.
		if (!rejected)
			current--;
	}

	public synchronized long getCurrent()
	{
		return current;
	}
}
