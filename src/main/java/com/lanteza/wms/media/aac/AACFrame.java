/*
 * Immutable holder for one AAC frame's parameters as AACUtils decodes them: byte size, profile
 * object type, rate index and sample rate, channel configuration, and samples per frame.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private int size = 0;
	private boolean errorBitsAbsent = true;
	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int channelIndex = 0;
	private int sampleRate = 0;
	private int sampleCount = 1024;

	public AACFrame(int size, boolean errorBitsAbsent, int profileObjectType, int rateIndex, int sampleRate, int channelIndex, int sampleCount)
	{
		this.size = size;
		this.errorBitsAbsent = errorBitsAbsent;
		this.profileObjectType = profileObjectType;
		this.rateIndex = rateIndex;
		this.sampleRate = sampleRate;
		this.channelIndex = channelIndex;
		this.sampleCount = sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getChannels()
	{
		// Channel configuration 7 stands for 8 channels, and every other value is returned as is,
		// so 2 gives 2.
		return channelIndex == 7 ? 8 : channelIndex;
	}

	public String toString()
	{
		return "{AACFrame: profile:"+AACUtils.profileObjectTypeToString(profileObjectType)+" sampleRate:"+sampleRate+" channels:"+getChannels()+" size:"+size+" samples:"+sampleCount+"}";
	}
}
