/*
 * Keeps a process-wide map from URL to the sessions open for it, and every access synchronizes on
 * that map. Adding a session that is already listed does nothing. Removing the last session of a
 * URL drops that URL's entry, so the map never holds an empty list.
 */
package com.lanteza.wms.mediacaster.rtp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	private static Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String url, IoSession session)
	{
		synchronized (sessions)
		{
			List<IoSession> urlSessions = sessions.get(url);
			if (urlSessions == null)
			{
				urlSessions = new ArrayList<IoSession>();
				sessions.put(url, urlSessions);
			}
			if (!urlSessions.contains(session))
				urlSessions.add(session);
		}
	}

	public static void removeSession(String url, IoSession session)
	{
		synchronized (sessions)
		{
			List<IoSession> urlSessions = sessions.get(url);
			if (urlSessions == null)
				return;
			urlSessions.remove(session);
			if (urlSessions.isEmpty())
				sessions.remove(url);
		}
	}
}
