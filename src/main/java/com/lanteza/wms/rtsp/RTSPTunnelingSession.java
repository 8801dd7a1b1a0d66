package com.lanteza.wms.rtsp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

/**
 * RTSP tunnelled over HTTP: the GET connection carries the answers, the POST connections carry the base64 RTSP
 * requests; both name the tunnel with the same x-sessioncookie.
 */
public class RTSPTunnelingSession
{
	private RTPContext rtpContext = null;
	private String sessionId = null;
	private IoSession responseSession = null;
	private List<IoSession> postSessions = new ArrayList<IoSession>();
	private StringBuffer base64Pending = new StringBuffer();

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.sessionId = sessionId;
	}

	/** The x-sessioncookie of the HTTP request at the start of the message, or null. */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		byte[] data = request.getBody().array();
		int headerLen = RtmpServerProtocolCodecFactory.headerLength(data, request.getBody().limit());
		if (headerLen < 0)
			return null;
		for (String line : new String(data, 0, headerLen, StandardCharsets.ISO_8859_1).split("\r?\n"))
		{
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("x-sessioncookie"))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	public synchronized void setResponseSession(IoSession responseSession)
	{
		this.responseSession = responseSession;
	}

	/** Decodes the base64 of a POST (after its HTTP headers on the first message) and runs it as RTSP of the GET connection. */
	public void handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean isFirstPost)
	{
		byte[] data = request.getBody().array();
		int len = request.getBody().limit();
		int start = 0;
		if (isFirstPost)
		{
			start = Math.max(0, RtmpServerProtocolCodecFactory.headerLength(data, len));
			synchronized (this)
			{
				postSessions.add(session);
			}
		}
		IoSession getSession = null;
		byte[] decoded = null;
		synchronized (this)
		{
			getSession = responseSession;
			for (int i = start; i < len; i++)
			{
				char c = (char) (data[i] & 0xff);
				if (Character.isLetterOrDigit(c) || c == '+' || c == '/' || c == '=')
					base64Pending.append(c);
			}
			int whole = base64Pending.length() - base64Pending.length() % 4;
			if (whole > 0)
			{
				decoded = Base64.decode(base64Pending.substring(0, whole));
				base64Pending.delete(0, whole);
			}
		}
		if (getSession == null || getSession.isClosing() || decoded == null || decoded.length == 0)
			return;
		RtmpSessionInfo getSessionInfo = (RtmpSessionInfo) getSession.getAttribute("wmsSessionInfo");
		RtmpResponseMessage getResponse = new RtmpResponseMessage();
		synchronized (getSessionInfo)
		{
			RTSPRequestAdapter.service(getSession, new RtmpRequestMessage(RtmpRequestMessage.TYPE_DATA, RtmpSessionInfo.PROTOCOL_RTSP, getSessionInfo, decoded), getResponse);
		}
		if (getResponse.size() > 0)
			getSession.write(getResponse);
	}

	/** Idle ticks of the GET connection run the RTSP session's idle work on it. */
	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		if (session != responseSession)
			return;
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		synchronized (sessionInfo)
		{
			RTSPRequestAdapter.handleIdle(session, new RtmpRequestMessage(RtmpRequestMessage.TYPE_IDLE, RtmpSessionInfo.PROTOCOL_RTSP, sessionInfo, new byte[0]), response);
		}
	}

	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		synchronized (this)
		{
			postSessions.remove(session);
		}
	}

	/** The GET connection ends the tunnel: its RTSP session is shut down and the POST connections closed. */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute("wmsSessionInfo");
		String rtspSessionId = sessionInfo == null ? null : sessionInfo.getRTSPSessionId();
		if (rtspSessionId != null)
		{
			RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
			if (rtpSession != null)
				rtpContext.shutdownRTPSession(rtpSession);
		}
		synchronized (this)
		{
			if (responseSession == session)
				responseSession = null;
		}
		closeAllPOSTSessions();
		WMSLoggerFactory.getLogger(RTSPTunnelingSession.class).debug("RTSPTunnelingSession.closeSessionGET: " + sessionId);
	}

	public void closeAllPOSTSessions()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>(postSessions);
			postSessions.clear();
		}
		for (IoSession session : sessions)
			session.close();
	}
}
