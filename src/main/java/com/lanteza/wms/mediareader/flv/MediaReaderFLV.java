/*
 * Holds one FLV file in memory: open reads all tags in a single pass and closes the file, so seek
 * and the write methods never touch the disk, and close empties the reader until the next open.
 * The tag index is the reader's only cursor: seek builds positions from it, setStreamPosition
 * adopts one, both writePackets variants advance it, and writeGeneratedKeyFrame only looks ahead
 * from it. Codec config tags are held apart and sent again only when the PlaylistCursor's record
 * of the last config sent is a different object.
 */
package com.lanteza.wms.mediareader.flv;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.StreamUtils;

/**
 * Reads an FLV file (FLVUtils.readHeader / readChunk) into its tags at open. The script data tags at
 * the start are the metadata; the others are sent as RTMP messages, in file order, with the file
 * timecode plus the cursor's startTCOffset. A position is the index of a tag. Seek modes: 1 the video
 * key frame at or before the time, 2 the one at or after, 3 the closer of the two, 4 a stop time.
 */
public class MediaReaderFLV implements IMediaReader
{
	/**
	 * Valid from index 0 up, and setStreamPosition ignores an invalid position or one of another
	 * class; an index equal to the tag count is treated by writePackets as the end.
	 */
	class FLVStreamPosition implements IMediaReaderStreamPosition
	{
		int index = -1;

		FLVStreamPosition(int index)
		{
			this.index = index;
		}

		public boolean isValid()
		{
			return index >= 0;
		}
	}

	private String ext = "flv";
	private String path = null;
	/**
	 * Payloads of the script data tags that come before any other tag.
	 */
	private List<ByteBuffer> metadata = new ArrayList<ByteBuffer>();
	/**
	 * null while closed; seek, both writePackets and writeGeneratedKeyFrame return early while it
	 * is null.
	 */
	private List<AMFPacket> packets = null;
	/**
	 * The first codec config tag of each kind that open finds, sent ahead of frames by
	 * writeCodecConfig.
	 */
	private AMFPacket audioCodecConfig = null;
	private AMFPacket videoCodecConfig = null;
	private int index = 0;
	/**
	 * Largest tag timecode seen, not the last timecode plus a frame.
	 */
	private long duration = 0;
	private long length = 0;
	/**
	 * One scratch header, overwritten by writePacket and sendZeroLengthPacket on every call.
	 */
	private int[] chunkHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];

	/**
	 * Only builds the path from base, separator, name and extension; nothing is read until open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String basePath, String name)
	{
		this.ext = ext;
		this.path = basePath + File.separator + name + "." + ext;
	}

	public boolean open(String basePath, String name)
	{
		// Clears the previous file's tags first, so a failed open leaves the reader closed.
		close();
		path = basePath + File.separator + name + "." + ext;
		File file = new File(path);
		if (!file.isFile())
			return false;
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			if (!FLVUtils.readHeader((DataInput)in))
				return false;
			List<AMFPacket> read = new ArrayList<AMFPacket>();
			AMFPacket packet = null;
			while ((packet = FLVUtils.readChunk((DataInput)in)) != null)
			{
				// A script tag found after any other tag stays in the list and is later sent as a
				// data message.
				if (packet.getType() == 18 && read.isEmpty())
				{
					metadata.add(ByteBuffer.wrap(packet.getData()));
					continue;
				}
				// Codec config tags also stay in the list; writePackets skips them there and sends
				// the kept copy instead.
				if (packet.getType() == 8 && audioCodecConfig == null && FLVUtils.isAudioCodecConfig(packet))
					audioCodecConfig = packet;
				if (packet.getType() == 9 && videoCodecConfig == null && FLVUtils.isVideoCodecConfig(packet))
					videoCodecConfig = packet;
				duration = Math.max(duration, packet.getTimecode());
				read.add(packet);
			}
			length = file.length();
			// packets is set only after the whole file has been read, so an exception while
			// reading makes open return false.
			packets = read;
			index = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.open[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return packets != null;
	}

	public boolean isOpen()
	{
		return packets != null;
	}

	public void close()
	{
		packets = null;
		metadata = new ArrayList<ByteBuffer>();
		audioCodecConfig = null;
		videoCodecConfig = null;
		duration = 0;
		index = 0;
	}

	public PlaylistSeekResult seek(long timecode, int mode)
	{
		if (packets == null)
			return null;
		// Points at the first tag at or after the time, with both times clamped to duration and no
		// key position.
		if (mode == 4)
			return new PlaylistSeekResult(Math.min(timecode, duration), new FLVStreamPosition(firstAt(timecode)), Math.min(timecode, duration), null);
		int before = -1;
		int after = -1;
		// Codec config tags are skipped even when marked as key frames; before ends as the last
		// key frame at or before timecode, and after as the first one later.
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() != 9 || !FLVUtils.isVideoKeyFrame(packet) || FLVUtils.isVideoCodecConfig(packet))
				continue;
			if (packet.getTimecode() <= timecode)
				before = i;
			else if (after < 0)
				after = i;
		}
		int key = before;
		// With key frames at 0 and 2000 and a seek to 1200, mode 1 picks 0, mode 2 picks 2000, and
		// mode 3 picks 2000 because 800 is less than 1200; a tie keeps the earlier frame. When
		// there is no earlier key frame, every mode takes the later one.
		if (mode == 2 || (key < 0))
			key = after >= 0 ? after : before;
		else if (mode == 3 && after >= 0 && packets.get(after).getTimecode() - timecode < timecode - packets.get(before).getTimecode())
			key = after;
		int start = firstAt(timecode);
		// Past the last tag the start time falls back to duration.
		long startTC = start < packets.size() ? packets.get(start).getTimecode() : duration;
		// A file without video key frames gets no key position.
		if (key < 0)
			return new PlaylistSeekResult(startTC, new FLVStreamPosition(start), startTC, null);
		long keyTC = packets.get(key).getTimecode();
		// Starting at the first tag that has the key frame's time also takes tags that share that
		// time but sit before the frame in the list.
		int keyStart = firstAt(keyTC);
		return new PlaylistSeekResult(startTC, new FLVStreamPosition(start), keyTC, new FLVStreamPosition(keyStart));
	}

	/**
	 * Linear scan that returns the first index whose timecode is not below the given one, or the
	 * tag count when there is none.
	 */
	private int firstAt(long timecode)
	{
		int i = 0;
		while (i < packets.size() && packets.get(i).getTimecode() < timecode)
			i++;
		return i;
	}

	public void rewind()
	{
		index = 0;
	}

	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (streamPos instanceof FLVStreamPosition && streamPos.isValid())
			index = ((FLVStreamPosition)streamPos).index;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return new FLVStreamPosition(index);
	}

	public long getDuration()
	{
		// A closed reader with a path opens the file only to read its duration and then closes it
		// again, which also resets the position; "clip.flv" with ext flv is cut back to "clip".
		if (packets == null && path != null)
		{
			File file = new File(path);
			String name = file.getName();
			if (open(file.getParent(), name.substring(0, name.length() - ext.length() - 1)))
			{
				long fileDuration = duration;
				close();
				return fileDuration;
			}
		}
		return duration;
	}

	public long getLength()
	{
		return length;
	}

	public List<ByteBuffer> getMetadata()
	{
		// Returns null, not an empty list, when the file had no leading script tags.
		return metadata.isEmpty() ? null : metadata;
	}

	public String getPath()
	{
		return path;
	}

	public String getMediaExtension()
	{
		return ext;
	}

	public void startPlayback()
	{
	}

	/**
	 * Writes the tags from the position up to writeControl's maxTC (0: up to the first video frame,
	 * without audio), stopping at the cursor's end timecode or the end of the file (hitEnd). The codec
	 * configs go out before the first audio and video frames after a start, a seek or a switch. Video
	 * follows the filter (7 all, 3 no disposable frames, 1 key frames, 0 none) and, while the cursor
	 * waits for a key frame, starts at one.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, FastPlaySettings fastPlaySettings, boolean sendReset)
	{
		int size = 0;
		if (packets == null)
			return size;
		long maxTC = writeControl.getMaxTC();
		long endTC = cursor.getEndTC();
		long firstTC = -1;
		long lastTC = -1;
		while (true)
		{
			// hitEnd is set both when the tags run out and at the cursor's end timecode; a
			// negative endTC means no end.
			if (index >= packets.size())
			{
				writeResults.setHitEnd(true);
				break;
			}
			AMFPacket packet = packets.get(index);
			long timecode = packet.getTimecode();
			if (endTC >= 0 && timecode >= endTC)
			{
				writeResults.setHitEnd(true);
				break;
			}
			// A tag past maxTC is left unread for the next call.
			if (maxTC > 0 && timecode > maxTC)
				break;
			// The index moves before the filters below, so a skipped tag is consumed and never
			// tried again.
			index++;
			int type = packet.getType();
			if (type == 8)
			{
				if (FLVUtils.isAudioCodecConfig(packet))
					continue;
				if (maxTC == 0 || writeControl.isSkipAudio() || writeControl.isAudioFilter() || !stream.isReceiveAudio())
					continue;
				size += writeCodecConfig(stream, out, audioObj, cursor, audioCodecConfig, timecode, packetStats);
				cursor.setLastAudioTC(timecode);
				writeResults.incAudioPackets();
			}
			else if (type == 9)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
					continue;
				// The frame type is the high four bits of the first byte, so 0x27 gives 2; a frame
				// type of 5 is never sent.
				int frameType = packet.getFirstByte() >> 4;
				boolean send = stream.isReceiveVideo() && frameType != 5;
				int filter = writeControl.getVideoFilter();
				if (filter == 0 || (filter == 1 && frameType != FLVUtils.FLV_KFRAME) || (filter == 3 && frameType == FLVUtils.FLV_DFRAME))
					send = false;
				// While the cursor waits, video before the first key frame is dropped, and that
				// key frame ends the wait.
				if (send && cursor.isWaitForKeyFrame())
				{
					if (frameType != FLVUtils.FLV_KFRAME)
						send = false;
					else
						cursor.setWaitForKeyFrame(false);
				}
				if (!send)
					continue;
				// writeCodecConfig adds nothing when this cursor last sent the same config.
				size += writeCodecConfig(stream, out, videoObj, cursor, videoCodecConfig, timecode, packetStats);
				cursor.setLastVideoTC(timecode);
				writeResults.incVideoPackets();
			}
			else if (maxTC == 0)
				continue;
			size += writePacket(stream, out, type == 8 ? audioObj : (type == 9 ? videoObj : dataObj), cursor, packet, timecode, packetStats);
			if (firstTC < 0)
				firstTC = timecode;
			lastTC = timecode;
			cursor.setLastTC(timecode);
			if (maxTC == 0 && type == 9)
				break;
		}
		// The written range is reported only when at least one tag went out.
		if (firstTC >= 0)
			writeResults.setWritten(firstTC, lastTC);
		return size;
	}

	/** Adds the tags from the position up to writeControl's maxTC to the list, codec configs included, stopping as writePackets does. */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, FastPlaySettings fastPlaySettings)
	{
		// Unlike the stream variant, nothing is filtered, a maxTC of 0 sets no limit, the size is
		// the sum of getSize, and packetStats and the written range are left alone.
		int size = 0;
		if (packets == null)
			return size;
		long maxTC = writeControl.getMaxTC();
		long endTC = cursor.getEndTC();
		while (true)
		{
			if (index >= packets.size() || (endTC >= 0 && packets.get(index).getTimecode() >= endTC))
			{
				writeResults.setHitEnd(true);
				break;
			}
			AMFPacket packet = packets.get(index);
			if (maxTC > 0 && packet.getTimecode() > maxTC)
				break;
			index++;
			packetList.add(packet);
			size += packet.getSize();
			cursor.setLastTC(packet.getTimecode());
		}
		return size;
	}

	/** Writes the video key frame at the position, at the cursor's forced video timecode when it has one. */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, FastPlaySettings fastPlaySettings, boolean sendReset)
	{
		// Scans forward from the position without moving it, and returns 0 when no key frame is
		// left or the stream takes no video.
		if (packets == null || !stream.isReceiveVideo())
			return 0;
		for (int i = index; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() != 9 || !FLVUtils.isVideoKeyFrame(packet) || FLVUtils.isVideoCodecConfig(packet))
				continue;
			// A negative forced timecode means there is none.
			long timecode = cursor.getForceVideoTC() >= 0 ? cursor.getForceVideoTC() : packet.getTimecode();
			int size = writeCodecConfig(stream, out, videoObj, cursor, videoCodecConfig, timecode, packetStats);
			size += writePacket(stream, out, videoObj, cursor, packet, timecode, packetStats);
			cursor.setLastVideoTC(timecode);
			writeResults.incVideoPackets();
			return size;
		}
		return 0;
	}

	public int sendZeroLengthPacket(int type, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, boolean sendReset)
	{
		// A relative timecode is added to the cursor's last timecode and start offset, so last
		// 5000, offset 1000 and 40 give 6040; the result is clamped at 0 and cast to int.
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] = type;
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE] = 0;
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = (int)Math.max(0, absTimecode ? timecode : cursor.getLastTC() + cursor.getStartTCOffset() + timecode);
		return StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), out, amfObj, null, writeControl.getChunkSize());
	}

	/**
	 * Returns 0 when the file has no such config or the cursor already holds this same object as
	 * its last config; type 8 uses the audio slot and any other type the video slot.
	 */
	private int writeCodecConfig(IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, AMFPacket config, long timecode, long[] packetStats)
	{
		if (config == null)
			return 0;
		if (config.getType() == 8)
		{
			if (cursor.getLastAudioCodecConfig() == config)
				return 0;
			cursor.setLastAudioCodecConfig(config);
		}
		else
		{
			if (cursor.getLastVideoCodecConfig() == config)
				return 0;
			cursor.setLastVideoCodecConfig(config);
		}
		return writePacket(stream, out, amfObj, cursor, config, timecode, packetStats);
	}

	private int writePacket(IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, AMFPacket packet, long timecode, long[] packetStats)
	{
		byte[] data = packet.getData();
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] = packet.getType();
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE] = packet.getSize();
		// The cursor's start offset shifts every tag, clamped at 0 and cast to int.
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = (int)Math.max(0, timecode + cursor.getStartTCOffset());
		int size = StreamUtils.directOutput(data, chunkHeader, false, stream.getSrc(), out, amfObj, null, cursor.getWriteControl().getChunkSize());
		// Byte and count totals sit in pairs: audio at 0 and 1, video at 2 and 3, anything else at
		// 4 and 5; a 300-byte video write adds 300 to slot 2 and 1 to slot 3.
		int stat = packet.getType() == 8 ? 0 : (packet.getType() == 9 ? 2 : 4);
		packetStats[stat] += size;
		packetStats[stat + 1]++;
		return size;
	}
}
