/*
 * Immutable AMF scalar: a type code plus a boxed value that write casts according to that code, so
 * the value must be a Double, Boolean, String or Date to match its type.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	private final int type;
	private final Object value;

	public AMFDataItem()
	{
		this(DATA_TYPE_NULL, null);
	}

	public AMFDataItem(String value)
	{
		// A null string is stored as AMF null rather than as a null string.
		this(value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING, value);
	}

	public AMFDataItem(double value)
	{
		this(DATA_TYPE_NUMBER, value);
	}

	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	void write(DataOutputStream out, int encoding) throws IOException
	{
		if (encoding == 3)
		{
			// AMF3 booleans are written as marker 3 or 2 with no payload. A date is written as
			// marker 8, a U29 of 1 for inline, then the millisecond time as a double. Null writes
			// 1, and undefined or any other unlisted type writes 0.
			switch (type)
			{
			case DATA_TYPE_NUMBER:
				out.writeByte(5);
				out.writeDouble((Double)value);
				break;
			case DATA_TYPE_BOOLEAN:
				out.writeByte((Boolean)value ? 3 : 2);
				break;
			case DATA_TYPE_STRING:
				out.writeByte(6);
				writeString3(out, (String)value);
				break;
			case DATA_TYPE_DATE:
				out.writeByte(8);
				out.writeByte(1);
				out.writeDouble(((Date)value).getTime());
				break;
			default:
				out.writeByte(type == DATA_TYPE_NULL ? 1 : 0);
			}
			return;
		}
		// In encoding 0 the type code is itself the marker byte; a date carries a trailing zero
		// 2-byte field that AMFDataList skips when reading.
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.writeByte(type);
			out.writeDouble((Double)value);
			break;
		case DATA_TYPE_BOOLEAN:
			out.writeByte(type);
			out.writeByte((Boolean)value ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
			writeString0(out, (String)value, true);
			break;
		case DATA_TYPE_DATE:
			out.writeByte(type);
			out.writeDouble(((Date)value).getTime());
			out.writeShort(0);
			break;
		default:
			out.writeByte(type);
		}
	}
}
