/*
 * Keyed AMF object whose members are written in insertion order: write emits a header chosen by
 * the encoding, then writeMembers emits each key and, recursively, each value, then a terminator.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMFDataObj extends AMFData
{
	/**
	 * Insertion order is kept, so members serialize in the order they were put; putting an
	 * existing key replaces its value but keeps its original place.
	 */
	final Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public int getType()
	{
		return DATA_TYPE_OBJECT;
	}

	public Object getValue()
	{
		return members;
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		members.put(key, new AMFDataItem(value));
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public String getString(String key)
	{
		return string(members.get(key));
	}

	public int getInt(String key)
	{
		// The double is narrowed with a cast, so 2.9 gives 2.
		return (int)number(members.get(key));
	}

	void write(DataOutputStream out, int encoding) throws IOException
	{
		if (encoding == 3)
		{
			out.writeByte(10);
			out.writeByte(0x0b);
			out.writeByte(1);
		}
		else
			out.writeByte(DATA_TYPE_OBJECT);
		writeMembers(out, encoding);
	}

	void writeMembers(DataOutputStream out, int encoding) throws IOException
	{
		for (Map.Entry<String, AMFData> entry : members.entrySet())
		{
			if (encoding == 3)
				writeString3(out, entry.getKey());
			else
				writeString0(out, entry.getKey(), false);
			entry.getValue().write(out, encoding);
		}
		// Encoding 3 closes the member list with one byte; otherwise a zero-length key is followed
		// by one more byte.
		if (encoding == 3)
			out.writeByte(1);
		else
		{
			out.writeShort(0);
			out.writeByte(9);
		}
	}
}
