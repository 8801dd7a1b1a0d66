/*
 * Builds a sample-to-chunk table of 12-byte entries (first chunk number, samples per chunk, sample
 * description index). It adds an entry only when one of the last two values changes. It also
 * stores three append counters that it only gets and sets.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackTable
{
	private long appendSamplesAccountedFor = 0;
	private long appendLastSamplesPerChunk = 1;
	private long appendLastFirstChunk = 1;
	/**
	 * Both start at -1, so the first call with non-negative values writes an entry.
	 */
	private long lastSamplesPerChunk = -1;
	private long lastSampleDescIndex = -1;

	public QTWriterContextTrackSTSC(QTWriterContext context)
	{
		super(context, 12);
	}

	void addChunk(long chunkNumber, long samplesPerChunk, long sampleDescIndex)
	{
		// Chunks 1 to 3 with 10 samples and chunk 4 with 7, all using description 1, leave the
		// entries (1, 10, 1) and (4, 7, 1).
		if (samplesPerChunk == lastSamplesPerChunk && sampleDescIndex == lastSampleDescIndex)
			return;
		int pos = newEntry();
		BufferUtils.longToByteArray(chunkNumber, current, pos, 4);
		BufferUtils.longToByteArray(samplesPerChunk, current, pos + 4, 4);
		BufferUtils.longToByteArray(sampleDescIndex, current, pos + 8, 4);
		lastSamplesPerChunk = samplesPerChunk;
		lastSampleDescIndex = sampleDescIndex;
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		// Values of 0 or less are stored as 1.
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk > 0 ? appendLastSamplesPerChunk : 1;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
