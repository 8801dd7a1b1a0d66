/*
 * Collects the parts of one outgoing RTSP request through setters and turns them into bytes with
 * getMessage: the request line, a CSeq line, each added header in insertion order and then an
 * empty line, each ended by CRLF. handled, trackId and authResponse are never written out; they
 * only travel with the request.
 */
package com.lanteza.wms.mediacaster.rtp;

import java.util.ArrayList;
import java.util.List;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	private String command = null;
	private String target = null;
	private String protocol = "RTSP/1.0";
	private int cseq = 0;
	/**
	 * Headers are kept as name and value pairs in a list, so a name added twice is written twice.
	 */
	private List<String[]> headers = new ArrayList<String[]>();
	private String trackId = null;
	private boolean handled = false;
	private boolean authResponse = false;

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public void setCSeq(int cseq)
	{
		this.cseq = cseq;
	}

	public void addHeader(String name, String value)
	{
		headers.add(new String[] {name, value});
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public byte[] getMessage()
	{
		// With command DESCRIBE, target x, CSeq 2 and no headers, the text is "DESCRIBE x
		// RTSP/1.0\r\nCSeq: 2\r\n\r\n".
		StringBuilder message = new StringBuilder();
		message.append(command + " " + target + " " + protocol + "\r\n");
		message.append("CSeq: " + cseq + "\r\n");
		for (String[] header : headers)
			message.append(header[0] + ": " + header[1] + "\r\n");
		message.append("\r\n");
		// getBytes uses the platform's default charset.
		return message.toString().getBytes();
	}

	/**
	 * The copy gets its own header list holding the same pair arrays, and handled starts false
	 * instead of being copied.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		request.command = command;
		request.target = target;
		request.protocol = protocol;
		request.cseq = cseq;
		request.headers.addAll(headers);
		request.trackId = trackId;
		request.authResponse = authResponse;
		return request;
	}
}
