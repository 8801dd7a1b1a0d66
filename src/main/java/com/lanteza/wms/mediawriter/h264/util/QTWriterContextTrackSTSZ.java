/*
 * Records each sample size as a 4-byte entry and remembers the first size added; the append fields
 * and the same-size flag are only stored here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackTable
{
	private boolean appendNeedToExpand = false;
	private long appendSampleSize = 0;
	/**
	 * Holds -1 until the first sample, which then fixes it: sizes 120 then 95 leave 120.
	 */
	private long fixedSize = -1;
	private boolean allSameSize = true;

	public QTWriterContextTrackSTSZ(QTWriterContext context)
	{
		super(context, 4);
	}

	void addSample(long size)
	{
		if (fixedSize == -1)
			fixedSize = size;
		int pos = newEntry();
		BufferUtils.longToByteArray(size, current, pos, 4);
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public long getFixedSize()
	{
		// Reports 0 before any sample has been added.
		return fixedSize < 0 ? 0 : fixedSize;
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}
}
