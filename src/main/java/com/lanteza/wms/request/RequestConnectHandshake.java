package com.lanteza.wms.request;

public class RequestConnectHandshake
{
	public static byte[] serverHandshakeResponseKey = null;
	public static byte[] clientHandshakeSignKey = null;
	public static byte[] clientHandshakeResponseKey = null;
	public static String magicStrServer = null;
	public static String magicStrPlayer = null;
	public static String dhpKeyStr = null;

	public static void initHandshake()
	{
	}
}
