/*
 * Describes a region of a temporary file by type label, offset and size; only the header size, 0
 * by default, can change after construction.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterTmpItem
{
	private String type;
	private long offset;
	private int size;
	private int headerSize = 0;

	public QTWriterTmpItem(String type, long offset, int size)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
	}

	public String getType()
	{
		return type;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
