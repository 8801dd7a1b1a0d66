package com.lanteza.wms.stream.file;

import com.lanteza.wms.response.ResponseFunctions;

/**
 * What one reader round may write: up to maxTC (0: the key frame only), which video frames
 * (videoFilter 7 all, 3 no disposable frames, 1 key frames only, 0 none), whether audio is dropped
 * (audioFilter) or skipped this round (skipAudio), in chunks of chunkSize.
 */
public class PlaylistWriteControl
{
	private int chunkSize = ResponseFunctions.CHUNKSIZE;
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}
