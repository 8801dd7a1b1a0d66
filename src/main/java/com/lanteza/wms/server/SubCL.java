package com.lanteza.wms.server;

public class SubCL
{
	public void cs(byte[] tA)
	{
		// holds no licence data: changes nothing, so no check that compares with it passes
	}

	public void pg()
	{
	}
}
