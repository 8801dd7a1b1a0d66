package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static String p = "Lanteza Media Server";

	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
