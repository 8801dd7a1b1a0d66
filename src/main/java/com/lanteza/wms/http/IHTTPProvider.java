package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onBind(IVHost vhost, HostPort hostPort);

	public void onUnbind(IVHost vhost, HostPort hostPort);

	/**
	 * Answers an HTTP request that came in on a port this provider is bound to. Returns false to leave the
	 * request to the next provider of the host port; when no provider takes it the client gets a 404.
	 */
	public boolean onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
