/*
 * Collects the responses produced while handling RTSP requests and writes them, in the order
 * added, to the wrapped RTMP response's output stream.
 */
package com.lanteza.wms.rtsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize() throws IOException
	{
		for (RTSPResponseMessage message : messages)
			response.getOutputStream().write(message.serialize());
		// Clearing after writing keeps a later serialize call from sending the same responses
		// again.
		messages.clear();
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
