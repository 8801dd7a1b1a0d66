/*
 * Round-trips a list of AMF values through AMF0 and AMF3 serialization and parsing. sample builds
 * an eleven-item list covering strings, numbers, booleans, null, undefined, a date, objects,
 * arrays and a long string, and check asserts each item after parsing. The tests also pin chosen
 * output bytes, check how references are resolved, and compare a packet filled from byte chunks
 * with one built from a buffer.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AMFDataTest
{
	/**
	 * 7000 copies of the ten-character digit string give 70000 characters.
	 */
	private static final String LONG = String.join("", Collections.nCopies(7000, "0123456789"));

	private static AMFDataList sample()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("duration", new AMFDataItem(12.5));
		mixed.put("zeta", new AMFDataItem("z"));
		mixed.put("alpha", new AMFDataItem(1));
		AMFDataObj obj = new AMFDataObj();
		obj.put("code", "NetStream.Play.Start");
		obj.put("len", new AMFDataItem(-3));
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("x"));
		// The same obj is added to this array and also to the list at index 4, so one object
		// appears twice in the data.
		array.add(obj);
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onMetaData"));
		list.add(mixed);
		list.add(new AMFDataItem(AMFData.DATA_TYPE_BOOLEAN, true));
		list.add(new AMFDataItem());
		list.add(obj);
		list.add(array);
		list.add(new AMFDataItem(300000.25));
		list.add(new AMFDataItem(AMFData.DATA_TYPE_BOOLEAN, false));
		list.add(new AMFDataItem(AMFData.DATA_TYPE_UNDEFINED, null));
		list.add(new AMFDataItem(AMFData.DATA_TYPE_DATE, new Date(1234567890123L)));
		list.add(new AMFDataItem(LONG));
		return list;
	}

	private static void check(AMFDataList list)
	{
		assertEquals(11, list.size());
		assertEquals("onMetaData", list.getString(0));
		AMFDataMixedArray mixed = (AMFDataMixedArray)list.get(1);
		assertEquals(AMFData.DATA_TYPE_MIXED_ARRAY, mixed.getType());
		assertEquals(12.5, mixed.getDouble("duration"), 0);
		// Keys must come back in insertion order, duration then zeta then alpha, not sorted.
		assertEquals("[duration, zeta, alpha]", ((Map<?, ?>)mixed.getValue()).keySet().toString());
		assertEquals(Boolean.TRUE, list.get(2).getValue());
		assertEquals(AMFData.DATA_TYPE_NULL, list.get(3).getType());
		AMFDataObj obj = list.getObject(4);
		assertEquals("NetStream.Play.Start", obj.getString("code"));
		assertEquals(-3, obj.getInt("len"));
		List<?> array = (List<?>)list.get(5).getValue();
		assertEquals(AMFData.DATA_TYPE_ARRAY, list.get(5).getType());
		assertEquals("x", AMFData.string((AMFData)array.get(0)));
		assertEquals(-3, ((AMFDataObj)array.get(1)).getInt("len"));
		assertEquals(300000.25, (Double)list.get(6).getValue(), 0);
		assertEquals(Boolean.FALSE, list.get(7).getValue());
		assertEquals(AMFData.DATA_TYPE_UNDEFINED, list.get(8).getType());
		assertEquals(new Date(1234567890123L), list.get(9).getValue());
		assertEquals(LONG, list.getString(10));
		// Index 11 is past the last of the eleven items, and get is expected to return null there.
		assertEquals(null, list.get(11));
	}

	@Test
	public void amf0RoundTrip()
	{
		byte[] bytes = sample().serialize();
		assertEquals(8, bytes[13]);
		// Bytes 20 to 27 hold the first mixed-array key, and bytes 29 to 36 hold its value 12.5 as
		// a big-endian double, which is ByteBuffer's default order.
		assertEquals("duration", new String(bytes, 20, 8));
		assertEquals(0, bytes[28]);
		assertEquals(12.5, ByteBuffer.wrap(bytes, 29, 8).getDouble(), 0);
		check(new AMFDataList(bytes));
		// LONG is the last item, so its characters end the output; this assertion pins the byte
		// five positions before them.
		assertEquals(12, bytes[bytes.length - LONG.length() - 5]);
		AMFDataList viaBuffer = new AMFDataList(ByteBuffer.wrap(bytes));
		// Parsing from a ByteBuffer and serializing with 0 must reproduce the original AMF0 bytes
		// exactly.
		assertArrayEquals(bytes, viaBuffer.serialize(0));
		// a typed object and a reference to it are read as a plain object, twice the same
		byte[] typed = {16, 0, 3, 'C', 'l', 's', 0, 1, 'a', 0, 0x3F, (byte)0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 7, 0, 0};
		AMFDataList refs = new AMFDataList(typed);
		assertEquals(1, refs.getObject(0).getInt("a"));
		assertSame(refs.get(0), refs.get(1));
		// The expected output is typed's bytes at indices 5 to 20 with the first of them replaced
		// by 3, repeated twice, so both entries serialize as the same full 16-byte form rather
		// than one object plus a reference.
		byte[] plain = Arrays.copyOfRange(typed, 5, 21);
		plain[0] = 3;
		byte[] twice = Arrays.copyOf(plain, 32);
		System.arraycopy(plain, 0, twice, 16, 16);
		assertArrayEquals(twice, refs.serialize());
	}

	@Test
	public void amf3RoundTrip()
	{
		byte[] bytes = sample().serialize(3);
		// serialize(3) selects AMF3 output, whose first five bytes are pinned here; the parse
		// below is given no format argument.
		assertArrayEquals(new byte[] {17, 6, 21, 'o', 'n'}, Arrays.copyOf(bytes, 5));
		AMFDataList list = new AMFDataList(bytes);
		check(list);
		// Re-serializing the parsed list as AMF3 must give back the same bytes.
		assertArrayEquals(bytes, list.serialize(3));
	}

	@Test
	public void amf3References()
	{
		byte[] bytes = {17, 9, 11, 1, 6, 5, 'a', 'b', 6, 0, 10, 11, 1, 3, 'k', 4, 7, 1, 10, 2, 10, 1, 2, 4, -1, -1, -1, -1, 1};
		List<?> items = (List<?>)new AMFDataList(bytes).get(0).getValue();
		assertEquals("ab", AMFData.string((AMFData)items.get(1)));
		assertEquals(7, ((AMFDataObj)items.get(2)).getInt("k"));
		// The reference entry must resolve to the very object read earlier, not to a copy.
		assertSame(items.get(2), items.get(3));
		assertEquals(-1, ((AMFDataObj)items.get(4)).getInt("k"));
		// sealed traits and a reference to them, a date and its reference, an array with named and dense members
		bytes = new byte[] {17, 9, 11, 1, 10, 19, 3, 'C', 3, 'x', 4, 5, 8, 1, 0x40, (byte)0x8F, 0x40, 0, 0, 0, 0, 0, 8, 4, 9, 3, 3, 'k', 4, 1, 1, 6, 3, 'd', 10, 1, 4, 6};
		items = (List<?>)new AMFDataList(bytes).get(0).getValue();
		assertEquals(5, ((AMFDataObj)items.get(0)).getInt("x"));
		assertEquals(new Date(1000), ((AMFData)items.get(1)).getValue());
		assertSame(items.get(1), items.get(2));
		AMFDataMixedArray mixed = (AMFDataMixedArray)items.get(3);
		assertEquals(1, mixed.getDouble("k"), 0);
		assertEquals("d", mixed.getString("0"));
		assertEquals(6, ((AMFDataObj)items.get(4)).getInt("x"));
	}

	@Test
	public void packetFromBytesOrBuffer()
	{
		byte[] payload = {0x17, 1, 0, 0, 0, 42};
		AMFPacket fromBytes = new AMFPacket(9, 1, payload.length);
		// The payload is added in two pieces, 2 bytes and then 4, and must read back as one 6-byte
		// payload.
		fromBytes.addData(payload, 0, 2);
		fromBytes.addData(payload, 2, 4);
		AMFPacket fromBuffer = new AMFPacket();
		fromBuffer.setType(9);
		// The slice starts at offset 1 of a 7-byte array, so its arrayOffset is 1, which the loop
		// below uses to locate the payload.
		fromBuffer.setDataBuffer(ByteBuffer.wrap(new byte[] {9, 0x17, 1, 0, 0, 0, 42}, 1, 6).slice());
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(fromBytes);
		packets.add(fromBuffer);
		for (AMFPacket packet : packets)
		{
			assertEquals(6, packet.getSize());
			assertEquals(0x17, packet.getFirstByte());
			assertEquals(1, packet.getSecondByte());
			assertArrayEquals(payload, Arrays.copyOf(packet.getData(), packet.getSize()));
			ByteBuffer buffer = packet.getDataBuffer();
			assertEquals(6, buffer.limit());
			assertArrayEquals(payload, Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.limit()));
		}
	}
}
