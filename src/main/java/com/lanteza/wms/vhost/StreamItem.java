/*
 * Holds a stream type's base and play class names and its own properties map. StreamList fills the
 * map after construction through getProperties.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

public class StreamItem
{
	private String classBase = null;
	private String classPlay = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String classBase, String classPlay)
	{
		this.classBase = classBase;
		this.classPlay = classPlay;
	}

	public String getClassBase()
	{
		return classBase;
	}

	public String getClassPlay()
	{
		return classPlay;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
