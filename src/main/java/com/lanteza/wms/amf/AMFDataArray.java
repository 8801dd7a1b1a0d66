/*
 * Ordered list of AMF values that writes its length and then each item in the chosen encoding.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private final List<AMFData> items = new ArrayList<AMFData>();

	public int getType()
	{
		return DATA_TYPE_ARRAY;
	}

	public Object getValue()
	{
		return items;
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	void write(DataOutputStream out, int encoding) throws IOException
	{
		if (encoding == 3)
		{
			// The count is shifted left with the low bit set to mark it inline, and the following
			// byte 1 is an empty inline string, which AMFDataList.readArray3 takes as the end of
			// named entries.
			out.writeByte(9);
			writeU29(out, items.size() << 1 | 1);
			out.writeByte(1);
		}
		else
		{
			out.writeByte(DATA_TYPE_ARRAY);
			out.writeInt(items.size());
		}
		for (AMFData item : items)
			item.write(out, encoding);
	}
}
