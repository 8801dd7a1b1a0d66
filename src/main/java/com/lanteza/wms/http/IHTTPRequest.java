/*
 * Read access to an HTTP request's method, path, query, headers and body.
 */
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getMethod();

	public String getRequestURI();

	public String getQueryString();

	public String getHeader(String name);

	public byte[] getBody();
}
