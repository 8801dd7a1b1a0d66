/*
 * Records where one atom sits in a file: the offset of its header, the header length (8, or 16 for
 * the long size form QTUtils reads) and the payload length; getSize adds the two, so a header of 8
 * and data of 100 give 108.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtom
{
	private String type;
	private long offset;
	private long headerSize;
	private long dataSize;

	public QTAtom(String type, long offset, long headerSize, long dataSize)
	{
		this.type = type;
		this.offset = offset;
		this.headerSize = headerSize;
		this.dataSize = dataSize;
	}

	public String getType()
	{
		return type;
	}

	public long getOffset()
	{
		return offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public long getSize()
	{
		return headerSize + dataSize;
	}

	public String toString()
	{
		return "{QTAtom: type:"+type+" offset:"+offset+" headerSize:"+headerSize+" dataSize:"+dataSize+"}";
	}
}
