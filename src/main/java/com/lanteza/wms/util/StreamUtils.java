package com.lanteza.wms.util;

import java.io.IOException;
import java.io.OutputStream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamUtils
{
	/**
	 * Writes one RTMP message (header[0] type, header[1] size, header[2] timecode) as chunks of
	 * chunkSize body bytes on the chunk stream of work, and returns the bytes written. data is null
	 * for a zero-length message. An absolute timecode, the first message on the chunk stream, another
	 * message stream id or a timecode that goes back gives a 12-byte header, otherwise an 8-byte
	 * header with the timecode delta.
	 */
	public static int directOutput(byte[] data, int[] header, boolean absTimecode, int src, OutputStream out, AMFObj work, byte[] chunkBuffer, int chunkSize)
	{
		int written = 0;
		try
		{
			int type = header[FLVUtils.FLV_CHUNKHEADER_ITYPE];
			int size = data == null ? 0 : header[FLVUtils.FLV_CHUNKHEADER_ISIZE];
			long timecode = header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
			boolean full = absTimecode || work.getType() == 0 || work.getSrc() != src || timecode < work.getAbsTimecode();
			long headerTimecode = full ? timecode : timecode - work.getAbsTimecode();
			boolean extended = headerTimecode >= 0xffffffL;
			int tcField = extended ? 0xffffff : (int)headerTimecode;
			written += writeBasicHeader(out, full ? 0x00 : 0x40, work.getNumber());
			out.write(tcField >> 16);
			out.write(tcField >> 8);
			out.write(tcField);
			out.write(size >> 16);
			out.write(size >> 8);
			out.write(size);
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
			while (pos < size)
			{
				if (pos > 0)
				{
					written += writeBasicHeader(out, 0xc0, work.getNumber());
					if (extended)
						written += writeExtendedTimecode(out, headerTimecode);
				}
				int len = Math.min(chunkSize, size - pos);
				out.write(data, pos, len);
				written += len;
				pos += len;
			}
			work.setType(type);
			work.setSrc(src);
			work.setSize(size);
			work.setTimecode(headerTimecode);
			work.setAbsTimecodeLong(timecode);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.directOutput: " + e.toString());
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
