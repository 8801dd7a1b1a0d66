package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * One HTTP streaming client of a stream: the session id its URLs carry, its application instance and stream, and
 * the time of its last request, which the provider reads to end idle sessions.
 */
public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	protected String sessionId = null;
	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected long lastRequest = System.currentTimeMillis();

	public HTTPStreamerSessionBase(String sessionId, IApplicationInstance appInstance, String streamName)
	{
		this.sessionId = sessionId;
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	public void touch()
	{
		lastRequest = System.currentTimeMillis();
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
