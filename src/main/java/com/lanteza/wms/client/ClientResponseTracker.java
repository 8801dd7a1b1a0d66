package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Information kept with one write on the client's session (per stream: what was sent in it), its
 * size in bytes and how many of them have been sent.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 1;
	private long sent = 0;

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public long getSize()
	{
		return size;
	}

	public long getSent()
	{
		return sent;
	}

	void setSize(long size)
	{
		this.size = size > 0 ? size : 1;
	}

	void setSent(long sent)
	{
		this.sent = sent;
	}
}
