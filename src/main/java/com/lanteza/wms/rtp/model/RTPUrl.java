/*
 * Takes the application name and instance from a request URL path, ignoring the query, scheme and
 * host; the instance stays _definst_ unless the path has at least three segments.
 */
package com.lanteza.wms.rtp.model;

public class RTPUrl
{
	private String appName = null;
	private String appInstanceName = "_definst_";

	public RTPUrl(String url, boolean isHTTP)
	{
		String path = url;
		int qloc = path.indexOf('?');
		if (qloc >= 0)
			path = path.substring(0, qloc);
		int sloc = path.indexOf("://");
		if (sloc >= 0)
		{
			path = path.substring(sloc + 3);
			int ploc = path.indexOf('/');
			path = ploc >= 0 ? path.substring(ploc + 1) : "";
		}
		while (path.startsWith("/"))
			path = path.substring(1);
		// For example, the path live/inst/stream gives live and inst, while live/stream keeps
		// _definst_.
		String[] parts = path.split("/");
		if (parts.length > 0 && parts[0].length() > 0)
			appName = parts[0];
		if (parts.length > 2)
			appInstanceName = parts[1];
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}
}
