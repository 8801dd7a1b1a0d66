/*
 * Receives the bytes buf[off] up to buf[off + len] of one message, together with the sender's
 * address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress from, byte[] buf, int off, int len);
}
