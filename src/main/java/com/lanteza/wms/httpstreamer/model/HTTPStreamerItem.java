/*
 * Holds one HTTP streamer definition: the base class name, fixed at construction, and a properties
 * object, created empty, that HTTPStreamerList.load fills through getProperties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerItem
{
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
