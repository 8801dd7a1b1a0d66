package com.lanteza.wms.httpstreamer.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * The host port's HTTP provider for streaming. It takes requests for /application[/appInstance]/stream/file where
 * file is an HLS playlist (.m3u8), chunk (.ts, .aac, .mp3) or key (.m3u8key), finds the application instance and
 * its cupertino streamer context (the first of the application's HTTPStreamers that is one), and hands the request
 * to the client's session. Sessions are found by the id their URLs carry in the query string; a request without a
 * known id starts a new session, and a session with no request for SESSIONTIMEOUT milliseconds is ended. Other
 * requests, and applications without a cupertino streamer, are left to the next provider.
 */
public class HTTPStreamerProvider implements IHTTPProvider
{
	public static final String SESSIONIDPARAM = "httpSessionId";
	public static final long SESSIONTIMEOUT = 30000;

	private Map<String, HTTPStreamerSessionCupertino> sessions = new HashMap<String, HTTPStreamerSessionCupertino>();
	private SecureRandom random = new SecureRandom();

	public void onBind(IVHost vhost, HostPort hostPort)
	{
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		List<HTTPStreamerSessionCupertino> ended = null;
		synchronized (sessions)
		{
			ended = new ArrayList<HTTPStreamerSessionCupertino>(sessions.values());
			sessions.clear();
		}
		for (HTTPStreamerSessionCupertino httpSession : ended)
			httpSession.destroy();
	}

	public boolean onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		endIdleSessions();

		String[] parts = req.getRequestURI().substring(1).split("/");
		if (parts.length < 3)
			return false;
		String fileName = parts[parts.length - 1];
		if (!(fileName.endsWith(".m3u8") || fileName.endsWith(".m3u8key") || fileName.endsWith(".ts") || fileName.endsWith(".aac") || fileName.endsWith(".mp3")))
			return false;
		int streamStart = parts.length > 3 ? 2 : 1;
		String appInstanceName = parts.length > 3 ? parts[1] : RequestProcessFunctions.DEFAULTINSTANCE;
		String streamName = String.join("/", Arrays.copyOfRange(parts, streamStart, parts.length - 1));

		IApplication application = vhost.getApplication(parts[0]);
		if (application == null)
			return false;
		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
		HTTPStreamerApplicationContextCupertinoStreamer appContext = getCupertinoContext(appInstance);
		if (appContext == null)
			return false;

		getSession(appContext, streamName, req.getQueryString()).service(fileName, req, resp);
		return true;
	}

	private HTTPStreamerApplicationContextCupertinoStreamer getCupertinoContext(IApplicationInstance appInstance)
	{
		String httpStreamerList = appInstance.getHTTPStreamerList();
		if (httpStreamerList == null)
			return null;
		for (String httpStreamerName : httpStreamerList.split(","))
		{
			IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(httpStreamerName.trim(), true);
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				return (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
		}
		return null;
	}

	/**
	 * The session the query string's id names when it belongs to this stream, else a new one whose query string
	 * is its id followed by the request's other parameters (what its playlists pass on to chunk and key URLs).
	 */
	private HTTPStreamerSessionCupertino getSession(HTTPStreamerApplicationContextCupertinoStreamer appContext, String streamName, String queryStr)
	{
		String sessionId = null;
		StringBuffer otherParams = new StringBuffer();
		if (queryStr != null)
		{
			for (String param : queryStr.split("&"))
			{
				if (param.startsWith(SESSIONIDPARAM + "="))
					sessionId = param.substring(SESSIONIDPARAM.length() + 1);
				else if (param.length() > 0 && !param.equals(HTTPStreamerSessionCupertino.AUDIOONLYQUERYSTR.substring(1)))
					otherParams.append("&" + param);
			}
		}
		HTTPStreamerSessionCupertino httpSession = null;
		synchronized (sessions)
		{
			if (sessionId != null)
				httpSession = sessions.get(sessionId);
			if (httpSession != null && httpSession.getAppInstance() == appContext.getAppInstance() && httpSession.getStreamName().equals(streamName))
				return httpSession;
			do
			{
				sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			}
			while (sessions.containsKey(sessionId));
			httpSession = new HTTPStreamerSessionCupertino(sessionId, appContext, streamName, SESSIONIDPARAM + "=" + sessionId + otherParams);
			sessions.put(sessionId, httpSession);
		}
		WMSLoggerFactory.getLogger(HTTPStreamerProvider.class).info("HTTPStreamerProvider.getSession[" + appContext.getAppInstance().getApplication().getName() + "/" + appContext.getAppInstance().getName() + "/" + streamName + "]: create session: " + sessionId);
		httpSession.create();
		return httpSession;
	}

	private void endIdleSessions()
	{
		List<HTTPStreamerSessionCupertino> ended = new ArrayList<HTTPStreamerSessionCupertino>();
		long now = System.currentTimeMillis();
		synchronized (sessions)
		{
			Iterator<HTTPStreamerSessionCupertino> iter = sessions.values().iterator();
			while (iter.hasNext())
			{
				HTTPStreamerSessionCupertino httpSession = iter.next();
				if (now - httpSession.getLastRequest() > SESSIONTIMEOUT)
				{
					iter.remove();
					ended.add(httpSession);
				}
			}
		}
		for (HTTPStreamerSessionCupertino httpSession : ended)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerProvider.class).info("HTTPStreamerProvider.endIdleSessions: destroy session: " + httpSession.getSessionId());
			httpSession.destroy();
		}
	}
}
