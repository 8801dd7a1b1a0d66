/*
 * Holds the mutable state of one playback position: play flags, the seek request and its result,
 * the last timecodes sent, the start offset, a send counter, cached codec config packets and the
 * current node. It also holds one PlaylistWriteControl and one PlaylistReaderWriteResults, created
 * with the cursor; their getters return those same instances on every call. Only the four
 * reader-round methods lock the cursor. Every other accessor reads or writes its field with no
 * lock, so threads that share a cursor must guard it with a lock of their own.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * The play position of a PlaylistPlayer and the flags it shares with the reader's writePackets.
 * Timecodes are file timecodes; the reader adds startTCOffset to what it sends. Seek targets: 1 video
 * key frame, 3 audio, 4 enhanced; seek video targets: 1 key frame at or before, 2 at or after, 3
 * closest. setInterruptPlay breaks the reader round in progress (isBreakLoop until leaveReader).
 */
public class PlaylistCursor
{
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;
	private boolean lastAudioWasZero = false;
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	private int seekType = 0;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 means no end timecode is set; reset() puts it back to -1.
	 */
	private long endTC = -1;
	/**
	 * -1 means no video timecode is forced; reset() restores -1.
	 */
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	/**
	 * Raised by one on each incSendSeqCount call; reset() sets it back to 0, and no wrap is
	 * checked.
	 */
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;
	/**
	 * -1 means no sample description is known yet; resetSampleDesc() sets both back to -1 and also
	 * drops the cached codec config packets.
	 */
	private int audioSampleDesc = -1;
	private int videoSampleDesc = -1;
	private AMFPacket lastAudioCodecConfig = null;
	private AMFPacket lastVideoCodecConfig = null;
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Seek types in the order addSeekType received them; getSeekTypes returns this live list, so
	 * changes made through it change the cursor.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * Unlike the other fields, these two are read and written only by the synchronized methods
	 * below.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	/**
	 * Neither reset() nor any other method here resets writeControl, so its maxTC and filters
	 * carry over until a caller changes them.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public void setAudioSampleDesc(int audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public void setVideoSampleDesc(int videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public AMFPacket getLastAudioCodecConfig()
	{
		return lastAudioCodecConfig;
	}

	public void setLastAudioCodecConfig(AMFPacket lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public AMFPacket getLastVideoCodecConfig()
	{
		return lastVideoCodecConfig;
	}

	public void setLastVideoCodecConfig(AMFPacket lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Returns lastTC unchanged, the same value as getLastTC; no adjustment is applied in this
	 * class.
	 */
	public long getLastTCAdj()
	{
		return lastTC;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	/**
	 * Marks the start of a reader round; it must be paired with leaveReader, or setInterruptPlay
	 * keeps setting breakLoop after the round has ended.
	 */
	public synchronized void enterReader()
	{
		inReader = true;
	}

	public synchronized void leaveReader()
	{
		// Clearing breakLoop here keeps an interrupt aimed at one round from stopping the next
		// one.
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Copies inReader, so an interrupt only takes effect during a round. Trace: enterReader then
	 * setInterruptPlay gives isBreakLoop true; leaveReader then setInterruptPlay gives false, and
	 * the request is dropped, not kept for the next round.
	 */
	public synchronized void setInterruptPlay()
	{
		breakLoop = inReader;
	}

	public synchronized boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * Forgets the sample descriptions and the codec config packets, so both have to be learned
	 * again from the stream.
	 */
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	/**
	 * Clears the packet counts, the hit-end flag and the first and last timecodes of writeResults.
	 */
	public void resetPacketCounts()
	{
		writeResults.reset();
	}

	/**
	 * Clears only per-node send state. startTC, startTCOffset, lastTC, the seek fields, the node
	 * and writeControl all keep their values.
	 */
	public void reset()
	{
		endTC = -1;
		forceVideoTC = -1;
		waitForKeyFrame = false;
		delayedFillBuffer = false;
		sendSeqCount = 0;
		resetSampleDesc();
		resetPacketCounts();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}
}
