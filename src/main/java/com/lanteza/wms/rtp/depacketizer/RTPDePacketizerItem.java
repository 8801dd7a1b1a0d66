/*
 * Configuration entry for one de-packetizer: a display name, the class to instantiate, an optional
 * wrapper class and its properties, as read by RTPDePacketizerList.load.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;

public class RTPDePacketizerItem
{
	private String name = null;
	private String baseClass = null;
	private String wrapperClass = null;
	/**
	 * Created empty here and filled by load after construction, so it is never null.
	 */
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String baseClass, String wrapperClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.wrapperClass = wrapperClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getWrapperClass()
	{
		return wrapperClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
