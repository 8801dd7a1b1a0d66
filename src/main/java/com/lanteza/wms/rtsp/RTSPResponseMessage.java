/*
 * Holds one RTSP response, 200 OK until changed, and turns it into wire bytes: the status line,
 * CSeq when not negative, Session when set, custom headers in insertion order, and Content-Length
 * only when a body was set, each ending in CRLF, then a blank line and the body.
 */
package com.lanteza.wms.rtsp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	private int responseCode = 200;
	private String responseMessage = "OK";
	private int cseq = -1;
	private String session = null;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] body = null;

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setCSeq(int cseq)
	{
		this.cseq = cseq;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	public void setHeader(String name, String value)
	{
		// Setting the same name again replaces the value but keeps its original position.
		headers.put(name, value);
	}

	public void setBody(String body)
	{
		// The body is kept as UTF-8 bytes, so Content-Length counts bytes, not characters.
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] serialize()
	{
		StringBuffer head = new StringBuffer();
		head.append("RTSP/1.0 " + responseCode + " " + responseMessage + "\r\n");
		if (cseq >= 0)
			head.append("CSeq: " + cseq + "\r\n");
		if (session != null)
			head.append("Session: " + session + "\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			head.append(header.getKey() + ": " + header.getValue() + "\r\n");
		if (body != null)
			head.append("Content-Length: " + body.length + "\r\n");
		head.append("\r\n");
		byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
		if (body == null)
			return headBytes;
		byte[] data = new byte[headBytes.length + body.length];
		System.arraycopy(headBytes, 0, data, 0, headBytes.length);
		System.arraycopy(body, 0, data, headBytes.length, body.length);
		return data;
	}

	public String toString()
	{
		return new String(serialize(), StandardCharsets.UTF_8);
	}
}
