/*
 * Describes one output chunk: its index, the byte blocks that make it up in order, its timing, its
 * counts of audio, video and key video packets, and its encUrl and encRepeaterBytes values.
 * addBlock appends a block and adds its size to the running total. The setters replace values
 * without recomputing anything.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex 										= 0;
	/**
	 * Blocks in the order added; addBlock keeps size equal to their total unless setSize or
	 * setBlockList is used.
	 */
	private List<LiveStreamingCupertinoBlock> blocks 			= new ArrayList<LiveStreamingCupertinoBlock>();
	private int size 											= 0;
	/**
	 * Kept separate from size and changed only through setDataSize and incDataSize.
	 */
	private int dataSize 										= 0;
	/**
	 * -1 until a start timecode is set.
	 */
	private long startTimecode 									= -1;
	private long duration 										= 0;
	private boolean cacheable 									= false;
	private String encUrl 										= "";
	private byte[] encRepeaterBytes 							= null;
	/**
	 * Starts true for each new chunk.
	 */
	private boolean writePAT 									= true;
	private int audioCount 										= 0;
	private int videoCount 										= 0;
	private int videoKeyCount 									= 0;
	private int streamMode										= LiveStreamPacketizerCupertino.STREAMMODE_TS;
	
	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}
	
	/**
	 * Adds a block for the given buffer range; e.g. blocks of 188 and then 376 bytes bring size to
	 * 564.
	 */
	public void addBlock(byte[] buffer, int offset, int size)
	{
		this.blocks.add(new LiveStreamingCupertinoBlock(buffer,offset,size));
		this.size += size;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Overrides the running total; later addBlock calls add to the new value.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blocks;
	}

	/**
	 * Replaces the list without updating size, so size may no longer match the blocks.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		this.blocks = blocks;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	/**
	 * Counts blocks, not bytes; getSize gives the bytes.
	 */
	public int getBlockCount()
	{
		return this.blocks.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		this.audioCount++;
	}
	
	public void incVideoCount()
	{
		this.videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

}
