/*
 * Mixed-array form of the keyed object: it reuses the inherited ordered member map and member
 * writer, and changes only the type code and the header written before the members.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return DATA_TYPE_MIXED_ARRAY;
	}

	public double getDouble(String key)
	{
		return number(members.get(key));
	}

	public int size()
	{
		return members.size();
	}

	void write(DataOutputStream out, int encoding) throws IOException
	{
		if (encoding == 3)
		{
			out.writeByte(9);
			out.writeByte(1);
		}
		else
		{
			out.writeByte(DATA_TYPE_MIXED_ARRAY);
			out.writeInt(members.size());
		}
		writeMembers(out, encoding);
	}
}
