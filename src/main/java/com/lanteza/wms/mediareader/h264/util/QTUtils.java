/*
 * Reads atom headers from a RandomAccessFile and leaves the pointer just past the header read;
 * skipBytesLong moves the pointer forward without reading.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

public class QTUtils
{
	public static QTAtom readAtomHeader(RandomAccessFile randomFile) throws IOException
	{
		long offset = randomFile.getFilePointer();
		long fileLength = randomFile.length();
		// Returns null when the header would run past the end of the file.
		if (offset + 8 > fileLength)
			return null;

		byte[] buf = new byte[8];
		randomFile.readFully(buf);
		long size = BufferUtils.byteArrayToLong(buf, 0, 4);
		String type = new String(buf, 4, 4, "ISO-8859-1");
		long headerSize = 8;
		// A size of 1 means a 64-bit size follows and the header is 16 bytes; a size of 0 runs the
		// atom to the end of the file, so at offset 100 in a 1000-byte file dataSize is 892.
		if (size == 1)
		{
			if (offset + 16 > fileLength)
				return null;
			randomFile.readFully(buf);
			size = BufferUtils.byteArrayToLong(buf, 0, 8);
			headerSize = 16;
		}
		else if (size == 0)
			size = fileLength - offset;

		return new QTAtom(type, offset, headerSize, size - headerSize);
	}

	public static void skipBytesLong(RandomAccessFile randomFile, long count) throws IOException
	{
		randomFile.seek(randomFile.getFilePointer() + count);
	}
}
