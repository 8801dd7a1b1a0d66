/*
 * Gives access to the server's connection counter.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.client.ConnectionCounter;

public interface IServer
{
	public ConnectionCounter getConnectionCounter();
}
