/*
 * Stores one sample table's fixed-size entries in blocks of up to 4096 entries; subclasses get a
 * byte offset into current from newEntry or lastEntry and write their fields there. Full blocks
 * move to the blocks list, where insertBlock can also place markers for regions of the context's
 * temporary file. getBlock returns a block's bytes by index, either from memory or read back from
 * that file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

abstract class QTWriterContextTrackTable
{
	private static final int ENTRIESPERBLOCK = 4096;

	private QTWriterContext context;
	private int entrySize;
	private List<Object> blocks = new ArrayList<Object>();
	protected byte[] current = null;
	private int currentCount = 0;
	private int itemCount = 0;
	private int appendCount = 0;
	private int appendBlockCount = 0;

	QTWriterContextTrackTable(QTWriterContext context, int entrySize)
	{
		this.context = context;
		this.entrySize = entrySize;
	}

	protected int newEntry()
	{
		// The 4097th entry starts a fresh block; with 8-byte entries, each block is 32768 bytes.
		if (current == null || currentCount >= ENTRIESPERBLOCK)
		{
			if (current != null)
				blocks.add(current);
			current = new byte[ENTRIESPERBLOCK * entrySize];
			currentCount = 0;
		}
		itemCount++;
		// Returns a byte offset: the third entry in a block of 12-byte entries starts at 24.
		return (currentCount++) * entrySize;
	}

	protected int lastEntry()
	{
		// Looks only at the current block and returns -1 before any entry, so run merging then
		// starts a new entry.
		return currentCount > 0 ? (currentCount - 1) * entrySize : -1;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

	public int getBlockCount()
	{
		// Counts the current block only while it holds entries.
		return blocks.size() + (currentCount > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		// Any index at or past the stored blocks yields a copy of current, cut to its used
		// entries.
		if (index >= blocks.size())
		{
			byte[] ret = new byte[currentCount * entrySize];
			System.arraycopy(current, 0, ret, 0, ret.length);
			return ret;
		}

		Object block = blocks.get(index);
		if (block instanceof byte[])
			return (byte[]) block;

		QTWriterTmpItem tmpItem = (QTWriterTmpItem) block;
		RandomAccessFile tmpFile = context.getTmpOut();
		try
		{
			// The file pointer is saved and restored so this read leaves the temporary file's
			// position where other writes expect it.
			long pos = tmpFile.getFilePointer();
			byte[] ret = new byte[tmpItem.getSize()];
			tmpFile.seek(tmpItem.getOffset());
			tmpFile.readFully(ret);
			tmpFile.seek(pos);
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackTable.class).error("QTWriterContextTrackTable.getBlock["+context.getOutPath()+"]["+tmpItem.getType()+"]: "+e.toString());
		}
		return null;
	}

	public void insertBlock(int index, String type, long offset, int length)
	{
		blocks.add(index, new QTWriterTmpItem(type, offset, length));
	}
}
