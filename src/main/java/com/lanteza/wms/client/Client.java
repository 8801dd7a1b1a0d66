package com.lanteza.wms.client;

public class Client implements IClient
{
	public static void decodeS(String key)
	{
		// no licence data exists: no key is accepted
	}
}
