package com.lanteza.wms.module;

public class ModuleConnect
{
	public static byte[] lc = new byte[16];

	public static String getN(int index)
	{
		// holds no hidden data
		return null;
	}
}
