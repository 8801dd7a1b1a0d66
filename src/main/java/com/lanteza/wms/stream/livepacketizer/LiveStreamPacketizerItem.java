/*
 * Holds the base class name passed to the constructor, a repeater flag that starts false and has
 * no setter, and a WMSProperties instance created with each item.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private String baseClass = null;
	private boolean isRepeater = false;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
