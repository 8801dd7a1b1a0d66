/*
 * Receives recorded packets from a stream: the parent and writer item are set first, then
 * writePackets delivers batches flagged as first and last.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaWriter
{
	public void setParent(IMediaStream stream);

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List otherPackets, boolean isFirst, boolean isLast);
}
