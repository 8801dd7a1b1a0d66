/*
 * MINA event handler for a connection's life. sessionCreated resolves the named virtual host,
 * attaches a fresh RtmpSessionInfo and admits or refuses the connection through the host's
 * connection counter. messageReceived routes decoded messages by protocol to the RTMP handshake
 * and chunk processing, to the RTSP adapter, or to this handler's host-port HTTP providers, and
 * sessionClosed undoes the registrations. Idle events are acted on only for RTSP sessions, which
 * join the host's idle workers on their first request.
 */
package com.lanteza.wms.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class ServerHandler extends IoHandlerAdapter
{
	/**
	 * Resolved with VHostSingleton.getInstance at each session create and close; a null result
	 * makes sessionCreated close the new session at once.
	 */
	private String vhostName = null;
	private boolean SSLEnabled = false;
	/**
	 * Supplies the HTTP providers in serviceHTTP and is copied into every new session's info.
	 */
	private HostPort hostPort = null;
	private Server server = null;

	public ServerHandler(String vhostName, boolean SSLEnabled, HostPort hostPort, Server server)
	{
		this.vhostName = vhostName;
		this.SSLEnabled = SSLEnabled;
		this.hostPort = hostPort;
		this.server = server;
	}

	public void sessionCreated(IoSession session) throws Exception
	{
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			// Closed before the wmsSessionInfo attribute is set, so later events for this session
			// find none and return early.
			session.close();
			return;
		}
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(vhost);
		session.setAttribute("wmsSessionInfo", sessionInfo);
		// Only socket addresses yield an IP; for others getIp stays null.
		if (session.getRemoteAddress() instanceof InetSocketAddress)
			sessionInfo.setIp(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress());
		sessionInfo.setHostPort(hostPort);

		ConnectionHolder holder = new ConnectionHolder(0, null);
		// Copied so that whatever the counter does with the array leaves ModuleConnect.lc itself
		// unchanged.
		byte[] valSub = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, valSub, 0, valSub.length);
		// An exception from validation leaves this false, so the connection is refused exactly as
		// if validation had said no.
		boolean valid = false;
		try
		{
			valid = vhost.getConnectionCounter().validateNewConnection(holder, valSub);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.sessionCreated: connection refused: " + e.toString());
		}
		if (!valid)
		{
			// Closed first; failures of rejectConnection are ignored so the early return still
			// happens.
			session.close();
			try
			{
				vhost.getConnectionCounter().rejectConnection(holder, 0, valSub);
			}
			catch (Exception e)
			{
			}
			return;
		}
		// Set before acceptConnection so sessionClosed still calls disconnect on this holder even
		// if accepting throws.
		sessionInfo.setConnectionHolder(holder);
		// An exception here is ignored and the session is still added to the host below.
		try
		{
			// counts, tells the listeners, then signs valSub with the licence data (absent: throws)
			vhost.getConnectionCounter().acceptConnection(holder, valSub);
		}
		catch (Exception e)
		{
		}
		// Reached only by sessions that passed validation; sessionClosed removes it.
		vhost.addSession(session);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		// May be null, as sessionCreated also allows; each step below that needs the host checks
		// it.
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute("wmsSessionInfo");
		// For RTMP sessions the client comes from processRTMPData; a disconnect failure is logged
		// and removal from the host still happens.
		Client client = sessionInfo == null ? null : sessionInfo.getClient();
		if (client != null)
		{
			try
			{
				client.disconnect();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.sessionClosed: " + e.toString());
			}
			if (vhost != null)
				vhost.removeClient(client.getClientId());
		}
		// Cleanup covers plain RTSP and both tunnelled forms.
		if (vhost != null && sessionInfo != null && isRTSP(sessionInfo.getProtocol()))
			RTSPRequestAdapter.closeSession(vhost, session);
		// Undoes the idle registration made in dispatchRequest, which runs only for requests
		// carrying session info.
		if (session.getAttribute("wmsIdleNotify") != null)
			sessionInfo.getVHost().getIdleWorkers().unregisterIdleClient((IIdleNotify) session.getAttribute("wmsIdleNotify"));
		if (vhost != null)
			vhost.removeSession(session);
		// sessionCreated sets the holder only after validation passed, so refused connections skip
		// this disconnect.
		if (sessionInfo != null && sessionInfo.getConnectionHolder() != null)
			sessionInfo.getVHost().getConnectionCounter().disconnect(sessionInfo.getConnectionHolder());
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute("wmsSessionInfo");
		if (sessionInfo == null || session.isClosing() || !isRTSP(sessionInfo.getProtocol()))
			return;
		RtmpResponseMessage response = new RtmpResponseMessage();
		// An empty TYPE_IDLE message lets the RTSP adapter act on the idle event; whatever it puts
		// in the response is sent.
		RTSPRequestAdapter.service(session, new RtmpRequestMessage(RtmpRequestMessage.TYPE_IDLE, sessionInfo.getProtocol(), sessionInfo, new byte[0]), response);
		if (response.size() > 0)
			session.write(response);
	}

	private static boolean isRTSP(int protocol)
	{
		return protocol == RtmpSessionInfo.PROTOCOL_RTSP || protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPPOST;
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).warn("ServerHandler.exceptionCaught: " + cause.toString());
		// Any error closes the connection; MINA then raises sessionClosed, which does the cleanup.
		session.close();
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
		RtmpRequestMessage request = (RtmpRequestMessage) message;
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		// Messages from sessions without info, or already closing, are dropped without a reply.
		if (sessionInfo == null || session.isClosing())
			return;
		RtmpResponseMessage response = new RtmpResponseMessage();
		switch (request.getProtocol())
		{
			case RtmpSessionInfo.PROTOCOL_RTMP:
				RtmpLeftover data = null;
				// After the handshake the whole body is processed as chunk data from offset 0;
				// before it, the handshake writes its reply into response and its result, when not
				// null, is processed the same way.
				if (sessionInfo.getHandshakeState() == RtmpSessionInfo.HANDSHAKE_DONE)
				{
					data = new RtmpLeftover();
					// The body wraps the decoder's array without copying, so array() is exactly
					// those bytes and limit() their count.
					data.buffer = request.getBody().array();
					data.len = request.getBody().limit();
				}
				else
					data = RequestConnectHandshake.handshake(sessionInfo, request, response);
				// The handshake reply is written and response replaced before processing, so it
				// leaves ahead of anything the RTMP commands send and the final check below does
				// not write it twice.
				if (response.size() > 0)
				{
					session.write(response);
					response = new RtmpResponseMessage();
				}
				if (data != null)
					processRTMPData(session, sessionInfo, data);
				break;
			default:
				dispatchRequest(session, request, response);
				break;
		}
		if (response.size() > 0)
			session.write(response);
	}

	/**
	 * Bytes after the handshake: the session's client (created once) reads them as RTMP chunks, the
	 * complete commands are handled, and what they queued on the client goes out in one write.
	 */
	private void processRTMPData(IoSession session, RtmpSessionInfo sessionInfo, RtmpLeftover data)
	{
		IVHost vhost = sessionInfo.getVHost();
		Client client = sessionInfo.getClient();
		// The first data after the handshake creates the client and registers it with the host;
		// sessionClosed later disconnects and removes it.
		if (client == null)
		{
			client = new Client(vhost, session);
			sessionInfo.setClient(client);
			vhost.addClient(client);
		}
		List functions = new ArrayList();
		ResponseFunctions respFunctions = client.getRespFunctions();
		// hold and the flush in finally bracket the processing, so flush runs even when processing
		// throws.
		respFunctions.hold();
		try
		{
			// functions collects the commands parsed from this chunk; processFunctions then
			// handles them.
			RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(data.buffer), data.offset, data.len, functions);
			RequestProcessFunctions.processFunctions(vhost, client, functions);
		}
		finally
		{
			respFunctions.flush();
		}
	}

	private void dispatchRequest(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		if (request.getProtocol() == RtmpSessionInfo.PROTOCOL_HTTP)
		{
			serviceHTTP(session, request);
			return;
		}
		if (isRTSP(request.getProtocol()))
		{
			// The first RTSP request registers a notifier with the host's idle workers; it fires a
			// READER_IDLE event through the filter chain, which reaches sessionIdle, and
			// sessionClosed unregisters it.
			if (session.getAttribute("wmsIdleNotify") == null)
			{
				IIdleNotify idle = tc -> session.getFilterChain().fireSessionIdle(session, IdleStatus.READER_IDLE);
				session.setAttribute("wmsIdleNotify", idle);
				request.getSessionInfo().getVHost().getIdleWorkers().registerIdleClient(idle);
			}
			RTSPRequestAdapter.service(session, request, response);
			return;
		}
		// Any other protocol code is logged with its body size and gets no reply.
		WMSLoggerFactory.getLogger(ServerHandler.class).info("ServerHandler.dispatchRequest: protocol " + request.getProtocol() + " (" + request.getBody().limit() + " bytes) not served yet");
	}

	/**
	 * One HTTP request: the host port's providers are asked in their configured order and the first that
	 * takes the request answers it (404 when none does); the connection closes once the answer is written.
	 */
	private void serviceHTTP(IoSession session, RtmpRequestMessage request)
	{
		IHTTPRequest httpRequest = new HTTPRequest(request);
		// A separate response from the one messageReceived made, so the caller's final size check
		// finds that one empty and writes nothing more.
		RtmpResponseMessage response = new RtmpResponseMessage();
		IHTTPResponse httpResponse = new HTTPStreamerResponse(response);
		boolean handled = false;
		// A null provider list is treated like an empty one: the request gets 404.
		List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for (IHTTPProvider httpProvider : httpProviders)
			{
				if (httpProvider.onHTTPRequest(request.getVHost(), httpRequest, httpResponse))
				{
					handled = true;
					break;
				}
			}
		}
		if (!handled)
			httpResponse.setResponseCode(404);
		// Set after the providers ran, so every HTTP answer carries it.
		httpResponse.setHeader("Connection", "close");
		// The CLOSE listener closes the session once the write completes.
		session.write(response).addListener(IoFutureListener.CLOSE);
	}
}
