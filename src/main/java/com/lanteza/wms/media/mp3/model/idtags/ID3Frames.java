/*
 * Collects ID3v2 frames as id and body pairs in insertion order and serializes them into a tag.
 * The two lists grow together, so index i in one matches index i in the other. getSize measures
 * the tag by building the full version 4 form with header and no padding.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ID3Frames
{
	private List<String> frameIds = new ArrayList<String>();
	private List<byte[]> frameBodies = new ArrayList<byte[]>();

	public void putFrame(String frameId, byte[] body)
	{
		// Duplicate ids are kept as separate frames.
		frameIds.add(frameId);
		frameBodies.add(body);
	}

	public boolean isEmpty()
	{
		return frameIds.isEmpty();
	}

	public int getSize()
	{
		return isEmpty() ? 0 : serialize(true, true, 0).length;
	}

	// an ID3v2 tag: version 4 uses syncsafe frame sizes, version 3 plain ones; padding adds zero bytes
	public byte[] serialize(boolean includeHeader, boolean version4, int padding)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < frameIds.size(); i++)
		{
			byte[] body = frameBodies.get(i);
			byte[] head = new byte[10];
			byte[] id = frameIds.get(i).getBytes();
			// Ids are cut or zero-padded to 4 bytes, and the two flag bytes after the size stay
			// zero.
			System.arraycopy(id, 0, head, 0, Math.min(4, id.length));
			writeSize(head, 4, body.length, version4);
			frames.write(head, 0, head.length);
			frames.write(body, 0, body.length);
		}
		for (int i = 0; i < padding; i++)
			frames.write(0);
		byte[] frameBytes = frames.toByteArray();
		if (!includeHeader)
			return frameBytes;
		byte[] ret = new byte[10 + frameBytes.length];
		ret[0] = 'I';
		ret[1] = 'D';
		ret[2] = '3';
		ret[3] = (byte)(version4 ? 4 : 3);
		// The tag size excludes the 10-byte header and is syncsafe for both versions; the revision
		// and flag bytes stay zero.
		writeSize(ret, 6, frameBytes.length, true);
		System.arraycopy(frameBytes, 0, ret, 10, frameBytes.length);
		return ret;
	}

	private static void writeSize(byte[] buffer, int offset, int size, boolean syncSafe)
	{
		// Writes big-endian from the last byte. Syncsafe keeps 7 bits per byte, so 200 becomes 00
		// 00 01 48, and values fit up to 2^28 - 1.
		for (int i = 3; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(syncSafe ? (size & 0x7F) : (size & 0xFF));
			size >>= syncSafe ? 7 : 8;
		}
	}
}
