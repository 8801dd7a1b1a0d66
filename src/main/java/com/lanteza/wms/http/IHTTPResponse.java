/*
 * What a handler sets on an HTTP response: its code, headers by name (also as ints), its content
 * length, and the stream the body goes to.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();

	public boolean containsHeader(String name);

	public void setHeader(String name, String value);

	public void setIntHeader(String name, int value);

	public Map getHeaders();

	public String getHeader(String name);

	public void setResponseCode(int responseCode);

	public int getIntHeader(String name);

	public int getHeaderSize();

	public void setContentLength(long contentLength);
}
