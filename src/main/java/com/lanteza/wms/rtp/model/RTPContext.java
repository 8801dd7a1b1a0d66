/*
 * Per-virtual-host RTP state. It holds the table of RTP sessions, tunneling sessions keyed by id,
 * and a UDP port-pair manager whose range comes from configuration. shutdownRTPSession stops the
 * session's stream, removes the session from the table, marks it invalid and notifies its
 * application instance. Packetizer lookups are delegated to the virtual host's packetizer list.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.UDPPortManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.IVHost;

public class RTPContext
{
	private IVHost vhost = null;
	private RTPSessions sessions = new RTPSessions();
	/**
	 * Each access locks the map itself, in both accessors.
	 */
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	private UDPPortManager udpPortManager = new UDPPortManager();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void load(Element rtpElem)
	{
		String range = ServerUtils.getText(rtpElem, "UDPPortRange", null);
		if (range == null)
			return;
		// Expects "low-high", trimmed around each part; for example, " 6970 - 9999 " gives 6970
		// and 9999. Without a hyphen, or with a non-numeric part, parsing throws. Without
		// UDPPortRange, the manager keeps its own range.
		String[] parts = range.trim().split("-");
		udpPortManager.setRange(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public void shutdownRTPSession(RTPSession rtpSession)
	{
		if (rtpSession == null)
			return;
		// A failure while stopping the stream is logged and does not prevent the session's
		// removal.
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.shutdown(new RTPRequestStatus());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.shutdownRTPSession: " + e.toString());
		}
		// Only the call that actually removes the session invalidates it and fires
		// onRTPSessionDestroy, so repeated shutdowns of one session notify once. A session that
		// was never in the table stays valid.
		if (sessions.removeSession(rtpSession.getSessionId()) != null)
		{
			rtpSession.setSessionValid(false);
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			if (appInstance != null)
				appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		synchronized (tunnelingSessions)
		{
			return sessionId == null ? null : tunnelingSessions.get(sessionId);
		}
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized (tunnelingSessions)
		{
			// Passing null removes any entry for sessionId instead of storing null.
			if (tunnelingSession == null)
				tunnelingSessions.remove(sessionId);
			else
				tunnelingSessions.put(sessionId, tunnelingSession);
		}
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquirePortPair();
	}

	public void acquireUDPPortPair(int port)
	{
		udpPortManager.acquirePortPair(port);
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releasePortPair(port);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int sdpTypeId)
	{
		return vhost.getRTPPacketizerList().getStreamPacketizerItem(appInstance, sdpTypeId);
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int flvAudioCodecId)
	{
		return vhost.getRTPPacketizerList().getAudioPacketizerItem(appInstance, flvAudioCodecId);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int flvVideoCodecId)
	{
		return vhost.getRTPPacketizerList().getVideoPacketizerItem(appInstance, flvVideoCodecId);
	}
}
