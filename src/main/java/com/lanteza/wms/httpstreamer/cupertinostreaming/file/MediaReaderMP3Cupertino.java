/*
 * Serves an MP3 file over segmented HTTP streaming in two steps on the same reader. indexFile cuts
 * the file's duration into fixed-length, audio-only index items, attaches an ID3 picture, and
 * records the bitrate and file info. fillChunk later reads the MP3 frames of one such item into
 * AMF packets and hands them to a chunker that is built once and reused. Both steps hold the
 * inherited lock, so they never interleave on the reader's bitstream position. Settings are read
 * from properties by init, which only indexFile calls, so indexing must come first for configured
 * values to reach fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int chunkDurationTolerance = 500;
	/**
	 * Target chunk length in milliseconds. It sizes the index items, and fillChunk also uses half
	 * of it as the window in which the current position is accepted without seeking.
	 */
	private int chunkDurationTarget = 10000;

	private int audioGroupCount = 3;

	/**
	 * Built on the first getChunker call and reused for every chunk, so its audio group count is
	 * fixed at that moment.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Stays true until init has run once. It is cleared even when no application context exists,
	 * and in that case the defaults stay for the reader's life.
	 */
	private boolean init = true;


	public MediaReaderMP3Cupertino()
	{
		super();

	}


	/**
	 * Applies the property overrides once per reader. The parameter only supplies the application
	 * context; when there is no context, nothing is read.
	 */
	private void init(IHTTPStreamerCupertinoIndex httpSession)
	{
		if (init)
		{
			IHTTPStreamerApplicationContext appContext = httpSession.getApplicationContext();
			if (appContext != null)
			{
				WMSProperties appProps = appContext.getProperties();
				WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// Each setting is read from the application properties, then from the
				// HTTP streamer properties; the cupertino-prefixed names are read last
				// and win over the plain ones.

				this.chunkDurationTolerance = appProps.getPropertyInt("chunkDurationTolerance", this.chunkDurationTolerance);
				this.chunkDurationTolerance = serverProps.getPropertyInt("chunkDurationTolerance", this.chunkDurationTolerance);

				this.chunkDurationTolerance = appProps.getPropertyInt("cupertinoChunkDurationTolerance", this.chunkDurationTolerance);
				this.chunkDurationTolerance = serverProps.getPropertyInt("cupertinoChunkDurationTolerance", this.chunkDurationTolerance);

				// chunkDurationTarget is the duration in milliseconds of each indexed chunk.

				this.chunkDurationTarget = appProps.getPropertyInt("chunkDurationTarget",this.chunkDurationTarget);
				this.chunkDurationTarget = serverProps.getPropertyInt("chunkDurationTarget", this.chunkDurationTarget);

				this.chunkDurationTarget = appProps.getPropertyInt("cupertinoChunkDurationTarget",this.chunkDurationTarget);
				this.chunkDurationTarget = serverProps.getPropertyInt("cupertinoChunkDurationTarget", this.chunkDurationTarget);

				// audioGroupCount is handed to the chunker when it is created.

				this.audioGroupCount = appProps.getPropertyInt("audioGroupCount", this.audioGroupCount);
				this.audioGroupCount = serverProps.getPropertyInt("audioGroupCount", this.audioGroupCount);

				this.audioGroupCount = appProps.getPropertyInt("cupertinoAudioGroupCount", this.audioGroupCount);
				this.audioGroupCount = serverProps.getPropertyInt("cupertinoAudioGroupCount", this.audioGroupCount);
			}

			init = false;

		}
	}

	/**
	 * Builds the index for the whole file while holding the lock. Any exception is logged and ends
	 * indexing, keeping whatever items were already added.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex indexData)
	{
		init(indexData);

		synchronized(lock)
		{
			try
			{
				indexData.setStreamMode(2);
				indexData.setAudioCodec(2);

				if (attachedPictures.size()>0)
				{
					// pick one of the attached pictures for the ID3 header
					ID3V2FrameAttachedPicture attachedPicture = null;

					// a single picture is used as is
					if (attachedPictures.size() == 1 && attachedPicture==null)
					{
						Iterator<ID3V2FrameAttachedPicture> values = attachedPictures.values().iterator();
						if (values.hasNext())
							attachedPicture=values.next();
					}

					// otherwise prefer picture type 16, then type 3, then any
					if (attachedPicture==null)
					{
						attachedPicture = attachedPictures.get(new Integer(16));
					}

					if (attachedPicture==null)
					{
						attachedPicture = attachedPictures.get(new Integer(3));
					}

					if (attachedPicture==null)
					{
						Iterator<ID3V2FrameAttachedPicture> values = attachedPictures.values().iterator();
						if (values.hasNext())
							attachedPicture=values.next();
					}


					if (attachedPicture != null)
					{
						ID3Frames id3Header = indexData.getID3FramesHeader();
						if (id3Header != null)
							id3Header.putFrame(attachedPicture);
					}
				}

				// Bitrate is streamSize bytes times 8 divided by the duration in seconds. For
				// example, 480000 bytes over 30000 ms gives 3840000 / 30 = 128000. It is skipped
				// when either value is zero or less.
				double fileDurationInSeconds = (double)duration/1000.0;

				if (fileDurationInSeconds>0 && streamSize>0)
				{
					int audioBitrate = (int)Math.round((streamSize * 8L) / fileDurationInSeconds);
					indexData.setAudioBitrate(audioBitrate);
				}

				long timecode = 0;

				int chunkIndex = 0;

				// Items run back to back from 0 and the last one is cut to what remains. For
				// example, duration 25000 with target 10000 gives items 1 to 3 spanning 0-10000,
				// 10000-20000 and 20000-25000. A zero duration hits the break on the first pass
				// and adds no items.
				do
				{
					long nextChunkDuration = chunkDurationTarget;

					if ((timecode+nextChunkDuration) > duration)
						nextChunkDuration = duration-timecode;

					if (nextChunkDuration <= 0)
						break;

					// save audioOnlyItem in the index
					HTTPStreamerCupertinoIndexItemH264 audioOnlyItem = new HTTPStreamerCupertinoIndexItemH264();
					chunkIndex++;
					audioOnlyItem.setIndex(chunkIndex);
					audioOnlyItem.setStartTimecode(timecode);
					audioOnlyItem.setStopTimecode(timecode + nextChunkDuration);
					audioOnlyItem.setStartVideoSample(-1);
					audioOnlyItem.setLastVideoSample(-1);
					indexData.addIndexItem(audioOnlyItem);

					timecode += nextChunkDuration;

				}  while(timecode < duration);


				// The stream's length and its duration in seconds are stored under the stream
				// name, but only when a session is attached.
				IHTTPStreamerSession httpSession = indexData.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo serverInfo = new HTTPStreamerFileInfo(indexData.getStreamName(), this.length, (double)duration/1000.0);
					httpSession.putFileInfo(indexData.getStreamName(), serverInfo);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error("MediaReaderMP3Cupertino.indexFile:" + e.toString());
			}

		}
	}

	private LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}

	/**
	 * Reading continues from the reader's current sample, so consecutive items follow on without a
	 * seek. Any exception is logged and leaves the chunk with whatever was set before it.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean seekOnOverflow)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = this.getChunker();

				long chunkStartTimecode = indexItem.getStartTimecode();
				long chunkStopTimecode = indexItem.getStopTimecode();

				chunk.setStartTimecode(chunkStartTimecode);
				chunk.setDuration(chunkStopTimecode-chunkStartTimecode);
				chunk.setStreamMode(2);

				int packetType = 8;

				// The current position is kept when it lies in [start, start + target/2);
				// otherwise the reader seeks to the chunk start. With start 20000 and target
				// 10000, 24999 ms is kept and 25000 forces a seek. If seek returns null, the old
				// position is used as it is.
				long timecode = sample2TC(this.currentSample);
				// The holder timecode is the millisecond timecode multiplied by 90, and it is kept
				// in step with timecode after every move.
				long timecodeTC = timecode * 90L;

				if (timecode < chunkStartTimecode || timecode >= chunkStartTimecode+(chunkDurationTarget/2))
				{
					PlaylistSeekResult seekResult = this.seek(chunkStartTimecode, 3);
					if (seekResult != null)
					{
						this.setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(this.currentSample);
						timecodeTC = timecode * 90L;
					}
				}

				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

				Header frame = null;
				// Each packet is stamped with its frame's timecode before currentSample advances
				// by samplesPerFrame. The loop stops after the frame that brings the timecode to
				// or past the stop timecode, or when the bitstream ends.
				while((frame = bitstream.readFrame()) != null)
				{
					// A frame size of zero or less ends this chunk early, and the flag limits the
					// error to one log line per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("MediaReaderMP3.writePackets: Negative frame size (" + bitstream.framesize + "). May be due to unsupported MP3 bitrate higher than 128 kbps.");
							bitrateErrorSent = true;
						}
						break;
					}

					// one packet header byte, the sync header and the frame bytes
					int audioTagDataSize = bitstream.framesize + 5;
					if (audioTagDataSize > 0)
					{
						byte[] packetData = null;

						AMFPacket packet = new AMFPacket(packetType,0,audioTagDataSize);
						packet.setAbsTimecode(timecode);
						packets.add(new CupertinoPacketHolder(packet, timecodeTC));

						packetData = packet.getData();

						frame.getSyncHeader(syncHeader);

						int index = 0;
						packetData[index] = packetHeader[0];
						index++;

						System.arraycopy(syncHeader, 0, packetData, index, syncHeader.length);
						index += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, packetData, index, bitstream.framesize);
						index += bitstream.framesize;
					}

					// The frame is closed only after its bytes have been copied out of
					// frame_bytes.
					bitstream.closeFrame();

					currentSample += samplesPerFrame;

					timecode = sample2TC(currentSample);
					timecodeTC = timecode * 90L;

					if (timecode >= chunkStopTimecode)
						break;
				}

				// Packets gathered so far go to the chunker even when the loop ended early, so a
				// chunk can be shorter than its index item.
				chunker.fillChunk(chunk, packets, -1, 2);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error("MediaReaderMP3Cupertino.fillChunk: " + e.toString());
				e.printStackTrace();
			}
		}

	}

}
