/*
 * Issues unique random positive int ids and delays their reuse. Each issued id stays in ids until
 * releaseId queues it with a timestamp and a later doIdle finds it older than the timeout. All
 * state changes are synchronized on the instance.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;

import com.lanteza.wms.application.WMSProperties;

public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> ids = new HashSet<Integer>();
	private LinkedList<long[]> recycleDelay = new LinkedList<long[]>();
	private long randomIdGeneratorTimeout = 60000;

	public synchronized void init(WMSProperties properties)
	{
		randomIdGeneratorTimeout = properties.getPropertyLong("randomIdGeneratorTimeout", randomIdGeneratorTimeout);
	}

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt(MAX_VALUE - 1) + 1 yields 1 to MAX_VALUE - 1, so 0 is never issued; a draw
			// already in ids is retried.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			if (ids.add(new Integer(id)))
				return id;
		}
	}

	public synchronized void releaseId(int id)
	{
		recycleDelay.add(new long[] { id, System.currentTimeMillis() });
	}

	public synchronized void doIdle()
	{
		long now = System.currentTimeMillis();
		// The queue is in release order, so the loop stops at the first entry that is still too
		// young; with the default 60000 ms, an id released 30 s ago stays reserved.
		while (!recycleDelay.isEmpty() && (now - recycleDelay.getFirst()[1]) >= randomIdGeneratorTimeout)
			ids.remove(new Integer((int) recycleDelay.removeFirst()[0]));
	}

	public long getRandomIdGeneratorTimeout()
	{
		return randomIdGeneratorTimeout;
	}

	public synchronized int getRecycleSize()
	{
		return ids.size();
	}

	public synchronized int getRecycleDelaySize()
	{
		return recycleDelay.size();
	}
}
