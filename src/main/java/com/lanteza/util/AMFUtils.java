package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

public class AMFUtils
{
	/**
	 * Converts each value to AMF: AMFData values are kept, numbers become doubles, strings stay
	 * strings and null becomes the AMF null. Returns null if any value has another type.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			if (param == null)
				ret[i] = new AMFDataItem();
			else if (param instanceof AMFData)
				ret[i] = (AMFData)param;
			else if (param instanceof Number)
				ret[i] = new AMFDataItem(((Number)param).doubleValue());
			else if (param instanceof String)
				ret[i] = new AMFDataItem((String)param);
			else
				return null;
		}
		return ret;
	}
}
