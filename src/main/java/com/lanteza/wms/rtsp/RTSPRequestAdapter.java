/*
 * Routes the data and idle events of one RTSP connection, plain or tunnelled over HTTP, to RTSP
 * request handling, RTP interleaved handlers or tunnelling sessions. service is the entry point:
 * it first retries any request that an earlier call deferred, then dispatches by event type and
 * protocol. decodeMessage splits the byte stream into '$' interleaved frames and complete RTSP
 * text messages, and keeps any incomplete tail as a leftover on the connection's RtmpSessionInfo
 * for the next read. handleMessage resolves or creates an RTPSession through getSession, picks an
 * authentication handler by method, runs the matching RTSPCore operation, and then either
 * serializes the responses or stores the request as pending. Per-connection state lives in
 * RtmpSessionInfo (leftovers, pending request, session ids), while sessions and tunnels are shared
 * through the vhost's RTPContext.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * Holds only static methods; all state passes through the IoSession, its RtmpSessionInfo and the
 * vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Finds an existing RTPSession by the RTSP session id stored on the connection's
	 * RtmpSessionInfo and never creates one. It returns null when the vhost, RTP context, sessions
	 * table, session info or id is missing, or when no session matches. handleIdle relies on this
	 * so that idle ticks cannot create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = request.getVHost();
		if(vhost == null)
			return null;
		RTPContext rtpContext = vhost.getRTPContext();
		if(rtpContext == null)
			return null;
		RTPSessions sessions = rtpContext.getSessions();
		if(sessions == null)
			return null;
		
		String sessionId = null;
		
		if(sessionId == null)
		{
			// get the session info from the request
			RtmpSessionInfo sessionInfo = request.getSessionInfo();
			
			if(sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}
		
		if(sessionId != null)
			rtpSession = sessions.getSession(sessionId);
		
		return rtpSession;
	}
	
	/**
	 * Looks up the id already set on the request first, then the "session" header. An id that
	 * names no known session is dropped, so with createIfMissing a fresh session with a new id
	 * replaces it. A new session is created only when the application instance can be resolved;
	 * otherwise the result is null.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage request, boolean createIfMissing)
	{
		RTPSession rtpSession = null;
		
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions sessions = rtpContext.getSessions();
		
		String sessionId = null;
		// Stays true unless the request already carried an id; in that case the id found or
		// created here is written back to the request and the session info at the end.
		boolean sessionIdFromHeaders = true;
		if(sessionId == null)
		{
			sessionId = request.getSessionId();
			if(sessionId != null)
				sessionIdFromHeaders = false;
		}
			
		if(sessionId == null)
			sessionId = request.getHeader("session");

		if(sessionId != null) {
			rtpSession = sessions.getSession(sessionId);
			// An unknown id is cleared so that the creation branch below runs instead of failing
			// the lookup.
			if(rtpSession==null) {
				sessionId=null;
			}
		}
		
		// If the session isn't found then create it
		if(sessionId == null && createIfMissing)
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, false);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			
			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;
			
			
			IApplicationInstance appInstance = null;
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			
			// The application and instance lookup runs under the vhost application write lock,
			// which is released in finally. A lookup error is only logged and leaves appInstance
			// null, so no session is created.
			appLock.writeLock().lock();		

			try 
			{
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);					
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("Application folder ([install-location]/applications/"+appName+") is missing");
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error("RTSPRequestAdapter.getSession: "+e.toString());
			}		
			finally
			{	
				appLock.writeLock().unlock();			
			}

			if(appInstance != null)
			{					
				// The application's rtspRequestTimeout RTP property overrides the connection's
				// timeout, with the current value as the default; service uses this timeout to
				// force completion of a pending request.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt("rtspRequestTimeout", sessionInfo.getRTSPRequestTimeout()));
				
				String publishAuthType = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthType = appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are built only when both methods are configured. When the two names are
				// equal, one instance serves both roles and is cast without a check. When they
				// differ, each handler is kept only if it implements IAuthenticateRTSP. A role
				// left null makes getAuthenticationHandler return null, and handleMessage then
				// answers 403.
				if(publishAuthType != null && playAuthType != null)
				{
					if(publishAuthType.equals(playAuthType))
					{
						IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthType);
						if(authenticateHandler != null)
						{
							authenticatePublishHandler = (IAuthenticateRTSP)authenticateHandler;
							authenticatePlayHandler = (IAuthenticateRTSP)authenticateHandler;
						}
					}
					else
					{
						IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthType);
						if(authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							authenticatePublishHandler = (IAuthenticateRTSP)authenticateHandler;
						
						IAuthenticate authenticateHandlerPlay = AuthenticationFactory.createInstance(appInstance, playAuthType);
						if(authenticateHandlerPlay != null && authenticateHandlerPlay instanceof IAuthenticateRTSP)
							authenticatePlayHandler = (IAuthenticateRTSP)authenticateHandlerPlay;
					}
				}				
			}

			
			if(appInstance != null)
			{
				sessionId = sessions.getNextSessionId();
				
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean("debugRTSPSession", rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				// A null result from validateNewConnection, which covers both a refusal and an
				// exception, marks the session invalid. A non-null result goes to
				// checkValidateLicense, which ends the process on a mismatch.
				byte lic[] = validateNewConnection(appInstance, rtpSession);
				if (lic==null)
					rtpSession.setSessionValid(false);
				
				if (lic!=null)
					checkValidateLicense(lic);
				
				// acceptNewConnection returns a non-null array whenever it returns, so the session
				// is marked connected and the array is then checked by checkLicense, which ends
				// the process on a mismatch.
				lic = acceptNewConnection(appInstance, rtpSession);
				if (lic==null)
					rtpSession.setSessionValid(false);
				else
					rtpSession.setConnected(true);
				checkLicense(lic);
				
				rtpSession.setReferrer(request.getHeader("referrer"));			
				
				String sessionUri  = null;
				String sessionQueryStr  = null;
				String sessionIp  = null;
				// 554 is kept when neither the context URI nor the HostPort supplies a port.
				int sessionPort  = 554;
				
				URI uri=null; 
				String rawUrl = request.getHeader("context");
			
				if(rawUrl != null && rawUrl.indexOf("://") >= 0)
				{
					try
					{
						uri = new URI(rawUrl);
					}
					catch(Exception e)
					{
					}
				}
				
				if(uri != null)
				{
					if(uri.getPort() > 0)
						sessionPort = uri.getPort();
					
					if(uri.getPath() != null)
						sessionUri = uri.getPath();

					if(uri.getQuery() != null)
						sessionQueryStr = uri.getQuery();
				}
				else if(rawUrl != null)
				{
					sessionUri = rawUrl;
					int qloc = sessionUri.indexOf("?");
					if(qloc >= 0)
					{
						sessionQueryStr = sessionUri.substring(qloc+1);
						sessionUri = sessionUri.substring(0, qloc);
					}
				}
							
				// The request IP is preferred. Only when it is null does the HostPort supply both
				// the address and the port, and that port overrides any port taken from the URI.
				sessionIp = request.getIp();
				if(sessionIp == null)
				{
					HostPort hp = request.getHostPort();
					if(hp != null)
					{
						sessionIp = hp.getAddressRawStr();
						sessionPort = hp.getPort();
					}
				}
				
				rtpSession.setUri(sessionUri);
				rtpSession.setServerIp(sessionIp);
				rtpSession.setServerPort(sessionPort);
				rtpSession.setQueryStr(sessionQueryStr);
	
				rtpSession.setUserAgent(request.getHeader("user-agent"));
				rtpSession.setCookieStr(request.getHeader("cookie"));
				rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);
				
				if(appInstance == null)
					rtpSession.setSessionValid(false);

	
				rtpSession.setIp(request.getIp());
				
				// The session's write listener is appended to this connection's MINA filter chain
				// under the name "rtpWriteListener".
				session.getFilterChain().addLast("rtpWriteListener", rtpSession.getRTPWriteListener());
				
				// The session is registered in the shared table before the create listeners are
				// notified, so listeners can already find it by id.
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// The id is recorded only when it did not come from the request itself; the session info
		// then carries it for getSessionNoCreate and closeSession.
		if(sessionId != null && sessionIdFromHeaders)
		{
			request.setSessionId(sessionId);
			sessionInfo.setRTSPSessionId(sessionId);
		}
		
		// Every successful lookup or creation refreshes the session's activity time.
		if(rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}

	/**
	 * Builds the RTPUrl from the "context" header. It returns null when the header is missing or
	 * when the RTPUrl constructor throws; the exception is logged.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean isHTTP)
	{
		RTPUrl rtpUrl = null;
		
		try
		{
			String serverUrl = request.getHeader("context");
			
			if(serverUrl == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn("RTSPCore.getRTPUrl: context url is missing");
				return null;
			}
	
			rtpUrl = new RTPUrl(serverUrl, isHTTP);
		}
	    catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.getRTPUrl: "+e.toString());
			e.printStackTrace();
		}
		
		return rtpUrl;
	}	

	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean processNextRequest = true;
		// A request deferred by an earlier handleMessage call is taken off the session info and
		// retried before the new event is handled.
		RtmpRequestMessage lastRequest = sessionInfo.getAndClearPendingRequest();
		if(lastRequest != null)
		{
			// New data that arrives while a request is pending is appended to any leftover and
			// stored as a single leftover; the body limit is then set to 0 so that the bytes are
			// not parsed twice. Example: a 10-byte leftover plus 20 new bytes becomes one 30-byte
			// leftover.
			if(request.getType() == RtmpRequestMessage.TYPE_DATA)
			{
				RtmpLeftover leftover = null;
				int pos = 0;
	
				if(sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					pos = leftover.len;
					sessionInfo.clearLeftover();
				}
	
				byte temp[] = request.getBody().array();
				int len = request.getBody().limit();
	
				byte[] finalBuffer = new byte[pos + len];
				int offset = 0;
	
				if(leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, finalBuffer, offset, leftover.len);
					offset += leftover.len;
				}
	
				System.arraycopy(temp, 0, finalBuffer, offset, len);

				leftover = new RtmpLeftover();
				leftover.buffer = finalBuffer;
				leftover.offset = 0;
				leftover.len = finalBuffer.length;
				sessionInfo.addLeftover(leftover);
				request.getBody().limit(0);
			}
			
			// The retry is forced to complete once the request is older than requestTimeout.
			// Example: with a timeout of 12000 ms and a request created 13000 ms ago, the
			// difference 13000 is greater than 12000, so the retry is forced. If the retry defers
			// again, the new event is skipped; otherwise decodeMessage below parses the
			// accumulated leftover.
			processNextRequest = !handleMessage(
				session,
				lastRequest,
				response,
				true,
				System.currentTimeMillis() - lastRequest.getCreateTime() > requestTimeout,
				lastRequest.getBody().array(),
				lastRequest.getBody().arrayOffset(),
				lastRequest.getBody().limit());
		}
		
		if(processNextRequest)
		{
		    int protocol = request.getProtocol();
		    
			// DATA goes to the GET or POST tunnelling handler by protocol, or else to the RTSP
			// decoder; IDLE goes to the tunnelling or plain idle handler; other types are ignored.
			switch(request.getType())
			{
				case RtmpRequestMessage.TYPE_DATA:
					if(protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPGET)
						handleTunellingGET(session, request, response);
					else if(protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPPOST)
						handleTunellingPOST(session, request, response);
					else
						decodeMessage(session, request, response);
					break;
				case RtmpRequestMessage.TYPE_IDLE:
					if(protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPPOST)
						handleTunnelingIdle(session, request, response);
					else
						handleIdle(session, request, response);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Prepends any stored leftover to the new bytes and consumes whole units from the front: '$'
	 * interleaved frames and complete RTSP messages. It stops at a partial unit or at a deferred
	 * request and saves the unconsumed tail as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage messageStream, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = messageStream.getSessionInfo();
		
		byte temp[] = messageStream.getBody().array();
		int pos = 0;
		int size = messageStream.getBody().limit();
		
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover ro = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte[] finalBuffer = new byte[size + ro.len];
			System.arraycopy(ro.buffer, ro.offset, finalBuffer, 0, ro.len);
			System.arraycopy(temp, 0, finalBuffer, ro.len, size);

			temp = finalBuffer;
			size = finalBuffer.length;
		}
		
		do
		{
			if (temp[pos] == '$') 
			{
				// RTSP interleaved data...
				if (size - pos < 4)
					break;
				
				// The frame layout is '$', a channel byte and a 16-bit big-endian payload length;
				// the 4 header bytes are added. Example: bytes 24 01 00 0C mean channel 1, a
				// 12-byte payload and a 16-byte frame.
				int len = ((temp[pos + 2] & 0xff) << 8) + (temp[pos + 3] & 0xff) + 4; 
				if (size - pos < len)
					break;
				
				// The channel is read unsigned. Frames on channels without a registered handler
				// are skipped, not kept.
				IRTPMessageHandler rtpInterleaveHandler = sessionInfo.getRTPInterleaveHandler(temp[pos+1] & 0xff);
				if (rtpInterleaveHandler != null)
					rtpInterleaveHandler.handleMessage(null, temp, pos+4, len-4);

				pos += len;	// skip the len parsed...
			} 
			else 
			{
				// Normal RTSP handling
				
				// RTSP is a text-based protocol, a message may be split across reads
				int[] messageInfo = RTSPRequestMessage.quickParseHeader(temp, pos, size-pos);
				// quickParseHeader returns {headerLen, contentLen}, or null when the header is
				// incomplete.
				if (messageInfo == null)
					break; // incomplete header, keep the data as a leftover
				
				int headerLen = messageInfo[0];
				int contentLen = messageInfo[1]; 
				if (size - pos < headerLen + contentLen)
					break;		// not enough content, get out and store the data in an RTSP leftover
				
				boolean deferred = RTSPRequestAdapter.handleMessage(session, messageStream, response, false, false, temp, pos, headerLen+contentLen);
				
				pos+=headerLen+contentLen;
				
				// After a deferral, parsing stops so that later messages stay queued in the
				// leftover until the pending request completes.
				if (deferred)
					break;
			}
		} while(pos < size);
		
		// Any unconsumed tail is copied into a fresh buffer at offset 0, so the next call can
		// prepend it directly.
		if (pos < size)
		{
			byte[] finalBuffer = new byte[size-pos];
			System.arraycopy(temp, pos, finalBuffer, 0, size - pos);
			
			RtmpLeftover ro = new RtmpLeftover();
			ro.buffer = finalBuffer;
			ro.offset = 0;
			ro.len = finalBuffer.length;
			sessionInfo.addLeftover(ro);
		}
	}
	
	/**
	 * Maps the RTSP method code to a role remembered on the session (1 = play, 2 = publish) and
	 * returns that role's handler. SETUP keeps the previous role and defaults to play only when no
	 * role has been set yet. Example: ANNOUNCE sets 2, and a following SETUP keeps 2. Methods not
	 * listed reuse the last role; if no role exists yet, or the session is null, the result is
	 * null.
	 */
	private static  IAuthenticateRTSP getAuthenticationHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;
		if(rtpSession == null)
			return null;
		int lastAuthenticateMethod = rtpSession.getLastAuthenticateMethod();
	
		// authenticate method: 1 = play, 2 = publish
		switch(method)
	    {
	    	case 2: // ANNOUNCE
	    		lastAuthenticateMethod = 2;
	    		break;
	    	case 9: // SETUP
	    		if(lastAuthenticateMethod == 0)
	    			lastAuthenticateMethod = 1;
	    		break;
	    	case 6: // PLAY
	    		lastAuthenticateMethod = 1;
	    		break;
	    	case 1: // DESCRIBE
	    		lastAuthenticateMethod = 1;
	    		break;
	    	case 7: // RECORD
	    		lastAuthenticateMethod = 2;
	    		break;
	    	case 0: // unknown
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("RTSPRequestAdapter.getAuthenticationHandler: Unknown method: "+method);
	    		break;
	    	default:
	    		break;
	    }

	    rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);
    	switch(lastAuthenticateMethod)
	    {
	    	case 1:
	    		authenticateHandler = rtpSession.getAuthenticatePlayHandler();
	    		break;
	    	case 2:
	    		authenticateHandler = rtpSession.getAuthenticatePublishHandler();
	    		break;
	    	default:
	    		break;
	    }
    	
    	return authenticateHandler;
	}
		
	/**
	 * Handles one RTSP message held in temp[pos, pos+len). forceCompletion is passed to the
	 * request as its last-defer flag. The method returns true when the request was deferred and
	 * stored as pending. An exception is logged and the defer flag is returned as set so far.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage messageStream, RtmpResponseMessage response, boolean usePending, boolean forceCompletion, byte[] temp, int pos, int len)
	{
		boolean defer = false;
		
		RTSPRequestMessage request = new RTSPRequestMessage(messageStream, temp, pos, len);
		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(response);
		
		request.setLastDefer(forceCompletion);
		
		try
		{
			// Try to find the session
			
			// create the session only if it's not an OPTIONS call
			
			int method = request.getMethod();
			// An OPTIONS request (method 4) never creates a session; every other method may create
			// one.
			RTPSession rtpSession = getSession(session, request, method != 4);
			
			if(rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info("--------- IN ---------\n" + request.toString());
			
			// every method except OPTIONS (4) must pass authentication
			if(method != 4)
			{
				boolean canContinue = true;

				IAuthenticateRTSP authenticateHandler = null;
				authenticateHandler = getAuthenticationHandler(rtpSession, method);
				// A null handler, which also covers a null session after a failed creation, yields
				// a 403 response carrying the request's CSeq and stops processing.
				if(authenticateHandler != null)
				{
					canContinue = authenticateHandler.authenticateRTSP(rtpSession, request, rtspResponseMessages);
				}
				else
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponse.setCSeq(request.getCSeq());
			    	rtspResponseMessages.addMessage(rtspResponse);
			    	canContinue = false;
				}
				
				if(canContinue)
				{
					// The connect event is logged once per session, after the first successful
					// authentication.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, "rtsp", "connect", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					//set thread appinstance
					setThreadContext(rtpSession.getAppInstance());

					
					if(rtpSession != null)
					{
						// mark the RTSP stream as active
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream!=null)
							rtspStream.touch();
					}

					switch(method)
					{
						case 2: // ANNOUNCE
							RTSPCore.announce(rtpSession, request, rtspResponseMessages);
							break;
						case 1: // DESCRIBE
							RTSPCore.describe(rtpSession, request, rtspResponseMessages);
							break;
						case 3: // GET_PARAMETER
							RTSPCore.getParameter(rtpSession, request, rtspResponseMessages);
							break;
						case 4: // OPTIONS
							RTSPCore.options(rtpSession, request, rtspResponseMessages);
							break;
						case 5: // PAUSE
							RTSPCore.pause(rtpSession, request, rtspResponseMessages);
							break;
						case 6: // PLAY
							RTSPCore.play(rtpSession, request, rtspResponseMessages);
							break;
						case 7: // RECORD
							RTSPCore.record(rtpSession, request, rtspResponseMessages);
							break;
						case 8: // REDIRECT
							RTSPCore.redirect(rtpSession, request, rtspResponseMessages);
							break;
						case 9: // SETUP
							RTSPCore.setup(rtpSession, request, rtspResponseMessages);
							break;
						case 10: // SET_PARAMETER
							RTSPCore.setParameter(rtpSession, request, rtspResponseMessages);
							break;
						case 11: // TEARDOWN
							RTSPCore.teardown(rtpSession, request, rtspResponseMessages);
							break;
						case 0: // unknown
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("RTSPRequestAdapter.service: Unknown method: "+request.getMethodString());
							break;
						default:
							break;
					}
				}
			}
			else
			{
				if(rtpSession != null)
				{
					// mark the RTSP stream as active
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream!=null)
						rtspStream.touch();
				}
				// OPTIONS is answered without authentication and possibly with a null session.
				RTSPCore.options(rtpSession, request, rtspResponseMessages);
			}

			// A deferred request is stored as a clone of exactly this message's bytes and gets no
			// response now; service retries it on the next event. Responses are serialized only
			// when the request is not deferred and at least one response exists.
			if (request.isDefer())
			{
				messageStream.getSessionInfo().setPendingRequest(messageStream.clone(temp, pos, len));
				defer = true;

				if(rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info("--------- OUT:DEFER ---------");
			}
			else if (rtspResponseMessages.getMessageCount()>0)
			{
				if(rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info("--------- OUT ---------\n" + rtspResponseMessages.toString());
				
				rtspResponseMessages.serialize();
			}
		}
	    catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("RTSPCore.handleMessage: "+e.toString());
			e.printStackTrace();
		}

		return defer;
	}
	
	/**
	 * Only a VHostWorkerThread records the application instance; on any other thread the call does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		//set thread appinstance
		Thread thisThread = Thread.currentThread();
		if (thisThread instanceof VHostWorkerThread) {
			((VHostWorkerThread)thisThread).setAppInstance(appInstance);
		}
	}

	/**
	 * Runs on idle ticks and returns early when the session is missing or invalid, or has no RTSP
	 * stream or media stream. The connection is closed on a shutdown request, or when a positive
	 * pending-write limit is exceeded. Example: with a limit of 1000000 and 1200000 bytes
	 * scheduled, the session closes. With a limit of 0 and no shutdown, the scheduled byte count
	 * is never queried.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		
		if(rtpSession == null || !rtpSession.isSessionValid())
			return;
			
		RTPStream rtspStream = rtpSession.getRTSPStream();
		if(rtspStream == null)
			return;
		
		IMediaStream stream = rtspStream.getStream();
		if(stream == null)
			return;
		
		// check to see if we need to shutdown the client
		boolean shutdown = rtpSession.isShutdownClient();
		
		int maxWriteBytesPending = rtspStream.getRTSPMaximumPendingWriteBytes();
		
		// query the number of bytes scheduled to write on the session
		if(shutdown || maxWriteBytesPending>0) {
			int scheduledWriteBytes = session.getScheduledWriteBytes();
			if (shutdown || scheduledWriteBytes > maxWriteBytesPending) {
				
				String streamNameStr = "";
				
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if (appInstance!=null)
					streamNameStr += appInstance.getContextStr() + ":";
				streamNameStr += stream.getName();
				
				if (shutdown)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("RTSPCore.handleIdle["+rtspStream.getSession().getSessionId()+":"+streamNameStr+"]: Close RTSP/RTP session. Graceful shutdown.");					
				
				if (scheduledWriteBytes > maxWriteBytesPending)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("RTSPCore.handleIdle["+rtspStream.getSession().getSessionId()+":"+streamNameStr+"]: Close RTSP/RTP session. Over RTSPMaximumPendingWriteBytes: "+scheduledWriteBytes+">"+maxWriteBytesPending);
			
				try {
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error("RTSPCore.handleIdle: Close session error: "+e.toString());
				}
				
				// For a tunnelled session, closing this connection also closes all POST
				// connections of the tunnel.
				String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelSessionId != null) {
					IVHost vhost = rtpSession.getVHost();
					RTPContext rtpContext = vhost.getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
					if (rtspTunnelingSession!=null) {
						rtspTunnelingSession.closeAllPOSTSessions();
					}
				}
				
				return;
			}
		}

		// The write listener is attached to this response before the stream writes its idle
		// output.
		response.addResponseListener(rtpSession.getRTPWriteListener());
		rtspStream.idle(session, response);

		// send RTSP Keepalive 
		WMSProperties properties = stream.getProperties();
		
		// Keepalives are sent only when the stream's doRTSPKeepAlive property is true. The first
		// tick only records the time in RTSPKEEPALIVE_lastPing, and later ticks send at most one
		// message per 10000 ms. Example: lastPing 5000 and now 15500 give 10500, which is at least
		// 10000, so a message is sent and lastPing becomes 15500.
		if (properties.getPropertyBoolean("doRTSPKeepAlive", false)) {
			long curTime = System.currentTimeMillis();
			Long lastPing = properties.getPropertyLong("RTSPKEEPALIVE_lastPing", -1L);
			if (lastPing == -1) {
				properties.setProperty("RTSPKEEPALIVE_lastPing", new Long(curTime));
			} else if (curTime - lastPing >= 10000L) {
				properties.setProperty("RTSPKEEPALIVE_lastPing", new Long(curTime));
				
				try {
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					// The keepalive is an RTSP response with CSeq -1 that carries the session id.
					rtspResponse.setCSeq(-1);
					if (rtpSession != null)
						rtspResponse.setSession(rtpSession.getSessionId());
					RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(response);
					rtspResponseMessages.addMessage(rtspResponse);

					if (rtspResponseMessages.getMessageCount()>0)
						rtspResponseMessages.serialize();
					
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error("RTSPCore.handleIdle: "+e.toString());
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Reads the connection's "wmsSessionInfo" attribute and does nothing without it. Tunnelling
	 * connections are handed to the GET or POST close handlers. Otherwise a known RTSP session is
	 * shut down through its RTPContext.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		if(sessionInfo == null)
			return;
		
		int protocol = sessionInfo.getProtocol();
		if(protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPGET)
			closeTunellingGET(vhost, session);
		else if(protocol == RtmpSessionInfo.PROTOCOL_RTSPHTTPPOST)
			closeTunellingPOST(vhost, session);
		else
		{
			String sessionId = sessionInfo.getRTSPSessionId();
			
			if(sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				
				RTPSessions sessions = rtpContext.getSessions();

				RTPSession rtpSession = sessions.getSession(sessionId);
				if(rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc, XORs each byte i with byte (i+11) mod length of r1 taken from
	 * MediaStreamBase.sinfo, and passes the result to the connection counter's acceptConnection.
	 * Exceptions are swallowed and the array is returned in every case.
	 */
	private static byte[] acceptNewConnection(IApplicationInstance appInstance, RTPSession rtpSession) {
		byte boo[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, boo, 0, ModuleConnect.lc.length);
		
		try {
			BigInteger r1 = (BigInteger)MediaStreamBase.sinfo.get("r1");
			byte b1[] = r1.toByteArray();
			for(int i =0;i<boo.length;i++)
			{
				boo[i] ^= b1[(i+11)%b1.length];
			}
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), boo);
		} catch(Exception e)
		{
		}

		return boo;
	}
	
	/**
	 * Derives the array the same way as acceptNewConnection and passes it, with errorCode, to the
	 * connection counter's rejectConnection; exceptions are swallowed.
	 */
	private static byte[] rejectNewConnection(IApplicationInstance appInstance, RTPSession rtpSession, int errorCode) {
		byte boo[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, boo, 0, ModuleConnect.lc.length);
		
		try {
			BigInteger r1 = (BigInteger)MediaStreamBase.sinfo.get("r1");
			byte b1[] = r1.toByteArray();
			for(int i =0;i<boo.length;i++)
			{
				boo[i] ^= b1[(i+11)%b1.length];
			}
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), errorCode, boo);
		} catch(Exception e)
		{
		}

		return boo;
	}
	
	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the connection counter's
	 * validateNewConnection. It returns the array only when the counter reports true, and null
	 * when the counter reports false or throws.
	 */
	private static byte[] validateNewConnection(IApplicationInstance appInstance, RTPSession rtpSession) {
		boolean goodConnect=false;
		byte boo[] = null;
		try {
			boo = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, boo, 0, ModuleConnect.lc.length);
			goodConnect=appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), boo);
		} catch(Exception e)
		{
		}
		if (goodConnect)
			return boo;
		return null;
	}
	
	/**
	 * Recomputes a value from ModuleConnect.lc by XORing in r1 and r2 bytes at four index offsets,
	 * and compares it with lic byte by byte. On the first mismatch it logs and ends the JVM with
	 * System.exit(1).
	 */
	private static void checkValidateLicense(byte[] lic) {
		byte boo[] = new byte[ModuleConnect.lc.length];

		System.arraycopy(ModuleConnect.lc, 0, boo, 0, ModuleConnect.lc.length);
		BigInteger r1 = (BigInteger)MediaStreamBase.sinfo.get("r1");
		BigInteger r2 = (BigInteger)MediaStreamBase.sinfo.get("r2");
		byte b1[] = r1.toByteArray();
		byte b2[] = r2.toByteArray();
		for(int i =0;i<boo.length;i++)
		{
			boo[i] ^= b2[(i+3)%b2.length];
			boo[i] ^= b1[(i+8)%b1.length];
			boo[i] ^= b2[(i+2)%b2.length];
			boo[i] ^= b1[(i+1)%b1.length];
			
			if (boo[i]!=lic[i]) {
				WMSLoggerFactory.getLogger(null).error("validateNewConnection exit:"+lic[i]+":"+boo[i]);
				System.exit(1);
			}
		}
		
	}
	
	/**
	 * Recomputes a value from ModuleConnect.lc with the r1 offset 11 and the r2 offset 8, and
	 * compares it with lic. On a mismatch it logs the index, the intermediate bytes and the array
	 * lengths, then ends the JVM with System.exit(1).
	 */
	private static void checkLicense(byte[] lic) {
		byte boo[] = new byte[ModuleConnect.lc.length];

		System.arraycopy(ModuleConnect.lc, 0, boo, 0, ModuleConnect.lc.length);
		BigInteger r1 = (BigInteger)MediaStreamBase.sinfo.get("r1");
		BigInteger r2 = (BigInteger)MediaStreamBase.sinfo.get("r2");
		byte b1[] = r1.toByteArray();
		byte b2[] = r2.toByteArray();
		for(int i =0;i<boo.length;i++)
		{
			byte l1 = boo[i];
			boo[i] ^= b1[(i+11)%b1.length];
			byte l2 = boo[i];
			boo[i] ^= b2[(i+8)%b2.length];
			byte l3 = boo[i];
			
			if (lic[i]!=boo[i]) {
				WMSLoggerFactory.getLogger(null).error("RTSPRequestAdapter.bailRTSP["+i+"]:"+lic[i]+"!="+boo[i]+" ("+l1+":"+l2+":"+l3+")"  + " ("+b1.length+":"+b2.length+")" + " ("+lic.length+":"+ModuleConnect.lc.length+":"+boo.length+")");
				System.exit(1);
			}
		}
	}

	/**
	 * Finds the tunnel by the id on the connection's session info and lets it close this POST
	 * connection; it does nothing when the id or the tunnel is missing.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();		
		if(sessionId == null)
			return;
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if(rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.closeSessionPOST(vhost, session);
	}

	/**
	 * Finds the tunnel by the id on the connection's session info and lets it close this GET
	 * connection; it does nothing when the id or the tunnel is missing.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(sessionId == null)
			return;
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if(rtspTunnelingSession == null)
			return;
				
		rtspTunnelingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Answers a tunnelling GET with an HTTP/1.0 200 header of type application/x-rtsp-tunnelled,
	 * dated with the system's default zone and locale. On first sight it derives the tunnel id
	 * from the request and closes the connection when none is found. It then registers a new
	 * RTSPTunnelingSession under that id, replacing any earlier one, and makes this connection the
	 * tunnel's response channel. A write failure is only logged.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		String dateStr = FastDateFormat.getInstance("EEE, d MMM yyyy HH:mm:ss z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		StringBuffer getRespone = new StringBuffer();
		getRespone.append("HTTP/1.0 200 OK\r\n");
		getRespone.append("Server: " + ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+" build" + ReleaseInfo.getBuildNumber() + "\r\n");
		getRespone.append("Connection: close\r\n");
		getRespone.append("Date: " + dateStr + "\r\n");
		getRespone.append("Cache-Control: no-store\r\n");
		getRespone.append("Pragma: no-cache\r\n");
		getRespone.append("Content-Type: application/x-rtsp-tunnelled\r\n");
		getRespone.append("\r\n");
		
		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();		
		
		RtmpSessionInfo sessionInfo = request.getSessionInfo();		
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		
		//
		// if this is the first time that we are seen this request in the data stream, derive the tunneling session id from it
		if(sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			
			if(sessionId == null)
			{
				session.close();
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}
		
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(session);
		
		// write the response
		try
		{
			response.getOutputStream().write(getRespone.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("RTSPRequestAdapter.handleTunellingGET: "+e.toString());
		}
	}

	/**
	 * The first POST on a connection derives the tunnel id and is flagged isFirstPost. The tunnel
	 * must already exist, which in the code shown happens only through a GET, so a POST without a
	 * prior GET closes the connection.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		boolean isFirstPost = false;		
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();

		//
		// if this is the first time that we are seen this request in the data stream, derive the tunneling session id from it
		if(sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if(sessionId == null)
			{
				session.close();
				
				WMSLoggerFactory.getLogger(null).warn("RTSPRequestAdapter.handleTunellingPOST: RTSP/RTP Tunneling x-session-cookie is missing.");
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			isFirstPost = true;
		}
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if(rtspTunnelingSession == null)
		{
			session.close();
			
			WMSLoggerFactory.getLogger(null).warn("RTSPRequestAdapter.handleTunellingPOST: RTSP/RTP Tunneling session not found: "+sessionId);
			return;
		}
		
		rtspTunnelingSession.handleMessage(session, request, response, isFirstPost);
	}

	/**
	 * Hands idle ticks to the connection's tunnel, and does nothing when the id or the tunnel is
	 * missing.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		IVHost vhost = request.getVHost();		
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		// get the RTSPTunnelingSession 
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(sessionId == null)
			return;
			
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if(rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.handleIdle(session, request, response);
	}	
}
