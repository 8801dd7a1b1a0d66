/*
 * Hands out UDP port pairs (n, n+1) with an even n from a range, and records each pair by its even
 * base; every method is synchronized, so the scan and the used set change together.
 */
package com.lanteza.wms.rtp.transport;

import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	private int minPort = 6970;
	private int maxPort = 9999;
	private int nextPort = 6970;
	private Set<Integer> usedPorts = new HashSet<Integer>();

	public synchronized void setRange(int minPort, int maxPort)
	{
		this.minPort = minPort + (minPort % 2);
		this.maxPort = maxPort;
		this.nextPort = this.minPort;
	}

	/**
	 * Scans round-robin from nextPort, trying each base in range at most once, and returns -1 when
	 * all are taken; e.g. range 6970-6973 gives 6970, then 6972, then -1.
	 */
	public synchronized int acquirePortPair()
	{
		int count = (maxPort - minPort) / 2 + 1;
		for (int i = 0; i < count; i++)
		{
			int port = nextPort;
			nextPort += 2;
			if (nextPort + 1 > maxPort)
				nextPort = minPort;
			if (port + 1 <= maxPort && !usedPorts.contains(port))
			{
				usedPorts.add(port);
				return port;
			}
		}
		return -1;
	}

	public synchronized void acquirePortPair(int port)
	{
		usedPorts.add(port - (port % 2));
	}

	public synchronized void releasePortPair(int port)
	{
		usedPorts.remove(port - (port % 2));
	}
}
