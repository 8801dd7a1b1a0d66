/*
 * Callbacks a ConnectionCounter makes to its listeners on accept, reject and disconnect, with each
 * time as a Date and in milliseconds.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date time, long millis);

	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int reason, Date time, long millis);

	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean rejected, Date time, long millis);
}
