/*
 * Exposes two private static counters through getters; nothing in this class changes them, so both
 * read 0.
 */
package com.lanteza.wms.request;

public class RequestConnectHandshakeCryptoSingleton
{
	private static int cryptoPoolMaxSize = 0;
	private static int cryptoPoolActiveCount = 0;

	public static int getCryptoPoolMaxSize()
	{
		return cryptoPoolMaxSize;
	}

	public static int getCryptoPoolActiveCount()
	{
		return cryptoPoolActiveCount;
	}
}
