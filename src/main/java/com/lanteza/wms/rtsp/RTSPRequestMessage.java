/*
 * Parses one RTSP request from a byte range. The request line supplies the method and the request
 * URI, which is stored as the "context" header. The lines that follow become headers keyed in
 * lower case, and up to Content-Length bytes after the blank line become the body.
 * quickParseHeader lets a caller find where a request ends before constructing one. Vhost and
 * session info come from the wrapped RtmpRequestMessage, while the defer flags and session id are
 * set through setters.
 */
package com.lanteza.wms.rtsp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class RTSPRequestMessage
{
	/**
	 * A method's code is its index here; slot 0 is null, so an unrecognized method keeps code 0.
	 */
	private static final String[] METHODS = {null, "DESCRIBE", "ANNOUNCE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

	private RtmpRequestMessage messageStream = null;
	private String methodStr = null;
	private int method = 0;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] body = new byte[0];
	private String sessionId = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage messageStream, byte[] buf, int off, int len)
	{
		this.messageStream = messageStream;
		int[] info = quickParseHeader(buf, off, len);
		// Without a blank line the whole range is treated as headers and no body is read.
		int headerLen = info == null ? len : info[0];
		String[] lines = new String(buf, off, headerLen, StandardCharsets.UTF_8).split("\r?\n");
		String[] requestLine = lines[0].trim().split("\\s+");
		methodStr = requestLine[0];
		for (int i = 1; i < METHODS.length; i++)
		{
			if (METHODS[i].equalsIgnoreCase(methodStr))
				method = i;
		}
		if (requestLine.length > 1)
			headers.put("context", requestLine[1]);
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon <= 0)
				continue;
			String name = lines[i].substring(0, colon).trim().toLowerCase();
			String value = lines[i].substring(colon + 1).trim();
			// A Session header such as "abc;timeout=60" is kept as "abc".
			if (name.equals("session") && value.indexOf(';') >= 0)
				value = value.substring(0, value.indexOf(';')).trim();
			String last = headers.get(name);
			// Repeated headers are joined with a comma, e.g. two "Require" lines with a and b give
			// "a,b".
			headers.put(name, last == null ? value : last + "," + value);
		}
		// The body is the smaller of Content-Length and the bytes left after the headers, so a
		// truncated body is copied only as far as it reaches.
		int bodyLen = Math.min(info == null ? 0 : info[1], len - headerLen);
		if (bodyLen > 0)
		{
			body = new byte[bodyLen];
			System.arraycopy(buf, off + headerLen, body, 0, bodyLen);
		}
	}

	/** {length of the request line and headers with the blank line, Content-Length}, or null while the blank line is missing. */
	public static int[] quickParseHeader(byte[] buf, int off, int len)
	{
		// The header end is the first "\n\n" or "\n\r\n"; for "...CSeq: 1\r\n\r\n" the '\n'
		// closing the CSeq line plus the following "\r\n" mark it, and the returned length runs
		// from off through that point.
		for (int i = off; i < off + len; i++)
		{
			if (buf[i] != '\n')
				continue;
			int end = -1;
			if (i + 1 < off + len && buf[i + 1] == '\n')
				end = i + 2;
			else if (i + 2 < off + len && buf[i + 1] == '\r' && buf[i + 2] == '\n')
				end = i + 3;
			if (end < 0)
				continue;
			int contentLen = 0;
			for (String line : new String(buf, off, end - off, StandardCharsets.ISO_8859_1).split("\r?\n"))
			{
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("content-length"))
				{
					try
					{
						// A Content-Length that is not a number counts as 0; if several appear,
						// the last parseable one wins.
						contentLen = Integer.parseInt(line.substring(colon + 1).trim());
					}
					catch (NumberFormatException e)
					{
					}
				}
			}
			return new int[] {end - off, contentLen};
		}
		return null;
	}

	public int getMethod()
	{
		return method;
	}

	public String getMethodString()
	{
		return methodStr;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/**
	 * A missing or non-numeric CSeq gives -1, which makes the response leave out its CSeq line.
	 */
	public int getCSeq()
	{
		try
		{
			return Integer.parseInt(headers.get("cseq").trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyString()
	{
		return new String(body, StandardCharsets.UTF_8);
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return messageStream.getVHost();
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return messageStream.getSessionInfo();
	}

	public String getIp()
	{
		return getWMSSessionInfo() == null ? null : getWMSSessionInfo().getIp();
	}

	public HostPort getHostPort()
	{
		return getWMSSessionInfo() == null ? null : getWMSSessionInfo().getHostPort();
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	/**
	 * Rebuilds a readable form with lower-case header names and LF line ends, not the bytes that
	 * were received.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(methodStr + " " + headers.get("context") + " RTSP/1.0\n");
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			if (!header.getKey().equals("context"))
				ret.append(header.getKey() + ": " + header.getValue() + "\n");
		}
		if (body.length > 0)
			ret.append("\n" + getBodyString());
		return ret.toString();
	}
}
