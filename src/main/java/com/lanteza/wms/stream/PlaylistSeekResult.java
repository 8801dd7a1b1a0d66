/*
 * Result of a playlist seek: a reached timecode with its reader stream position, plus a separate
 * video timecode and position. All four values are fixed at construction. The constructor takes
 * each timecode before its position.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long resultTimecode, IMediaReaderStreamPosition streamPos, long resultVideoTimecode, IMediaReaderStreamPosition videoStreamPos)
	{
		this.resultTimecode = resultTimecode;
		this.streamPos = streamPos;
		this.resultVideoTimecode = resultVideoTimecode;
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}
}
