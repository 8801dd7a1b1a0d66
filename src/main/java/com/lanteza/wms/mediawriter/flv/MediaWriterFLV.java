/*
 * Appends batches of stream packets to the stream's FLV file, opening and closing the file on each
 * call. The first batch either starts a new file with a header or, when the stream appends to an
 * existing file, continues from that file's last timecode. The last batch writes the duration into
 * the file and notifies the application instance.
 */
package com.lanteza.wms.mediawriter.flv;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

public class MediaWriterFLV implements IMediaWriter
{
	private IMediaStream parent = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Running audio, video and data timecodes, indexed by the FLV_TCINDEX constants, handed to
	 * FLVUtils.writePackets with every batch and kept between calls.
	 */
	private long[] currentTCs = new long[3];

	public void setParent(IMediaStream stream)
	{
		this.parent = stream;
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List otherPackets, boolean isFirst, boolean isLast)
	{
		File file = parent.getStreamFileForWrite();
		OutputStream out = null;
		try
		{
			if (isFirst)
			{
				boolean isAppend = parent.isAppend() && file.exists();
				if (isAppend)
				{
					long lastTC = FLVUtils.getLastTC(file);
					currentTCs[FLVUtils.FLV_TCINDEXAUDIO] = lastTC;
					currentTCs[FLVUtils.FLV_TCINDEXVIDEO] = lastTC;
					currentTCs[FLVUtils.FLV_TCINDEXDATA] = lastTC;
				}
				out = new BufferedOutputStream(new FileOutputStream(file, isAppend));
				if (!isAppend)
					FLVUtils.writeHeader(out, 0.0, null);
				FLVUtils.adjustFirstPacketTCs(audioTimecodes, videoTimecodes, dataTimecodes);
			}
			else
				out = new BufferedOutputStream(new FileOutputStream(file, true));
			FLVUtils.writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, otherPackets, currentTCs);
			out.close();
			out = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error("MediaWriterFLV.writePackets[" + file.getPath() + "]: " + e.toString());
		}
		if (out != null)
		{
			try{out.close();}catch(Exception e){}
		}
		if (isLast)
		{
			// The duration is the larger of the audio and video timecodes in seconds, so 9000 and
			// 9040 give 9.04; this step runs whether or not the write above threw.
			long duration = Math.max(currentTCs[FLVUtils.FLV_TCINDEXAUDIO], currentTCs[FLVUtils.FLV_TCINDEXVIDEO]);
			FLVUtils.writeDuration(file, duration / 1000.0);
			parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, file);
		}
	}
}
