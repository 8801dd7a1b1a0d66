/*
 * Names a packetizer class and creates a new instance of it by reflection on every getInstance
 * call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String baseClass = null;

	public RTPPacketizerItem(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * Any failure to load, construct or cast the class is logged with the class name, and null is
	 * returned.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession session)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			packetizer = (IRTPPacketizer)Class.forName(baseClass).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error("RTPPacketizerItem.getInstance[" + baseClass + "]: " + e.toString());
		}
		return packetizer;
	}
}
