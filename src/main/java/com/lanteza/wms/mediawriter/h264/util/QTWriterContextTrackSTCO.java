/*
 * Collects chunk offsets in a table of 8-byte entries, one per addChunk call, and holds an
 * append64Bit flag that it only stores.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackTable
{
	private boolean append64Bit = false;

	public QTWriterContextTrackSTCO(QTWriterContext context)
	{
		super(context, 8);
	}

	void addChunk(long offset)
	{
		int pos = newEntry();
		BufferUtils.longToByteArray(offset, current, pos, 8);
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
