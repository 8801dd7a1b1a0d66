/*
 * Pairs a client with an int connection type; counters, validators and listeners receive it.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(int connectionType, IClient client)
	{
		this.connectionType = connectionType;
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}
}
