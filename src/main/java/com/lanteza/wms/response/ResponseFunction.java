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
	 * Writes the message as RTMP chunks of chunkSize body bytes and returns the number of bytes
	 * written. The first message on a chunk stream, a message for another message stream id, a
	 * timecode that goes back, or fullHeader gives a 12-byte header; otherwise an 8-byte header
	 * with the timecode delta. Continuation chunks have a 1-byte header (plus the extended timecode).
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

			long absTimecode = timecode & 0xffffffffL;
			boolean full = fullHeader || amfObj.getType() == 0 || amfObj.getSrc() != src || absTimecode < amfObj.getAbsTimecode();
			long headerTimecode = full ? absTimecode : absTimecode - amfObj.getAbsTimecode();
			boolean extended = headerTimecode >= 0xffffffL;
			int chunkId = amfObj.getNumber();

			written += writeBasicHeader(out, full ? 0x00 : 0x40, chunkId);
			int tcField = extended ? 0xffffff : (int)headerTimecode;
			out.write(tcField >> 16);
			out.write(tcField >> 8);
			out.write(tcField);
			out.write(data.length >> 16);
			out.write(data.length >> 8);
			out.write(data.length);
			out.write(type);
			written += 7;
			if (full)
			{
				out.write(src);
				out.write(src >> 8);
				out.write(src >> 16);
				out.write(src >> 24);
				written += 4;
			}
			if (extended)
				written += writeExtendedTimecode(out, headerTimecode);

			int pos = 0;
			while (true)
			{
				int len = Math.min(chunkSize, data.length - pos);
				out.write(data, pos, len);
				written += len;
				pos += len;
				if (pos >= data.length)
					break;
				written += writeBasicHeader(out, 0xc0, chunkId);
				if (extended)
					written += writeExtendedTimecode(out, headerTimecode);
			}

			amfObj.setType(type);
			amfObj.setSrc(src);
			amfObj.setSize(data.length);
			amfObj.setTimecode(headerTimecode);
			amfObj.setAbsTimecodeLong(absTimecode);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return written;
	}

	private static int writeBasicHeader(OutputStream out, int fmt, int chunkId) throws IOException
	{
		if (chunkId < 64)
		{
			out.write(fmt | chunkId);
			return 1;
		}
		if (chunkId < 320)
		{
			out.write(fmt);
			out.write(chunkId - 64);
			return 2;
		}
		out.write(fmt | 1);
		out.write((chunkId - 64) & 0xff);
		out.write((chunkId - 64) >> 8);
		return 3;
	}

	private static int writeExtendedTimecode(OutputStream out, long timecode) throws IOException
	{
		out.write((int)(timecode >> 24));
		out.write((int)(timecode >> 16));
		out.write((int)(timecode >> 8));
		out.write((int)timecode);
		return 4;
	}
}
