/*
 * Gathers one track's samples for an MP4 file. addPacket enters each sample's duration, size,
 * composition offset and key flag into the sample tables and adds its bytes to an in-memory chunk.
 * Once the chunk spans at least timescale ticks or reaches MAXCHUNKBYTES, it is appended to dst
 * and its offset and sample count go into the chunk tables. A sample's duration is known only when
 * the next sample arrives, so flush, called through the context, writes the pending chunk and
 * closes the last sample.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	private static final int MAXCHUNKBYTES = 1024 * 1024;

	private QTWriterContext context;
	private int trackType;
	private int sampleType = -1;
	/**
	 * 90000 for video and 1000 for audio, until addCodecConfig sets an audio sample rate.
	 */
	private long timescale;
	private int width = 0;
	private int height = 0;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	private QTWriterContextTrackSTTS stts;
	private QTWriterContextTrackSTSC stsc;
	private QTWriterContextTrackSTSZ stsz;
	private QTWriterContextTrackSTCO stco;
	private QTWriterContextTrackSTSS stss;
	private QTWriterContextTrackCTTS ctts;
	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * Sample and chunk numbers continue after these counts taken from an existing file.
	 */
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;

	private long sampleCount = 0;
	private long sampleDuration = 0;
	private long lastTimecode = 0;
	private long lastDelta = 0;
	/**
	 * Makes flush add the closing duration only once.
	 */
	private boolean lastSampleClosed = false;
	private ByteArrayOutputStream chunk = new ByteArrayOutputStream();
	private int chunkSampleCount = 0;
	private long chunkStartTimecode = 0;
	private long chunkCount = 0;
	private long maxSampleSize = 0;
	private long totalBytes = 0;
	private long rateSecond = -1;
	private long rateSecondBytes = 0;
	private long maxSecondBytes = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.timescale = trackType == 0 ? 90000 : 1000;
		this.stts = new QTWriterContextTrackSTTS(context);
		this.stsc = new QTWriterContextTrackSTSC(context);
		this.stsz = new QTWriterContextTrackSTSZ(context);
		this.stco = new QTWriterContextTrackSTCO(context);
		this.stss = new QTWriterContextTrackSTSS(context);
		this.ctts = new QTWriterContextTrackCTTS(context);
	}

	public void addPacket(RandomAccessFile dst, byte[] data, int offset, int len, boolean isKey, long timecode)
	{
		addPacket(dst, data, offset, len, isKey, timecode, 0);
	}

	public void addPacket(RandomAccessFile dst, byte[] data, int offset, int len, boolean isKey, long timecode, long ctsOffset)
	{
		// Each delta belongs to the previous sample: timecodes 0, 3000 and 6000 add 3000 twice
		// here, and flush adds a final 3000, for a sampleDuration of 9000. A timecode that goes
		// backwards gives a delta of 0.
		if (sampleCount > 0)
		{
			long delta = Math.max(0, timecode - lastTimecode);
			stts.addSample(delta);
			sampleDuration += delta;
			lastDelta = delta;
		}
		lastTimecode = timecode;
		sampleCount++;

		stsz.addSample(len);
		ctts.addSample(ctsOffset);
		// Key sample numbers count from 1 and follow the appended samples, so with 50 appended the
		// first new key sample is 51.
		if (isKey)
			stss.addSample(appendSampleCount + sampleCount);

		maxSampleSize = Math.max(maxSampleSize, len);
		totalBytes += len;
		// Bytes are summed per whole second of track time and reset when the second changes; at
		// timescale 1000, timecode 1500 falls in second 1.
		long second = timecode / timescale;
		if (second != rateSecond)
		{
			rateSecond = second;
			rateSecondBytes = 0;
		}
		rateSecondBytes += len;
		maxSecondBytes = Math.max(maxSecondBytes, rateSecondBytes);

		if (chunkSampleCount == 0)
			chunkStartTimecode = timecode;
		chunk.write(data, offset, len);
		chunkSampleCount++;
		// The sample that reaches the limit stays in the chunk it closes: starting at 0 with
		// timescale 1000, a sample at 1000 is written with it.
		if (timecode - chunkStartTimecode >= timescale || chunk.size() >= MAXCHUNKBYTES)
			writeChunk(dst);
	}

	private void writeChunk(RandomAccessFile dst)
	{
		if (chunkSampleCount == 0)
			return;
		try
		{
			// Seeks to the current end first, so a chunk lands after whatever dst already holds.
			dst.seek(dst.length());
			long chunkOffset = dst.getFilePointer();
			dst.write(chunk.toByteArray());
			chunkCount++;
			stco.addChunk(chunkOffset);
			// Chunk numbers continue after the appended chunks; the last argument is the number of
			// codec configs, at least 1.
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, Math.max(1, codecConfigs.size()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.writeChunk["+context.getOutPath()+"]: "+e.toString());
		}
		chunk.reset();
		chunkSampleCount = 0;
	}

	void flush(RandomAccessFile dst)
	{
		writeChunk(dst);
		if (sampleCount > 0 && !lastSampleClosed)
		{
			stts.addSample(lastDelta);
			sampleDuration += lastDelta;
			lastSampleClosed = true;
		}
	}

	public long millisToTimecode(long millis)
	{
		// Integer arithmetic that truncates: 40 ms at 90000 gives 3600.
		return millis * timescale / 1000;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// When appending with appended samples and appended STTS blocks, the base is at least the
		// context's append duration converted from the movie timescale: 5000 at 1000 gives 450000
		// at 90000.
		long base = appendDuration;
		if (context.isAppend() && appendSampleCount > 0 && stts.getAppendBlockCount() > 0)
			base = Math.max(appendDuration, context.getAppendDuration() * timescale / context.getTimescale());
		return base + sampleDuration;
	}

	public long getDuration(long movieTimescale)
	{
		return getDuration() * movieTimescale / timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public QTWriterContextTrackCodecConfig getCodecConfig(int index)
	{
		return codecConfigs.get(index);
	}

	/**
	 * Pre-formatted configs are only stored. The first config with H.264 info sets width and
	 * height. An audio sample rate becomes the timescale only before any sample exists, new or
	 * appended, so recorded deltas never change scale.
	 */
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
		if (codecConfig.isPreFormatted())
			return;
		if (width == 0 && codecConfig.getH264CodecConfigInfo() != null)
		{
			width = codecConfig.getVideoWidth();
			height = codecConfig.getVideoHeight();
		}
		if (codecConfig.getAudioSampleRate() > 0 && sampleCount == 0 && appendSampleCount == 0)
			timescale = codecConfig.getAudioSampleRate();
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		// The peak one-second byte count, in bits.
		return maxSecondBytes * 8;
	}

	public long getAudESDSAvgRate()
	{
		if (sampleDuration <= 0)
			return getAudESDSMaxRate();
		// Bits per second over closed samples: 16000 bytes over 88200 ticks at 44100 give 64000.
		return totalBytes * 8 * timescale / sampleDuration;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
