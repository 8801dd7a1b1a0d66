/*
 * State for one RTSP session: its id, owning application instance, its single RTP stream,
 * authentication handlers, request details used for logging, play range and tunneling session id.
 * The stream is attached through addRTSPStream, which also points the stream back at this session.
 * RTPContext.shutdownRTPSession later reads the stream through getRTSPStream to shut it down.
 * updateLoggingValues copies the request details into global log values, and clearLoggingValues
 * resets them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPWriteListener;
import com.lanteza.wms.vhost.IVHost;

public class RTPSession
{
	/**
	 * Paired by index with the values array in updateLoggingValues, so both must keep the same
	 * order and length.
	 */
	private static final String[] LOGGING_NAMES = { "c-ip", "c-client-id", "c-proto", "c-user-agent", "c-referrer", "c-uri", "c-query", "c-cookie", "s-uri" };

	private String sessionId = null;
	private IApplicationInstance appInstance = null;
	private RTPStream rtspStream = null;
	/**
	 * Starts true; RTPContext.shutdownRTPSession sets it false after removing the session from the
	 * table.
	 */
	private boolean sessionValid = true;
	private boolean connected = false;
	private boolean shutdownClient = false;
	private IAuthenticateRTSP authenticatePublishHandler = null;
	private IAuthenticateRTSP authenticatePlayHandler = null;
	private int lastAuthenticateMethod = 0;
	private String uri = null;
	private String queryStr = null;
	private String serverIp = null;
	private int serverPort = 0;
	private String ip = null;
	private String userAgent = null;
	private String cookieStr = null;
	private String referrer = null;
	private String rtspTunnelingSessionId = null;
	private boolean debugRTSPSession = false;
	private boolean loggedConnect = false;
	private double rtspPlayRangeStart = -1.0;
	private double rtspPlayRangeStop = -1.0;
	private ConnectionHolder connectionHolder = new ConnectionHolder(2, null);
	private RTSPWriteListener rtpWriteListener = new RTSPWriteListener();

	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Null while no application instance has been set.
	 */
	public IVHost getVHost()
	{
		return appInstance == null ? null : appInstance.getVHost();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public boolean isSessionValid()
	{
		return sessionValid;
	}

	public void setSessionValid(boolean sessionValid)
	{
		this.sessionValid = sessionValid;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void touch()
	{
		// Reads the field once into a local, so a concurrent addRTSPStream cannot make the null
		// check and the call see different streams.
		RTPStream stream = rtspStream;
		if (stream != null)
			stream.touch();
	}

	/**
	 * Replaces any earlier stream; the old stream keeps its link to this session. Synchronized
	 * together with getRTSPStream.
	 */
	public synchronized void addRTSPStream(RTPStream rtpStream)
	{
		this.rtspStream = rtpStream;
		rtpStream.setSession(this);
	}

	public synchronized RTPStream getRTSPStream()
	{
		return rtspStream;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public void updateLoggingValues()
	{
		// Entries pair by index with LOGGING_NAMES, and the protocol is always "rtsp". s-uri
		// becomes "ip:port" only when serverIp is set; for example, host and 554 give "host:554".
		// Null values are logged as "-".
		String[] values = { ip, sessionId, "rtsp", userAgent, referrer, uri, queryStr, cookieStr, serverIp == null ? null : serverIp + ":" + serverPort };
		for (int i = 0; i < LOGGING_NAMES.length; i++)
			WMSLoggerFactory.putGlobalLogValue(LOGGING_NAMES[i], values[i] == null ? "-" : values[i]);
	}

	public void clearLoggingValues()
	{
		// Resets every name to "-", the same placeholder updateLoggingValues uses for null values.
		for (String name : LOGGING_NAMES)
			WMSLoggerFactory.putGlobalLogValue(name, "-");
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public RTSPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
}
