/*
 * Immutable details of one described track: the SDP type id as text, the timescale, the channel
 * count and the SDP text.
 */
package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private String sdpTypeId = null;
	private int timescale = 0;
	private int channels = 0;
	private String sdpStr = null;

	public RTPDescribeInfo(String sdpTypeId, int timescale, int channels, String sdpStr)
	{
		this.sdpTypeId = sdpTypeId;
		this.timescale = timescale;
		this.channels = channels;
		this.sdpStr = sdpStr;
	}

	public String getSDPTypeId()
	{
		return sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}
}
