/*
 * Lists sample numbers as 4-byte entries, one per addSample call in call order, with no check for
 * duplicates or ordering.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackTable
{
	public QTWriterContextTrackSTSS(QTWriterContext context)
	{
		super(context, 4);
	}

	void addSample(long sampleNumber)
	{
		int pos = newEntry();
		BufferUtils.longToByteArray(sampleNumber, current, pos, 4);
	}
}
