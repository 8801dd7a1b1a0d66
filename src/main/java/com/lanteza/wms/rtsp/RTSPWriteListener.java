/*
 * A MINA filter that adds the size of each sent RtmpResponseMessage listing this filter among its
 * response listeners to a running byte count; every message is passed on.
 */
package com.lanteza.wms.rtsp;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.server.RtmpResponseMessage;

public class RTSPWriteListener extends IoFilterAdapter
{
	private long bytesWritten = 0;

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (message instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage response = (RtmpResponseMessage) message;
			if (response.getResponseListeners().contains(this))
			{
				synchronized (this)
				{
					bytesWritten += response.size();
				}
			}
		}
		nextFilter.messageSent(session, message);
	}
}
