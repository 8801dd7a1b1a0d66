/*
 * Holds a sequence of AMF values and converts between that sequence and bytes. The ByteBuffer
 * constructor decodes values with a private Reader until the buffer is used up: read0 handles AMF0
 * markers, and a 17 marker hands the next value to read3 for AMF3. serialize writes each item
 * through AMFData.write, and in encoding 3 puts 17 before each item so the reader decodes it with
 * read3. Each Reader keeps its own reference tables, so a back-reference in a buffer resolves to
 * the very object decoded earlier from that buffer.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList
{
	private final List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	public AMFDataList(byte[] data)
	{
		this(ByteBuffer.wrap(data));
	}

	public AMFDataList(ByteBuffer data)
	{
		// Decodes from a duplicate, so the caller's buffer position is not moved; a truncated
		// buffer ends with BufferUnderflowException.
		Reader reader = new Reader(data.duplicate());
		while (reader.in.hasRemaining())
			items.add(reader.read0());
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// Out-of-range indexes return null instead of throwing.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public String getString(int index)
	{
		return AMFData.string(get(index));
	}

	public byte[] serialize()
	{
		return serialize(0);
	}

	public byte[] serialize(int objectEncoding)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (AMFData item : items)
			{
				if (objectEncoding == 3)
					out.writeByte(17);
				item.write(out, objectEncoding);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private static class Reader
	{
		/**
		 * refs holds AMF0 objects and arrays in the order they started, strings holds non-empty
		 * AMF3 strings, objects holds AMF3 dates, arrays and objects, and traits holds pairs of
		 * sealed member names and a dynamic flag.
		 */
		final ByteBuffer in;
		final List<AMFData> refs = new ArrayList<AMFData>();
		final List<String> strings = new ArrayList<String>();
		final List<AMFData> objects = new ArrayList<AMFData>();
		final List<Object[]> traits = new ArrayList<Object[]>();

		Reader(ByteBuffer in)
		{
			this.in = in;
		}

		String utf(int length)
		{
			byte[] bytes = new byte[length];
			in.get(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}

		AMFData read0()
		{
			// The marker byte is signed, so any value above 127 is negative and reaches the
			// IllegalArgumentException.
			int marker = in.get();
			switch (marker)
			{
			case AMFData.DATA_TYPE_NUMBER:
				return new AMFDataItem(in.getDouble());
			case AMFData.DATA_TYPE_BOOLEAN:
				return new AMFDataItem(marker, in.get() != 0);
			case AMFData.DATA_TYPE_STRING:
				return new AMFDataItem(utf(in.getShort() & 0xffff));
			case AMFData.DATA_TYPE_OBJECT:
				return readMembers0(new AMFDataObj());
			case AMFData.DATA_TYPE_NULL:
			case AMFData.DATA_TYPE_UNDEFINED:
				return new AMFDataItem(marker, null);
			case 7:
				// A 2-byte index into refs returns the same instance that was decoded earlier.
				return refs.get(in.getShort() & 0xffff);
			case AMFData.DATA_TYPE_MIXED_ARRAY:
				// The 4-byte count is skipped; members are read until the end marker instead.
				in.getInt();
				return readMembers0(new AMFDataMixedArray());
			case AMFData.DATA_TYPE_ARRAY:
				AMFDataArray array = new AMFDataArray();
				// The array is recorded before its elements are read, so an element can refer back
				// to the array.
				refs.add(array);
				for (int count = in.getInt(); count > 0; count--)
					array.add(read0());
				return array;
			case AMFData.DATA_TYPE_DATE:
				AMFData date = new AMFDataItem(marker, new Date((long)in.getDouble()));
				in.getShort();
				return date;
			case 12:
				return new AMFDataItem(utf(in.getInt()));
			case 16:
				// The class name is read and discarded, so the value decodes as a plain object.
				utf(in.getShort() & 0xffff);
				return readMembers0(new AMFDataObj());
			case 17:
				return read3();
			}
			throw new IllegalArgumentException("AMF0 marker " + marker);
		}

		AMFData readMembers0(AMFDataObj obj)
		{
			// Recorded before its members, for the same reason as arrays; the mixed array reaches
			// this method too, which the AMFDataObj parameter allows because AMFDataMixedArray is
			// a subclass.
			refs.add(obj);
			while (true)
			{
				String key = utf(in.getShort() & 0xffff);
				// An empty key ends the object only when the next byte is 9; that byte is peeked
				// with an absolute get, so it is consumed only at the end.
				if (key.length() == 0 && in.get(in.position()) == 9)
				{
					in.get();
					return obj;
				}
				obj.put(key, read0());
			}
		}

		/**
		 * Reverses writeU29: up to three 7-bit groups, then a full fourth byte; 0x81 0x48 gives
		 * 200.
		 */
		int readU29()
		{
			int value = 0;
			for (int i = 0; i < 3; i++)
			{
				int b = in.get() & 0xff;
				if (b < 0x80)
					return value << 7 | b;
				value = value << 7 | b & 0x7f;
			}
			return value << 8 | in.get() & 0xff;
		}

		String readString3()
		{
			int header = readU29();
			// A clear low bit means a back-reference into strings; empty strings are never stored,
			// so they are always sent inline.
			if ((header & 1) == 0)
				return strings.get(header >> 1);
			String value = utf(header >> 1);
			if (value.length() > 0)
				strings.add(value);
			return value;
		}

		AMFData read3()
		{
			int marker = in.get();
			switch (marker)
			{
			case 0:
				return new AMFDataItem(AMFData.DATA_TYPE_UNDEFINED, null);
			case 1:
				return new AMFDataItem();
			case 2:
			case 3:
				return new AMFDataItem(AMFData.DATA_TYPE_BOOLEAN, marker == 3);
			case 4:
				// The shifts sign-extend the 29-bit value, so 0x1fffffff becomes -1; the result is
				// stored as a double.
				return new AMFDataItem(readU29() << 3 >> 3);
			case 5:
				return new AMFDataItem(in.getDouble());
			case 6:
				return new AMFDataItem(readString3());
			case 8:
				int header = readU29();
				// Dates use the same header rule: a clear low bit is an index into objects,
				// otherwise an inline date that is added to the table.
				if ((header & 1) == 0)
					return objects.get(header >> 1);
				AMFData date = new AMFDataItem(AMFData.DATA_TYPE_DATE, new Date((long)in.getDouble()));
				objects.add(date);
				return date;
			case 9:
				return readArray3();
			case 10:
				return readObject3();
			}
			throw new IllegalArgumentException("AMF3 marker " + marker);
		}

		AMFData readArray3()
		{
			// header >> 1 is the dense count. An empty first key means a plain array; otherwise
			// named pairs are read until an empty key, and the dense items follow under keys "0",
			// "1" and so on.
			int header = readU29();
			if ((header & 1) == 0)
				return objects.get(header >> 1);
			String key = readString3();
			if (key.length() == 0)
			{
				AMFDataArray array = new AMFDataArray();
				objects.add(array);
				for (int i = header >> 1; i > 0; i--)
					array.add(read3());
				return array;
			}
			AMFDataMixedArray array = new AMFDataMixedArray();
			objects.add(array);
			for (; key.length() > 0; key = readString3())
				array.put(key, read3());
			for (int i = 0; i < header >> 1; i++)
				array.put(String.valueOf(i), read3());
			return array;
		}

		AMFData readObject3()
		{
			// A clear bit 0 means an object reference; with bit 0 set, a clear bit 1 means the
			// traits come from traits at header >> 2. Otherwise bit 2 marks an externalizable
			// object, which is rejected, bit 3 is the dynamic flag, and header >> 4 is the number
			// of sealed names.
			int header = readU29();
			if ((header & 1) == 0)
				return objects.get(header >> 1);
			Object[] trait;
			if ((header & 2) == 0)
				trait = traits.get(header >> 2);
			else
			{
				if ((header & 4) != 0)
					throw new IllegalArgumentException("AMF3 externalizable object");
				// The class name is read only to keep the position right and is then discarded.
				readString3();
				String[] names = new String[header >> 4];
				for (int i = 0; i < names.length; i++)
					names[i] = readString3();
				trait = new Object[] {names, (header & 8) != 0};
				traits.add(trait);
			}
			AMFDataObj obj = new AMFDataObj();
			objects.add(obj);
			// Sealed values come in trait order, and a dynamic object then adds key and value
			// pairs up to an empty key; 0x0b declares no sealed names and a dynamic object.
			for (String name : (String[])trait[0])
				obj.put(name, read3());
			if ((Boolean)trait[1])
				for (String key = readString3(); key.length() > 0; key = readString3())
					obj.put(key, read3());
			return obj;
		}
	}
}
