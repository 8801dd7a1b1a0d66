/*
 * Table of RTP sessions keyed by id, with table methods synchronized on the instance. It also
 * generates random ids that are not yet in the table.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.lanteza.wms.application.IApplicationInstance;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private Random random = new Random();

	public synchronized RTPSession getSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public synchronized String getNextSessionId()
	{
		String sessionId = null;
		// Masking off the sign bit keeps ids non-negative; for example, -5 becomes
		// 9223372036854775803. The loop repeats until the id is absent, but the id is not
		// reserved, so it is free only until another caller adds it.
		while (sessionId == null || sessions.containsKey(sessionId))
			sessionId = Long.toString(random.nextLong() & 0x7fffffffffffffffL);
		return sessionId;
	}

	public synchronized void addSession(RTPSession rtpSession)
	{
		// An existing entry with the same id is replaced.
		sessions.put(rtpSession.getSessionId(), rtpSession);
	}

	public synchronized RTPSession removeSession(String sessionId)
	{
		return sessions.remove(sessionId);
	}

	/**
	 * Not synchronized; it only forwards to the application instance's module callbacks and does
	 * not touch the table.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
	}
}
