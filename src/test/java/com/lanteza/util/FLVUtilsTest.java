/*
 * Round-trips an FLV file through FLVUtils. A header with metadata and three packets is written,
 * the duration is patched into the file afterwards, and the file is read back to compare the
 * metadata and packets.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLVUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a packet of the given type and absolute timecode whose data buffer wraps the given
	 * bytes.
	 */
	private static AMFPacket packet(int type, long absTimecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(type);
		packet.setAbsTimecode(absTimecode);
		packet.setDataBuffer(ByteBuffer.wrap(data));
		return packet;
	}

	@Test
	public void packetsAndDurationRoundTrip() throws Exception
	{
		byte[] script = new AMFDataList(new byte[] {2, 0, 3, 'c', 'u', 'e'}).serialize();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(packet(8, 0, new byte[] {(byte)0xaf, 1, 0x21, 0x42}));
		packets.add(packet(9, 40, new byte[] {0x17, 1, 0, 0, 0, 0x65}));
		// 0x1000000 + 70000 is 16847216, beyond the 24-bit range, so this timecode reads back
		// intact only if its upper bits are written and read as well.
		packets.add(packet(18, 0x1000000 + 70000, script));

		File file = tmp.newFile("a.flv");
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("width", 640);
		// A plain Object value is expected to be left out of the written metadata, as the
		// assertions below check.
		metaData.put("skipped", new Object());
		OutputStream out = new FileOutputStream(file);
		FLVUtils.writeHeader(out, 0, metaData);
		FLVUtils.writePackets(out, packets, 0);
		out.close();

		// The 12.5-second duration is written into the existing file after its stream is closed,
		// and getLastTC is then expected to report 12500.
		FLVUtils.writeDuration(file, 12.5);
		assertEquals(12500, FLVUtils.getLastTC(file));

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		assertTrue(FLVUtils.readHeader(in));
		AMFPacket meta = FLVUtils.readChunk(in);
		assertEquals(18, meta.getType());
		// The metadata tag comes first, at timecode 0, ahead of the three packets.
		assertEquals(0, meta.getTimecode());
		AMFDataList list = new AMFDataList(meta.getData());
		assertEquals("onMetaData", list.getString(0));
		AMFDataMixedArray props = (AMFDataMixedArray)list.get(1);
		assertEquals(12.5, props.getDouble("duration"), 0);
		assertEquals(640, props.getDouble("width"), 0);
		assertTrue(props.containsKey("creationdate"));
		assertFalse(props.containsKey("skipped"));
		for (AMFPacket expected : packets)
		{
			AMFPacket chunk = FLVUtils.readChunk(in);
			assertEquals(expected.getType(), chunk.getType());
			// Each packet's absolute timecode must come back as the chunk's timecode, including
			// the one beyond 24 bits.
			assertEquals(expected.getAbsTimecode(), chunk.getTimecode());
			assertArrayEquals(expected.getData(), chunk.getData());
		}
		// After the last packet has been read, readChunk is expected to return null at end of
		// file.
		assertNull(FLVUtils.readChunk(in));
		in.close();
	}
}
