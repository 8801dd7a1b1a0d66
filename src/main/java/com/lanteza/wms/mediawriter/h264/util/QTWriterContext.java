/*
 * Holds the state shared while one MP4 file is written: the output path, a temporary file, the
 * tracks, a scratch buffer, a stack of atom start offsets, and what is known about a file being
 * appended to. Tracks are created on first request by getVideoTrack (type 0) or getAudioTrack
 * (type 1). flush passes the destination to each track in creation order. Track durations are
 * converted here to the movie timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class QTWriterContext
{
	/**
	 * Added to Unix seconds so times count from the QuickTime epoch that movie headers use.
	 */
	private static final long QUICKTIMEEPOCHOFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	/**
	 * One 16-byte scratch array, returned as is to every caller, so its contents last only until
	 * the next use.
	 */
	private byte[] workBuffer = new byte[16];
	/**
	 * The last offset pushed is the first popped, and popping an empty stack throws
	 * NoSuchElementException.
	 */
	private Deque<Long> startLocs = new ArrayDeque<Long>();
	private long mdatLocation = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private long time = System.currentTimeMillis() / 1000 + QUICKTIMEEPOCHOFFSET;
	private long timescale = 1000;
	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();

	public QTWriterContext()
	{
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getMajorBrand()
	{
		return "isom";
	}

	public int getMajorBrandVersion()
	{
		return 512;
	}

	public String[] getCompatibleBrands()
	{
		return new String[] {"isom", "iso2", "avc1", "mp41"};
	}

	public void pushStartLoc(long loc)
	{
		startLocs.push(loc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * Both offsets start at -1, so this is false until they are set.
	 */
	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset < mdatAppendOffset;
	}

	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Takes the longest track that has samples, in the movie timescale: video of 180000 at 90000
	 * and audio of 88200 at 44100 both give 2000 at the default 1000.
	 */
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	/**
	 * Counts only tracks that hold samples, so one video track with samples and an empty audio
	 * track give 2.
	 */
	public int getNextTrackId()
	{
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public void flush(RandomAccessFile dst)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush(dst);
	}
}
