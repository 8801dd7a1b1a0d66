/*
 * Answers only requests whose URI starts with /test/ and returns false for all others, so they are
 * left to other providers. The reply is 200 text/plain with the vhost name in X-VHost. Its body
 * echoes the method, URI, query string, x-test header and request body, separated by spaces.
 */
package com.lanteza.wms.http;

import java.io.IOException;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * Test provider: takes the requests under /test/ and answers with what it read of them.
 */
public class TestHTTPProvider implements IHTTPProvider
{
	public void onBind(IVHost vhost, HostPort hostPort)
	{
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public boolean onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!req.getRequestURI().startsWith("/test/"))
			return false;
		resp.setResponseCode(200);
		resp.setHeader("Content-Type", "text/plain");
		resp.setHeader("X-VHost", vhost.getName());
		try
		{
			resp.getOutputStream().write((req.getMethod() + " " + req.getRequestURI() + " " + req.getQueryString() + " " + req.getHeader("x-test") + " ").getBytes());
			resp.getOutputStream().write(req.getBody());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return true;
	}
}
