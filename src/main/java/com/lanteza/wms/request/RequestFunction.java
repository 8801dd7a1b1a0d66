package com.lanteza.wms.request;

import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFDataList;

public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;

	public RequestFunction()
	{
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[Math.max(size, dataLen + len)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
	}

	public boolean isPartial()
	{
		return dataLen < size;
	}

	/**
	 * The message body as AMF values. An AMF3 command or data message (type 17 or 15) starts with one
	 * 0x00 byte, then holds AMF0 values that may switch to AMF3 one by one.
	 */
	public AMFDataList getParams()
	{
		int offset = 0;
		if ((type == 17 || type == 15) && dataLen > 0 && data[0] == 0)
			offset = 1;
		return new AMFDataList(ByteBuffer.wrap(data, offset, dataLen - offset));
	}
}
