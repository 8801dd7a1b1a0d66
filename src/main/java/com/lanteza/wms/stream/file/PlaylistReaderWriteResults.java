package com.lanteza.wms.stream.file;

/**
 * What the reader wrote in the current node: packet counts, whether it reached the end of the file
 * and the timecode range of the last round.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private boolean hitEnd = false;
	private long firstTC = -1;
	private long lastTC = -1;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		hitEnd = false;
		firstTC = -1;
		lastTC = -1;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setWritten(long firstTC, long lastTC)
	{
		this.firstTC = firstTC;
		this.lastTC = lastTC;
	}
}
