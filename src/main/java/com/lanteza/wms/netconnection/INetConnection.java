/*
 * Connection interface that gives an id and a stream type and registers and unregisters media
 * streams.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.stream.IMediaStream;

public interface INetConnection
{
	public int getNetConnectionId();

	public String getStreamType();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);
}
