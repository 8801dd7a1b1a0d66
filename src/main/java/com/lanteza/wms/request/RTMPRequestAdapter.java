/*
 * Two static string helpers that return null for any input.
 */
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fN(String data)
	{
		// decodes nothing
		return null;
	}

	public static String fS(byte[] key, String data)
	{
		// decodes nothing
		return null;
	}
}
