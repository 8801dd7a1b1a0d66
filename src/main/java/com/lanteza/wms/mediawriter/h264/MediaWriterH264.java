/*
 * Writes a stream's FLV-style audio and video packets into an MP4 file over a series of
 * writePackets calls. On the call flagged isFirst it prepares the output: it either loads the
 * existing file for appending through a ".tmp" side file, or versions or deletes the old file. The
 * first non-empty audio and video packets fix each track's codec and data offset. Each batch is
 * interleaved, timecodes are rebased to the first real frame, and samples are added to the tracks.
 * The call flagged isLast flushes, writes the moov atom, removes the side file and notifies the
 * application.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream parent = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Metadata entries collected through putMetaData and exposed through getExtraMetadata.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing output file that is not appended to goes to FileUtils.versionFile
	 * instead of being deleted.
	 */
	private boolean versionFile = false;
	/**
	 * The isFirstAudio and isFirstVideo flags make codec detection run once per track, on the
	 * first batch holding a non-empty packet of that kind.
	 */
	private boolean isFirstAudio = true;
	private boolean isFirstVideo = true;
	/**
	 * The isFirstWrite flags force the first sample written to each track to timecode 0.
	 */
	private boolean isFirstWriteAudio = true;
	private boolean isFirstWriteVideo = true;
	private int audioType = -1;
	private int videoType = -1;
	/**
	 * Bytes of FLV tag header skipped before the sample payload; set to 5 for H.264 and 2 for AAC
	 * when the codec is detected.
	 */
	private int videoPacketDataOffset = 1;
	private int audioPacketDataOffset = 1;
	private QTWriterContext qtContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	/**
	 * Timecode state carried between calls into FLVUtils.interleavePackets.
	 */
	private long[] currentTCs = new long[3];
	private boolean sendUnsupportedAudioCodecWarning = true;
	private boolean sendUnsupportedVideoCodecWarning = true;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Set on the first batch when waiting for a key frame; while it is set, audio is dropped until
	 * the first video key frame arrives.
	 */
	private boolean audioWaitForVideoKeyFrame = false;
	private boolean hitVideoKeyFrame = false;
	/**
	 * Absolute timecode of the first written frame, subtracted from every later packet. For
	 * example, a first frame at 5000 ms and a later one at 5040 ms are written at 0 and 40.
	 */
	private long timecodeOffset = 0;
	private boolean hitFirstRealFrame = false;
	private double duration = 0.0;
	/**
	 * Largest rebased timecode written so far, in milliseconds; getDuration returns it.
	 */
	private long maxTimecodeWritten = 0;

	public MediaWriterH264()
	{}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.parent = stream;
	}

	/**
	 * Clears every input list after writing, so the caller can refill the same lists for the next
	 * batch; otherPackets may be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers,List audioTimecodes,List videoTimecodes,List dataTimecodes,List otherPackets,boolean isFirst,boolean isLast )
	{
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes,otherPackets, isFirst, isLast);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (otherPackets != null)
			otherPackets.clear();
	}

	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers,List<Long> audioTimecodes,List<Long> videoTimecodes,List<Long> dataTimecodes,List otherPackets,boolean isFirst,boolean isLast )
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaWriterH264.class);
		logger.debug("MediaWriterH264: writePackets: isFirst:"+isFirst + " isLast:"+isLast+" audio:"+audioBuffers.size()+" video:"+videoBuffers.size()+" data:"+dataBuffers.size());

		boolean isAppend = false;
		File newFile = parent.getStreamFileForWrite();
		// The side file sits next to the output, with ".tmp" added to its path.
		File tmpFile = new File(newFile.getAbsolutePath() + ".tmp");
		
		if (isFirst)
		{
			logger.debug("MediaWriterH264: newFile:"+newFile.getAbsolutePath()+" tmpFile:"+tmpFile.getAbsolutePath());
			// Local copy, so that a refused append can force versioning without changing the
			// configured field.
			boolean verfile = versionFile;
			isAppend = parent.isAppend();
			qtContext.setOutPath(newFile.getAbsolutePath());

			if (tmpFile.exists())
			{
				try{tmpFile.delete();}catch(Exception e){}
			}

			if (newFile.exists())
			{
				if (isAppend)
				{
					WowzaRandomAccessFile dstRaf = null;
					WowzaRandomAccessFile tmpRaf = null;

					try{dstRaf = new WowzaRandomAccessFile(newFile,"rw");}catch(Exception e){dstRaf=null;}
					if (dstRaf != null)
					{
						try{tmpRaf = new WowzaRandomAccessFile(tmpFile,"rw");}catch(Exception e){tmpRaf=null;}
						if (tmpRaf!=null)
						{
							// Reads the existing file into qtContext, using the side file, and
							// reports whether appending can continue.
							isAppend = QTWriterUtils.loadForAppend(dstRaf,tmpRaf,qtContext);
							if (!isAppend)
							{
								// a refused append may have loaded tracks of the old file: the new file starts from an empty context
								verfile = true;
								qtContext = new QTWriterContext();
								qtContext.setOutPath(newFile.getAbsolutePath());
							}
						}
					}
					if (tmpRaf != null)
					{
						try{tmpRaf.close();}catch(Exception e){}
						tmpRaf = null;
					}
					if (dstRaf != null)
					{
						try{dstRaf.close();}catch(Exception e){}
						dstRaf = null;
					}
				}

				// When not appending, the old file is moved aside or deleted so that the new MP4
				// starts from an empty file.
				if (!isAppend)
				{
					if (verfile)
						FileUtils.versionFile(newFile);
					else
						try{newFile.delete();}catch(Exception e){}
				}
			}
			else
				isAppend = false;
		}

		if (isFirstAudio == true && audioBuffers.size()>0)
		{
			long timecode = audioTimecodes.get(0);

			ByteBuffer firstPacket = audioBuffers.get(0);
			if (firstPacket.limit() > 0)
			{
				// In an FLV audio tag the high four bits of the first byte give the sound format;
				// for example 0xAF gives 10.
				audioType = (firstPacket.get(0) >> 4) & 0x0f;
				String formatString = MediaUtils.audioCodecTypeToString(audioType);

				logger.debug("MediaWriterH264: AUDIO: timecode:" + timecode +  " format[" + Integer.toHexString(audioType)+"]:"+formatString+" audioPacketDataOffset:"+audioPacketDataOffset);
				
				// 10 = AAC
				if (audioType == 10)
				{
					// Skips the format byte and the AAC packet-type byte.
					audioPacketDataOffset=2;
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();

					QTWriterUtils.extractAACCodecInfoFromStream(parent,audioTrack,timecode);
				}
				// 2 = MP3
				else if (audioType == 2)
				{
					byte pkt[] = audioBuffers.get(0).array();

					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();

					QTWriterUtils.extractMP3CodecInfoFromPacket(pkt,audioTrack);
				}
				else
				{
					logger.warn("MediaWriterH264: Unsupported audio format for MP4 container: " + formatString);
				}
				isFirstAudio = false;
			}
		}
		if (isFirstVideo == true && videoBuffers.size()>0)
		{
			long timecode = videoTimecodes.get(0);

			ByteBuffer firstPacket = videoBuffers.get(0);
			if (firstPacket.limit() > 0)
			{
				// The low four bits give the video codec id; for example 0x17 gives 7.
				videoType = firstPacket.get(0) & 0x0f;
				String formatString = MediaUtils.videoCodecTypeToString(videoType);
				logger.debug("MediaWriterH264: VIDEO: timecode:" + timecode + " format[" + Integer.toHexString(videoType)+"]:"+formatString+" videoPacketDataOffset:"+videoPacketDataOffset);

				// 7 = H.264/AVC
				if (videoType == 7)
				{
					// Skips the frame/codec byte, the AVC packet-type byte and the three
					// composition-time bytes.
					videoPacketDataOffset=5;
					if (videoTrack == null)
						videoTrack = qtContext.getVideoTrack();
					
					QTWriterUtils.extractH264CodecInfoFromStream(parent, videoTrack, timecode);
				}
				else
					logger.warn("MediaWriterH264: Unsupported video format for MP4 container: " + formatString);

				isFirstVideo = false;
			}
		}
		if (isFirst)
		{
			if (waitForVideoKeyFrame)
			{
				if (videoBuffers.size()>2)
					audioWaitForVideoKeyFrame = true;
				else
					audioWaitForVideoKeyFrame = false;
			}
		}
		WowzaRandomAccessFile dstOut = null;
		WowzaRandomAccessFile tmpOut = null;
		boolean writeFailed = false;
		try
		{
			dstOut = new WowzaRandomAccessFile(newFile,"rw");
			// Both files are reopened on every call and positioned at their end, so each batch
			// continues where the last one stopped.
			dstOut.seek(dstOut.length());
			
			tmpOut = new WowzaRandomAccessFile(tmpFile,"rw");
			tmpOut.seek(tmpOut.length());
			qtContext.setTmpOut(tmpOut);
			
			// A fresh file gets its header once; on append, the context loaded from the old file
			// carries on instead.
			if (isFirst && !isAppend)
				QTWriterUtils.writeNewFileHeader(dstOut, qtContext);

			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers,videoBuffers,dataBuffers,audioTimecodes,videoTimecodes,dataTimecodes, otherPackets, currentTCs);

			for (AMFPacket pkt : packets)
			{
				// Rebasing can go negative for packets older than the first frame; those are
				// clamped to 0.
				long timecode = pkt.getAbsTimecode() - timecodeOffset;
				if (timecode < 0)
					timecode = 0;
				
				byte[] pktData = pkt.getData();
				int pktSize = pkt.getSize();
				int pktType = pkt.getType();

				if (pktSize <= 0)
					continue;

				int firstByte = pkt.getFirstByte();

				// 8 = audio packet
				if (pktType == 8)
				{
					int audiocodec = FLVUtils.getAudioCodec(firstByte);

					if (audiocodec == 10 || audiocodec == 2)
					{
						// skip AAC sequence headers
						if (pktSize >= 2 && (audiocodec == 10 || audiocodec == 2))
						{
							int audioMode = pkt.getSecondByte();
							if (audiocodec == 10 && audioMode != 0x01)
								continue;
						}
						
						if (audioWaitForVideoKeyFrame)
							continue;

						// Whichever track delivers the first real frame sets the shared offset.
						if (hitFirstRealFrame == false)
						{
							timecodeOffset = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						// Even after video has set the offset, the first audio sample is placed at
						// 0. Audio arriving 20 ms after the first video frame would therefore
						// start at 0, not 20.
						if (isFirstWriteAudio)
						{
							timecode = 0;
							isFirstWriteAudio = false;
						}
						
						// millisToTimecode converts milliseconds to the track's own time units.
						audioTrack.addPacket(dstOut, pktData, audioPacketDataOffset, pktSize - audioPacketDataOffset, false, audioTrack.millisToTimecode(timecode));
						if (timecode > maxTimecodeWritten)
							maxTimecodeWritten = timecode;
					}
					else
					{	
						if (sendUnsupportedAudioCodecWarning)
						{
							String formatString = MediaUtils.audioCodecTypeToString(audiocodec);
							logger.warn("MediaWriterH264: Unsupported audio format for MP4 container: " + formatString);
							sendUnsupportedAudioCodecWarning = false;
						}
					}
				}
				// 9 = video packet
				else if (pktType == 9)
				{
					int videocodec = FLVUtils.getVideoCodec(firstByte);

					if (videocodec != 7)
					{
						if (sendUnsupportedVideoCodecWarning)
						{
							String formatString = MediaUtils.videoCodecTypeToString(videocodec);
							logger.warn("MediaWriterH264: Unsupported video format for MP4 container: " + formatString);
							sendUnsupportedVideoCodecWarning = false;
						}
						continue;
					}
					
					// skip all sequence headers or nulls
					if (pktSize >= 2)
					{
						int avcPacketType = pkt.getSecondByte();

						// Skips two-byte packets whose first byte has bits 0x50 set and whose type
						// is 0 or 1, and skips every AVC packet whose type is not 1 (NAL units),
						// such as sequence headers.
						if ((pktSize == 2) && ((firstByte & 0x50) == 0x50) && (avcPacketType == 0x00 || avcPacketType == 0x01))
							continue;
						else if (videocodec == 7 && avcPacketType != 0x01)
							continue;
					}
					
					boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME);

					// Until the first key frame, other video frames are dropped; the first key
					// frame also releases held-back audio.
					if (waitForVideoKeyFrame && !hitVideoKeyFrame)
					{
						if (!isKeyFrame)
							continue;
						else
						{
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
					}

					if (hitFirstRealFrame == false)
					{
						timecodeOffset = timecode;
						timecode = 0;
						hitFirstRealFrame = true;
					}
					
					if (isFirstWriteVideo)
					{
						timecode = 0;
						isFirstWriteVideo = false;
					}

					long compositionTimeOffset = 0;
					if (videocodec == 7 && pktSize > 5)
					{
						// The shifts sign-extend the 24-bit composition time; for example 0xFFFFF6
						// becomes -10 ms.
						long ct = (BufferUtils.byteArrayToInt(pktData,2,3) << 8) >> 8;
						if (ct != 0)	
							compositionTimeOffset = videoTrack.millisToTimecode(timecode+ct)-videoTrack.millisToTimecode(timecode);
					}

					videoTrack.addPacket(dstOut, pktData, videoPacketDataOffset, pktSize - videoPacketDataOffset, isKeyFrame, videoTrack.millisToTimecode(timecode),compositionTimeOffset);
					if (timecode > maxTimecodeWritten)
						maxTimecodeWritten = timecode;
				}
			}
			
			if (isLast)
			{
				// The moov atom is written only here, so output that never receives an isLast call
				// is left without one.
				QTWriterUtils.flush(dstOut, tmpOut, qtContext);

				QTWriterUtils.writeMOOVAtom(dstOut, qtContext);
			}
		}
		catch(Exception e)
		{
			logger.error("MediaWriterH264: Error writing to file["+newFile.getPath()+"]: "+e.toString());
			e.printStackTrace();
			// A failed write still closes both files, but it suppresses the completion
			// notification.
			writeFailed = true;
		}
		
		if (dstOut != null)
		{
			try{dstOut.close();}catch(Exception e){}
			dstOut = null;
		}
		if (tmpOut != null)
		{
			try{tmpOut.close();}catch(Exception e){}
			tmpOut = null;
		}
		
		// The side file is removed on the last call whether or not the write succeeded.
		if (isLast)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch(Exception e){}
			
			if (parent != null && !writeFailed)
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, newFile);
		}
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraData) {
		this.extraMetadata = extraData;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean version) {
		this.versionFile = version;
	}

	public void putMetaData(String key, AMFData data) {
		extraMetadata.put(key, data);
	}
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Reports the largest written timecode in milliseconds, relative to the first frame, not the
	 * duration field.
	 */
	public long getDuration() {
		return maxTimecodeWritten;
	}
	

}
