package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class RtmpResponseMessage
{
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public OutputStream getOutputStream()
	{
		return out;
	}

	public int size()
	{
		return out.size();
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}
}
