/*
 * Contract for the player attached to a stream: init binds it to the stream and its map, after
 * which reset, startPlay, interruptPlay, seek and pause drive playback.
 */
package com.lanteza.wms.stream;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap parent);

	public IMediaStream getParent();

	public void reset(boolean doLookup);

	public void resetNoLookup();

	public void interruptPlay();

	public void startPlay();

	public void seek(long location);

	public void pause(int isPause, long location);

	public void pauseRaw(int isPause, long location);

	/**
	 * Does nothing unless a player overrides it.
	 */
	public default void play(OutputStream outStream, AMFObj workAMFObj, AMFObj workAMFVideoObj, AMFObj workAMFDataObj, long[] packetStats)
	{
	}
}
