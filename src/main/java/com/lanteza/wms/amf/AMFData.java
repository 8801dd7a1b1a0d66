/*
 * Base type for AMF values: each subclass reports a type code and a value and writes itself in
 * object encoding 0 or 3. The static helpers read strings or numbers out of values and write
 * length-prefixed strings and U29 integers for the subclasses.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	static final int DATA_TYPE_NULL = 5;
	static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	static final int DATA_TYPE_ARRAY = 10;
	static final int DATA_TYPE_DATE = 11;

	public abstract int getType();

	public abstract Object getValue();

	abstract void write(DataOutputStream out, int encoding) throws IOException;

	/**
	 * Returns null unless data is an AMFDataItem holding a non-null value.
	 */
	static String string(AMFData data)
	{
		return data instanceof AMFDataItem && data.getValue() != null ? data.getValue().toString() : null;
	}

	/**
	 * A null value or a non-numeric value reads as 0.
	 */
	static double number(AMFData data)
	{
		return data != null && data.getValue() instanceof Number ? ((Number)data.getValue()).doubleValue() : 0;
	}

	static void writeString0(DataOutputStream out, String value, boolean marker) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// With a marker, strings over 65535 UTF-8 bytes get marker 12 and a 4-byte length, which
		// AMFDataList reads back in its case 12; without a marker the length is always 2 bytes.
		if (marker && bytes.length > 0xffff)
		{
			out.writeByte(12);
			out.writeInt(bytes.length);
		}
		else
		{
			if (marker)
				out.writeByte(DATA_TYPE_STRING);
			out.writeShort(bytes.length);
		}
		out.write(bytes);
	}

	static void writeString3(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The low bit 1 marks an inline string whose byte length sits in the upper bits, so "ab"
		// gets a header of 5.
		writeU29(out, bytes.length << 1 | 1);
		out.write(bytes);
	}

	/**
	 * Writes 1 to 4 bytes after masking the value to 29 bits: the first three bytes carry 7 bits
	 * each with the high bit set on every byte but the last, and a fourth byte carries a full 8
	 * bits; 200 gives 0x81 0x48.
	 */
	static void writeU29(DataOutputStream out, int value) throws IOException
	{
		value &= 0x1fffffff;
		if (value >= 0x200000)
		{
			out.writeByte(value >> 22 | 0x80);
			out.writeByte(value >> 15 | 0x80);
			out.writeByte(value >> 8 | 0x80);
			out.writeByte(value);
			return;
		}
		if (value >= 0x4000)
			out.writeByte(value >> 14 | 0x80);
		if (value >= 0x80)
			out.writeByte(value >> 7 | 0x80);
		out.writeByte(value & 0x7f);
	}
}
