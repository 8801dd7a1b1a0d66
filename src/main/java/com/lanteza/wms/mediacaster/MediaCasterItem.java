/*
 * Definition of one media caster type: name, class to instantiate, stream type and keep-alive
 * time, all set by the constructor, plus a property set filled in afterwards.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

public class MediaCasterItem
{
	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private int keepAliveTime = 0;
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name, String baseClass, String streamType, int keepAliveTime)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * The id is just the stream name, whatever packetizer and repeater are given.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return streamName;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	/**
	 * Returns the stored property object itself, which MediaCasterList fills in place.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
