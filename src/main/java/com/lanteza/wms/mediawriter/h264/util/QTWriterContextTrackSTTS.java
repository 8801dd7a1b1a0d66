/*
 * Keeps sample durations as a run-length table of 8-byte entries: a 4-byte run count, then a
 * 4-byte duration.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackTable
{
	public QTWriterContextTrackSTTS(QTWriterContext context)
	{
		super(context, 8);
	}

	void addSample(long duration)
	{
		int pos = lastEntry();
		// Durations 10, 10, 20 give entries (2, 10) then (1, 20).
		if (pos >= 0 && BufferUtils.byteArrayToLong(current, pos + 4, 4) == duration)
		{
			BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(current, pos, 4) + 1, current, pos, 4);
			return;
		}
		pos = newEntry();
		BufferUtils.longToByteArray(1, current, pos, 4);
		BufferUtils.longToByteArray(duration, current, pos + 4, 4);
	}
}
