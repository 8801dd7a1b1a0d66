/*
 * Holds where RTP output goes: a multicast flag, the host type, a shared host or per-media hosts,
 * the TTL, the audio, video and stream ports, and whether output is RTP wrapped. The defaults are
 * host type IP4, TTL -1, all ports 0, not multicast, not a stream, and RTP wrapped.
 */
package com.lanteza.wms.rtp.model;

public class RTPDestination
{
	private boolean isMulticast = false;
	private String hostType = "IP4";
	private String host = null;
	private String audioHost = null;
	private String videoHost = null;
	private int ttl = -1;
	private int audioPort = 0;
	private int videoPort = 0;
	private int streamPort = 0;
	private boolean isStream = false;
	private boolean isRTPWrapped = true;

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public String getHostType()
	{
		return hostType;
	}

	public String getHost()
	{
		return host;
	}

	public String getAudioHost()
	{
		return audioHost;
	}

	public String getVideoHost()
	{
		return videoHost;
	}

	public int getTTL()
	{
		return ttl;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public boolean isStream()
	{
		return isStream;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
}
