/*
 * Parses the raw message once, in the constructor; afterwards the getters only return the stored
 * parts. The query string is split off the path and headers are looked up without regard to case.
 */
package com.lanteza.wms.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;

/**
 * An HTTP request read from the message the codec framed: request line, headers (names in any case)
 * and the body of Content-Length bytes.
 */
public class HTTPRequest implements IHTTPRequest
{
	private String method = null;
	private String requestURI = null;
	private String queryString = null;
	private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * An empty array until the constructor copies the body in, so getBody never returns null.
	 */
	private byte[] body = new byte[0];

	public HTTPRequest(RtmpRequestMessage request)
	{
		// Uses the buffer's backing array up to its limit.
		byte[] data = request.getBody().array();
		int len = request.getBody().limit();
		// Byte count of the request line and headers as the codec measures it; everything after it
		// is the body.
		int headerLen = RtmpServerProtocolCodecFactory.headerLength(data, len);
		// ISO-8859-1 maps each byte to one char, so the header text is exactly headerLen bytes.
		// Both CRLF and bare LF line ends are accepted.
		String[] lines = new String(data, 0, headerLen, StandardCharsets.ISO_8859_1).split("\r?\n");
		// For example, "GET /live/a.m3u8?x=1 HTTP/1.1" gives method GET, path /live/a.m3u8 and
		// query "x=1".
		String[] requestLine = lines[0].trim().split(" +");
		method = requestLine[0];
		// A request line with no target gets "/".
		requestURI = requestLine.length > 1 ? requestLine[1] : "/";
		int query = requestURI.indexOf('?');
		if (query >= 0)
		{
			queryString = requestURI.substring(query + 1);
			requestURI = requestURI.substring(0, query);
		}
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			// Lines with no colon, or starting with one, are skipped. A repeated header name keeps
			// its last value.
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		body = new byte[len - headerLen];
		System.arraycopy(data, headerLen, body, 0, body.length);
	}

	public String getMethod()
	{
		return method;
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getQueryString()
	{
		return queryString;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public byte[] getBody()
	{
		return body;
	}
}
