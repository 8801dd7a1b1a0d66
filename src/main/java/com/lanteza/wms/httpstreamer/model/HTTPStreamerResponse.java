/*
 * Adapts an RtmpResponseMessage to the IHTTPResponse interface, passing header, body stream,
 * status code and content length calls straight through to the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage resp = null;
	
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// The minimal header set is initialized as soon as the wrapper is built, before any caller
		// adds headers.
		resp.initHeadersMinimal();
	}
	
	@Override
	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}
	
	@Override
	public boolean containsHeader(String name)
	{
		return resp.getHeaders().containsKey(name);
	}
	
	@Override
	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}
	
	@Override
	public void setIntHeader(String name, int value)
	{
		// The value is stored as a decimal string, so 200 becomes "200", which getIntHeader can
		// parse back.
		resp.setHeader(name, "" + value);
	}

	@Override
	public Map getHeaders()
	{
		return resp.getHeaders();
	}

	@Override
	public String getHeader(String name)
	{
		return resp.getHeaders().get(name);
	}

	@Override
	public void setResponseCode(int responseCode)
	{
		resp.setResponseCode(responseCode);
	}

	@Override
	public int getIntHeader(String name)
	{
		// Returns 0 both for a missing header and for a value that isn't a parseable int, so a
		// caller can't tell either case apart from a real zero.
		try
		{
			String strValue = resp.getHeaders().get(name);
			if (strValue == null)
				return 0;
			return Integer.parseInt(strValue);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	@Override
	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	@Override
	public void setContentLength(long contentLength)
	{
		this.resp.setForcedContentLength(contentLength);
	}
	
}
