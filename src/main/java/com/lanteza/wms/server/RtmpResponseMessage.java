/*
 * Buffers an outbound reply in memory until the encoder calls toByteArray. Callers write the body
 * through getOutputStream; once initHeadersMinimal has run, headerBytes rebuilds the status line,
 * headers and Content-Length on every size or toByteArray call, so header changes made before
 * encoding are reflected. Listeners are kept in a duplicate-free list and are only stored here.
 */
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

import com.lanteza.wms.rtsp.RTSPWriteListener;

/**
 * What the handler writes back on a connection: the body bytes, preceded by an HTTP status line and
 * headers once initHeadersMinimal has been called (RTMP and RTSP write their bytes as they are).
 */
public class RtmpResponseMessage
{
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Null until initHeadersMinimal; setHeader before then throws NullPointerException, and a null
	 * map selects the body-only output.
	 */
	private Map<String, String> headers = null;
	private int responseCode = 200;
	/**
	 * -1 means unset; any value of 0 or more, including 0, replaces out.size() in the generated
	 * Content-Length.
	 */
	private long forcedContentLength = -1;
	private List<RTSPWriteListener> responseListeners = new ArrayList<RTSPWriteListener>();

	public OutputStream getOutputStream()
	{
		return out;
	}

	public void addResponseListener(RTSPWriteListener listener)
	{
		// contains compares with equals, so the same listener added twice is kept once, in
		// first-added order.
		if (!responseListeners.contains(listener))
			responseListeners.add(listener);
	}

	public List<RTSPWriteListener> getResponseListeners()
	{
		return responseListeners;
	}

	public void initHeadersMinimal()
	{
		// Case-insensitive keys, so content-length and Content-Length count as one header and
		// headerBytes' containsKey check sees either; the map emits headers sorted by name. A
		// second call discards every header set before it.
		headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		headers.put("Date", FastDateFormat.getInstance("EEE, dd MMM yyyy HH:mm:ss 'GMT'", TimeZone.getTimeZone("GMT"), Locale.US).format(new Date()));
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	/** The Content-Length to send instead of the body's size. */
	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public int getHeaderSize()
	{
		// Builds the whole header just to measure it; 0 when no headers were initialised.
		return headers == null ? 0 : headerBytes().length;
	}

	public int size()
	{
		// Includes the header, so an HTTP reply with an empty body still has a size above 0 and
		// ServerHandler writes it.
		return getHeaderSize() + out.size();
	}

	public byte[] toByteArray()
	{
		if (headers == null)
			return out.toByteArray();
		byte[] head = headerBytes();
		byte[] data = new byte[head.length + out.size()];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(out.toByteArray(), 0, data, head.length, out.size());
		return data;
	}

	private byte[] headerBytes()
	{
		StringBuffer head = new StringBuffer();
		head.append("HTTP/1.1 " + responseCode + " " + reasonPhrase(responseCode) + "\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			head.append(header.getKey() + ": " + header.getValue() + "\r\n");
		// Example: a 1200-byte body with forcedContentLength -1 gives "Content-Length: 1200"; with
		// forcedContentLength 5000 it gives 5000 while only 1200 body bytes follow. A caller-set
		// Content-Length suppresses this line.
		if (!headers.containsKey("Content-Length"))
			head.append("Content-Length: " + (forcedContentLength >= 0 ? forcedContentLength : out.size()) + "\r\n");
		head.append("\r\n");
		// ISO-8859-1 gives one byte per char; characters outside it become '?' in the output.
		return head.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String reasonPhrase(int responseCode)
	{
		switch (responseCode)
		{
			case 200:
				return "OK";
			case 206:
				return "Partial Content";
			case 302:
				return "Found";
			case 304:
				return "Not Modified";
			case 400:
				return "Bad Request";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 500:
				return "Internal Server Error";
			// Other codes still get a status line, with an empty reason, e.g. "HTTP/1.1 401 "
			// followed by CRLF.
			default:
				return "";
		}
	}
}
