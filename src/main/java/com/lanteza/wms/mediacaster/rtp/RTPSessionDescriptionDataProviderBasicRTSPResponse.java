/*
 * Parses one RTSP response held in a byte range into its status line, headers and optional body,
 * then answers queries on those parts. getResponseLength can test a buffer before parseMessage is
 * called on it. Header names are stored in lowercase, each with all of its values in arrival
 * order.
 */
package com.lanteza.wms.mediacaster.rtp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	private String protocol = null;
	private int status = -1;
	private String response = null;
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	private String headerStr = null;
	private String body = null;

	/**
	 * Returns the sum of the two values quickParseHeader gives, or 0 when it gives null or that
	 * sum is larger than len.
	 */
	public static int getResponseLength(byte[] buffer, int offset, int len)
	{
		int[] headerInfo = RTSPRequestMessage.quickParseHeader(buffer, offset, len);
		if (headerInfo == null || headerInfo[0] + headerInfo[1] > len)
			return 0;
		return headerInfo[0] + headerInfo[1];
	}

	public void parseMessage(byte[] buffer, int offset, int len)
	{
		String message = new String(buffer, offset, len);
		int bodyPos = message.indexOf("\r\n\r\n");
		int bodySkip = 4;
		int lfPos = message.indexOf("\n\n");
		// The headers end at the first blank line of either form: for "a\n\nb\r\n\r\nc" the LF
		// pair comes first, so bodySkip is 2 and the body is "b\r\n\r\nc".
		if (bodyPos < 0 || (lfPos >= 0 && lfPos < bodyPos))
		{
			bodyPos = lfPos;
			bodySkip = 2;
		}
		headerStr = bodyPos < 0 ? message : message.substring(0, bodyPos);
		// body stays null when there is no blank line or nothing follows it.
		if (bodyPos >= 0 && bodyPos + bodySkip < message.length())
			body = message.substring(bodyPos + bodySkip);
		String[] lines = headerStr.split("\r?\n");
		// A limit of 3 keeps spaces in the reason phrase: "RTSP/1.0 200 OK now" gives status 200
		// and response "OK now"; a missing or non-numeric code leaves status at -1.
		String[] tokens = lines[0].trim().split(" ", 3);
		protocol = tokens[0];
		if (tokens.length > 1)
		{
			try
			{
				status = Integer.parseInt(tokens[1]);
			}
			catch (Exception e)
			{
			}
		}
		if (tokens.length > 2)
			response = tokens[2];
		for (int i = 1; i < lines.length; i++)
		{
			int pos = lines[i].indexOf(':');
			// Lines with no colon, or one at the very start, are skipped.
			if (pos <= 0)
				continue;
			String name = lines[i].substring(0, pos).trim().toLowerCase();
			List<String> values = headers.get(name);
			if (values == null)
			{
				values = new ArrayList<String>();
				headers.put(name, values);
			}
			values.add(lines[i].substring(pos + 1).trim());
		}
	}

	public int getCSeq()
	{
		try
		{
			// Gives -1 when CSeq is absent or not a number.
			return Integer.parseInt(getHeader("cseq"));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public String getProtocol()
	{
		return protocol;
	}

	public int getStatus()
	{
		return status;
	}

	public String getResponse()
	{
		return response;
	}

	/**
	 * The name must be lowercase to match, since parseMessage lowercases names; only the first
	 * value is returned.
	 */
	public String getHeader(String name)
	{
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	public List<String> getHeaderList(String name)
	{
		List<String> values = headers.get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	public String getSessionId()
	{
		String session = getHeader("session");
		if (session == null)
			return null;
		int pos = session.indexOf(';');
		return (pos >= 0 ? session.substring(0, pos) : session).trim();
	}

	/**
	 * Looks for a timeout= parameter in any letter case and returns seconds times 1000:
	 * "12345;timeout=60" gives 60000, while getSessionId gives 12345. No header, no such parameter
	 * or a bad number gives 0.
	 */
	public int getSessionTimeout()
	{
		String session = getHeader("session");
		if (session == null)
			return 0;
		for (String param : session.split(";"))
		{
			param = param.trim();
			if (param.toLowerCase().startsWith("timeout="))
			{
				try
				{
					return Integer.parseInt(param.substring(8).trim()) * 1000;
				}
				catch (Exception e)
				{
				}
			}
		}
		return 0;
	}

	public String getBodyAsString()
	{
		return body;
	}

	/**
	 * The body is joined back with two LFs, whatever separator the message used.
	 */
	public String toString()
	{
		return headerStr + (body == null ? "" : "\n\n" + body);
	}
}
