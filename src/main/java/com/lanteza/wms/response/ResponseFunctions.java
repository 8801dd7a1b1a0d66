package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * A client's outbound queue. While the client's own request is processed (hold) added messages wait
 * and go out together at flush; at any other time (a publisher's packets for a player, say) add
 * writes them on the client's session at once. Messages leave in the order they were added.
 */
public class ResponseFunctions
{
	public static final int CHUNKSIZE = 128;

	private Client client = null;
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();
	private boolean held = false;

	public ResponseFunctions(Client client)
	{
		this.client = client;
	}

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
		if (!held)
			flush();
	}

	public synchronized void hold()
	{
		held = true;
	}

	/**
	 * Writes everything queued on the client's session and ends the hold. A message with doBreak
	 * starts a new session write.
	 */
	public synchronized void flush()
	{
		held = false;
		if (functions.isEmpty())
			return;
		IoSession session = client.getIoSession();
		if (session == null || session.isClosing())
		{
			functions.clear();
			return;
		}
		RtmpResponseMessage response = new RtmpResponseMessage();
		for (ResponseFunction function : functions)
		{
			if (function.doBreak && response.size() > 0)
			{
				session.write(response);
				response = new RtmpResponseMessage();
			}
			function.write(response.getOutputStream(), false, CHUNKSIZE);
		}
		functions.clear();
		if (response.size() > 0)
			session.write(response);
	}
}
