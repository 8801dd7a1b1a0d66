package com.lanteza.wms.response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.StreamUtils;

/**
 * One outbound RTMP message: raw bytes that already hold their chunk headers (addBytes), a command
 * (createDefaultMessage, then addBody) or a body of raw bytes (createBroadcastMessage: data, audio or
 * video), written as chunks on the chunk stream of the given AMFObj, which keeps the header state
 * of that chunk stream between messages.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private AMFObj amfObj = null;
	private byte[] rawBytes = null;
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private int src = 0;
	private int type = 20;
	private long timecode = 0;

	public ResponseFunction(IClient client)
	{
		this(client, ((Client)client).getRespAMFObj());
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.amfObj = amfObj;
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = bytes;
		else
		{
			byte[] joined = new byte[rawBytes.length + bytes.length];
			System.arraycopy(rawBytes, 0, joined, 0, rawBytes.length);
			System.arraycopy(bytes, 0, joined, rawBytes.length, bytes.length);
			rawBytes = joined;
		}
	}

	public void createDefaultMessage(String name, double transactionId)
	{
		type = 20;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
	}

	public void createSeekMessage(String name)
	{
		type = 18;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void addBody(AMFData data)
	{
		body.add(data);
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		ByteBuffer data = buffer.duplicate();
		data.position(0);
		bodyBytes = new byte[data.limit()];
		data.get(bodyBytes);
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Writes the raw bytes, then the message as RTMP chunks of chunkSize body bytes through
	 * StreamUtils.directOutput (fullHeader forces a 12-byte header), and returns the bytes written.
	 */
	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		int written = 0;
		try
		{
			if (rawBytes != null)
			{
				out.write(rawBytes);
				written += rawBytes.length;
			}
			byte[] data = bodyBytes;
			if (data == null && body != null)
				data = body.serialize();
			if (data == null)
				return written;

			written += StreamUtils.directOutput(data, new int[] {type, data.length, (int)timecode}, fullHeader, src, out, amfObj, null, chunkSize);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return written;
	}
}
