/*
 * Keeps per-sample composition offsets as a run-length table of 8-byte entries (a 4-byte run
 * count, then a 4-byte offset) and tracks whether every offset so far was zero.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackTable
{
	private boolean allZero = true;

	public QTWriterContextTrackCTTS(QTWriterContext context)
	{
		super(context, 8);
	}

	void addSample(long offset)
	{
		if (offset != 0)
			allZero = false;
		int pos = lastEntry();
		// Offsets 0, 0, 2 give entries (2, 0) then (1, 2); the offset is compared masked to 32
		// bits because only 4 bytes of it are stored.
		if (pos >= 0 && BufferUtils.byteArrayToLong(current, pos + 4, 4) == (offset & 0xFFFFFFFFL))
		{
			BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(current, pos, 4) + 1, current, pos, 4);
			return;
		}
		pos = newEntry();
		BufferUtils.longToByteArray(1, current, pos, 4);
		BufferUtils.longToByteArray(offset, current, pos + 4, 4);
	}

	public boolean isAllZero()
	{
		return allZero;
	}
}
