/*
 * Answers RTSP methods: each public handler appends one response, carrying the request's CSeq and
 * session id, to the outgoing batch and then fills in its status and headers. The handlers share
 * state through the RTPSession's single RTSP stream. ANNOUNCE creates that stream in publish mode
 * and DESCRIBE creates it in play mode. SETUP needs the stream to exist, RECORD needs publish
 * mode, and PLAY and PAUSE need play mode. The stream is named from the request URL, split into
 * application, instance, name, extension and query, and Range headers are converted between npt
 * text and seconds.
 */
package com.lanteza.wms.rtsp;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

public class RTSPCore
{
	public static final String PUBLIC_METHODS = "DESCRIBE, SETUP, TEARDOWN, PLAY, PAUSE, OPTIONS, ANNOUNCE, RECORD, GET_PARAMETER";

	/**
	 * The response is queued before any status is set, so later setStatus or setError calls change
	 * the message already in the batch; it starts as 200 OK, and a null session leaves out the
	 * Session header.
	 */
	private static RTSPResponseMessage newResponse(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = new RTSPResponseMessage();
		response.setCSeq(request.getCSeq());
		if (rtpSession != null)
			response.setSession(rtpSession.getSessionId());
		responses.addMessage(response);
		return response;
	}

	private static void setStatus(RTSPResponseMessage response, RTPRequestStatus status)
	{
		response.setResponseCode(status.getResponseCode());
		response.setResponseMessage(status.getResponseMessage());
	}

	/**
	 * Builds the status through RTSPStatics so the code and its reason phrase stay paired, e.g.
	 * 455 gives "Method Not Valid in This State".
	 */
	private static void setError(RTSPResponseMessage response, int code)
	{
		RTPRequestStatus status = new RTPRequestStatus();
		RTSPStatics.setStatus(status, code);
		setStatus(response, status);
	}

	/** {stream name (with its prefix, e.g. mp4:), query or null} of the request URL, after the application and instance. */
	private static String[] getStreamPath(RTSPRequestMessage request, RTPUrl rtpUrl)
	{
		String url = request.getHeader("context");
		String query = null;
		int qloc = url.indexOf('?');
		if (qloc >= 0)
		{
			query = url.substring(qloc + 1);
			url = url.substring(0, qloc);
		}
		int sloc = url.indexOf("://");
		if (sloc >= 0)
		{
			int ploc = url.indexOf('/', sloc + 3);
			// An absolute URL with nothing after the host leaves an empty name, which
			// getStreamContext answers with 404.
			url = ploc < 0 ? "" : url.substring(ploc);
		}
		List<String> parts = new ArrayList<String>();
		for (String part : url.split("/"))
		{
			if (part.length() > 0)
				parts.add(part);
		}
		if (parts.size() > 0)
			parts.remove(0);
		// The instance segment is dropped only when something follows it, so "/app/inst" names a
		// stream called "inst"; a segment that does not match the instance stays in the name.
		if (parts.size() > 1 && parts.get(0).equals(rtpUrl.getAppInstanceName()))
			parts.remove(0);
		StringBuffer name = new StringBuffer();
		for (String part : parts)
			name.append(name.length() == 0 ? part : "/" + part);
		return new String[] {name.toString(), query};
	}

	/** {application, instance, stream name, extension, query or null} of the request URL; null (and a 404 response) when it names no stream. */
	private static String[] getStreamContext(RTSPRequestMessage request, RTSPResponseMessage response)
	{
		// A URL that RTSPRequestAdapter cannot map, or one naming nothing past the application and
		// instance, ends here with 404 already set on the response.
		RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, false);
		String[] path = rtpUrl == null ? null : getStreamPath(request, rtpUrl);
		if (path == null || path[0].length() == 0)
		{
			setError(response, 404);
			return null;
		}
		String[] nameParts = ModuleUtils.decodeStreamExtension(path[0], "flv");
		return new String[] {rtpUrl.getAppName(), rtpUrl.getAppInstanceName(), nameParts[0], nameParts[1], path[1]};
	}

	/**
	 * Copies the context slots in the order getStreamContext builds them, and sets the query
	 * string only when the URL had one.
	 */
	private static void nameStream(RTPStream rtpStream, String[] context)
	{
		rtpStream.setRTSP(true);
		rtpStream.setAppName(context[0]);
		rtpStream.setAppInstanceName(context[1]);
		rtpStream.setStreamName(context[2]);
		rtpStream.setStreamNameLogging(context[2]);
		rtpStream.setStreamExt(context[3]);
		if (context[4] != null)
			rtpStream.setStreamQueryStr(context[4]);
	}

	private static String getContentBase(RTSPRequestMessage request)
	{
		String url = request.getHeader("context");
		int qloc = url.indexOf('?');
		if (qloc >= 0)
			url = url.substring(0, qloc);
		return url.endsWith("/") ? url : url + "/";
	}

	/** {start, stop} seconds of an npt Range header, -1 where absent. */
	private static double[] parseRange(String range)
	{
		double[] ret = {-1.0D, -1.0D};
		if (range == null)
			return ret;
		range = range.trim();
		int eloc = range.indexOf('=');
		if (!range.toLowerCase().startsWith("npt") || eloc < 0)
			return ret;
		// Examples: "npt=10.5-20" gives {10.5, 20}, "npt=now-" gives {0, -1}, and a range that
		// does not start with npt gives {-1, -1}; anything after ';' is dropped first.
		String value = range.substring(eloc + 1);
		int tloc = value.indexOf(';');
		if (tloc >= 0)
			value = value.substring(0, tloc);
		int dloc = value.indexOf('-');
		String start = (dloc < 0 ? value : value.substring(0, dloc)).trim();
		String stop = dloc < 0 ? "" : value.substring(dloc + 1).trim();
		try
		{
			if (start.equals("now"))
				ret[0] = 0.0D;
			else if (start.length() > 0)
				ret[0] = Double.parseDouble(start);
			if (stop.length() > 0)
				ret[1] = Double.parseDouble(stop);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.parseRange: " + range);
		}
		return ret;
	}

	private static String formatRange(RTPStreamPlayResult playResult)
	{
		// An unknown start is reported as "npt=now-"; otherwise three decimals, with the stop only
		// when positive, e.g. start 12.5 and stop 0 give "npt=12.500-".
		if (playResult.getRangeStart() < 0)
			return "npt=now-";
		return "npt=" + String.format("%.3f", playResult.getRangeStart()) + "-" + (playResult.getRangeStop() > 0 ? String.format("%.3f", playResult.getRangeStop()) : "");
	}

	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		response.setHeader("Public", PUBLIC_METHODS);
	}

	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		String sdp = request.getBodyString();
		// An empty SDP body is answered 400, and a session that already has an RTSP stream gets
		// 455.
		if (sdp.trim().length() == 0 || rtpSession.getRTSPStream() != null)
		{
			setError(response, sdp.trim().length() == 0 ? 400 : 455);
			return;
		}
		String[] context = getStreamContext(request, response);
		if (context == null)
			return;
		RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
		RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, context[0] + "/" + context[1] + "/" + context[2], sdp);
		// The SDP is decoded against the "app/instance/name" path, and a null result is answered
		// 400.
		if (rtpStream == null)
		{
			setError(response, 400);
			return;
		}
		nameStream(rtpStream, context);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		// The stream is named, set to publish mode and attached to the session before announce
		// runs, so later SETUP and RECORD find it through getRTSPStream.
		rtpSession.addRTSPStream(rtpStream);
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.announce(status);
		// createStream runs only after a good announce and only when no stream exists yet; if it
		// returns false without setting an error, 500 is set so the reply does not stay 200.
		if (status.isGood() && !rtpStream.streamExists() && !rtpStream.createStream(status) && status.isGood())
			RTSPStatics.setStatus(status, 500);
		setStatus(response, status);
	}

	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// A first DESCRIBE builds a play-mode stream named from the URL; a repeated one reuses the
		// session's stream, and one on a publishing session gets 455.
		if (rtpStream == null)
		{
			String[] context = getStreamContext(request, response);
			if (context == null)
				return;
			rtpStream = new RTPStream(rtpSession.getVHost().getRTPContext(), rtpSession.getSessionId());
			nameStream(rtpStream, context);
			rtpStream.setMode(RTPStream.MODE_PLAY);
			rtpSession.addRTSPStream(rtpStream);
		}
		else if (rtpStream.isModePublish())
		{
			setError(response, 455);
			return;
		}
		List<String> streamList = new ArrayList<String>();
		streamList.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamList);
		// While the published source is not ready, the request is marked deferred and the handler
		// returns without touching the response, unless this is already the last deferred attempt.
		if (!rtpStream.isPublishStreamReady() && !request.isLastDefer())
		{
			request.setDefer(true);
			return;
		}
		RTPRequestStatus status = new RTPRequestStatus();
		// As in announce, a createStream failure that set no error is turned into 404.
		if (!rtpStream.streamExists() && !rtpStream.createStream(status) && status.isGood())
			RTSPStatics.setStatus(status, 404);
		String sdp = status.isGood() ? rtpStream.describe(rtpSession, status) : null;
		setStatus(response, status);
		// An error status and a missing SDP both end here; a missing SDP under a good status
		// becomes 404.
		if (!status.isGood() || sdp == null)
		{
			if (status.isGood())
				setError(response, 404);
			return;
		}
		response.setHeader("Content-Base", getContentBase(request));
		response.setHeader("Content-Type", "application/sdp");
		response.setBody(sdp);
	}

	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		RTPStream rtpStream = rtpSession.getRTSPStream();
		String transport = request.getHeader("transport");
		// SETUP needs a stream from an earlier DESCRIBE or ANNOUNCE (else 455) and a Transport
		// header (else 461).
		if (rtpStream == null)
		{
			setError(response, 455);
			return;
		}
		if (transport == null)
		{
			setError(response, 461);
			return;
		}
		transport = rtpStream.transportFindBestMatch(transport);
		// For a play stream, the first chosen transport starting with MP2T switches the stream to
		// MPEG-TS output; the isMPEGTSOut check keeps it from switching twice.
		if (rtpStream.isModePlay() && transport.startsWith("MP2T") && !rtpStream.isMPEGTSOut())
		{
			rtpStream.setMPEGTSOut(true);
			rtpStream.switchSetupToMPEGTS();
		}
		String url = request.getHeader("context");
		int qloc = url.indexOf('?');
		if (qloc >= 0)
			url = url.substring(0, qloc);
		// The track is looked up by the request URL without its query; when none matches and
		// MPEG-TS output is on, the stream's own track is used, otherwise 404.
		RTPTrack track = rtpStream.sloppyGetTrack(url);
		if (track == null && rtpStream.isMPEGTSOut())
			track = rtpStream.getStreamTrack();
		if (track == null)
		{
			setError(response, 404);
			return;
		}
		boolean isTCP = transport.indexOf("/TCP") >= 0;
		if (!isTCP && rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
		{
			// Example: "RTP/AVP;unicast;client_port=5000-5001" becomes "RTP/AVP/TCP;unicast", and
			// a "/UDP" lower transport is replaced by "/TCP"; client ports are removed because the
			// media then travels interleaved on the RTSP connection.
			transport = transport.replaceFirst("^([A-Z0-9]+/[A-Z0-9]+)(/UDP)?", "$1/TCP").replaceAll(";client_port=[0-9-]+", "");
			isTCP = true;
		}
		if (isTCP && transport.indexOf("interleaved=") < 0)
		{
			// A TCP transport without channels gets a pair from the stream, e.g. channel 2 gives
			// ";interleaved=2-3", one channel for RTP and the next for RTCP.
			int channel = rtpStream.getAutoAllocateInterleavePorts();
			transport += ";interleaved=" + channel + "-" + (channel + 1);
		}
		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, transport);
		setStatus(response, status);
		if (!status.isGood())
			return;
		if (isTCP && rtpStream.isModePublish())
			track.attachToWMSSession(request.getWMSSessionInfo());
		// The timeout is converted from milliseconds to seconds, e.g. 60000 gives "id;timeout=60";
		// anything under 1000 ms rounds to 0 and the plain session id set by newResponse stays.
		int timeout = rtpStream.getRTSPSessionTimeout() / 1000;
		if (timeout > 0)
			response.setSession(rtpSession.getSessionId() + ";timeout=" + timeout);
		if (track.getTransportResponse() != null)
			response.setHeader("Transport", track.getTransportResponse());
	}

	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// RECORD is valid only on a stream created by ANNOUNCE; any other state gets 455.
		if (rtpStream == null || !rtpStream.isModePublish())
		{
			setError(response, 455);
			return;
		}
		RTPRequestStatus status = new RTPRequestStatus();
		double[] range = parseRange(request.getHeader("range"));
		RTPStreamPlayResult playResult = rtpStream.record(status, range[0], range[1]);
		setStatus(response, status);
		// The Range header is echoed only when the client sent one.
		if (status.isGood() && request.getHeader("range") != null)
			response.setHeader("Range", formatRange(playResult));
	}

	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// PLAY needs an existing play-mode stream, which a successful DESCRIBE provides; otherwise
		// 455.
		if (rtpStream == null || rtpStream.isModePublish() || !rtpStream.streamExists())
		{
			setError(response, 455);
			return;
		}
		RTPRequestStatus status = new RTPRequestStatus();
		double[] range = parseRange(request.getHeader("range"));
		// A PLAY without a usable start begins at 0 on a stream not yet started, while on a
		// started stream the -1 is passed on to play.
		if (range[0] < 0 && !rtpStream.isStreamStarted())
			range[0] = 0.0D;
		RTPStreamPlayResult playResult = rtpStream.play(status, range[0], range[1]);
		setStatus(response, status);
		if (!status.isGood())
			return;
		// A good PLAY always returns a Range, "npt=now-" when play reports no start, and adds
		// RTP-Info only when play supplied it.
		response.setHeader("Range", formatRange(playResult));
		if (playResult.getRTPInfo() != null)
			response.setHeader("RTP-Info", playResult.getRTPInfo());
	}

	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTSPResponseMessage response = newResponse(rtpSession, request, responses);
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// Only a play-mode stream can be paused; a publisher or a session without a stream gets
		// 455.
		if (rtpStream == null || !rtpStream.isModePlay())
		{
			setError(response, 455);
			return;
		}
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.pause(status);
		setStatus(response, status);
	}

	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// The reply stays 200 OK even without a stream, and the session is shut down in either
		// case.
		newResponse(rtpSession, request, responses);
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
		rtpSession.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
		// The connection's stored RTSP session id is cleared only when it names this session, so a
		// different id stored there is kept.
		if (rtpSession.getSessionId().equals(request.getWMSSessionInfo().getRTSPSessionId()))
			request.getWMSSessionInfo().setRTSPSessionId(null);
	}

	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// REDIRECT sent by a client is answered 501.
		setError(newResponse(rtpSession, request, responses), 501);
	}

	/**
	 * Acknowledged with a bare 200 OK carrying only CSeq and Session; the body is not read.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		newResponse(rtpSession, request, responses);
	}

	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		newResponse(rtpSession, request, responses);
	}
}
