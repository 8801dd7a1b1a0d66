/*
 * Turns a live stream's timestamped audio and video packets into chunks handed to a chunk writer.
 * handlePacket drops video until a key frame arrives and shifts timecodes onto a continuous clock.
 * It refines audio timing from frame sample counts and bundles audio into groups, then passes
 * holders to handleHolder. handleHolderInternal keeps holders in savedHolders until both codecs
 * are known or a wait limit passes, then picks chunk boundaries from the target duration, key
 * frames and audio coverage, opening, filling and closing chunks through the writer. Saved holders
 * are replayed in order on each flush, and setChunkWriter must be called before packets flow,
 * since codec locking and chunking call the writer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler{

	/**
	 * Offset added to incoming timecodes; -1 means the next forwarded packet sets it so that
	 * packet lands on streamLastAdjustTimecode.
	 */
	private long streamTimecodeAdjust=-1;
	/**
	 * Last adjusted timecode that passed the checks. A new offset is anchored here, so output time
	 * keeps rising across resets and preroll.
	 */
	private long streamLastAdjustTimecode=0;
	
	/**
	 * While true, video packets are dropped until a key frame arrives.
	 */
	private boolean waitForKeyFrame=true;
	/**
	 * Last accepted adjusted timecode per track; a later packet with an earlier timecode is
	 * dropped.
	 */
	private long lastAudioTimecode=-1;
	private long lastVideoTimecode=-1;

	/**
	 * Each flag lets codec details be logged once, on the first config packet of its track.
	 */
	private boolean reportVideoCodecInfo=true;
	private boolean reportAudioCodecInfo=true;
	
	/**
	 * AAC config decoded from the last AAC config packet; it supplies the sample rate and
	 * per-frame sample count used to refine audio timecodes.
	 */
	private AACFrame aacFrame=null;
	/**
	 * Running AAC sample clock: lastAACTimecode counts samples at lastAACSampleRate, and -1 forces
	 * a resync from the packet timecode.
	 */
	private int lastAACSampleRate=-1;
	private long lastAACTimecode=-1;

	/**
	 * MP3 counterpart of the AAC sample clock, driven by each frame's parsed header.
	 */
	private int lastMP3SampleRate=-1;
	private long lastMP3Timecode=-1;
	
	/**
	 * Group holder collecting up to audioGroupCount audio holders before it is passed on as one
	 * holder.
	 */
	private CupertinoPacketHolder audioGroupPacket = null;

	/**
	 * Codec ids from the stream's publish info, -1 until known; once codecIsLocked is set they
	 * stop being updated.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private boolean codecIsLocked = false;
	/**
	 * Holder timecode at which waiting for codecs began; waitForCodecTime is measured from here.
	 */
	private long codecLockStartTimecode = -1;
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;

	/**
	 * Holders kept back while codecs are unknown or while a chunk end is pending; replayed in
	 * arrival order on each flush.
	 */
	private List<CupertinoPacketHolder> savedHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Tuning values: audioGroupCount is audio holders per group, the three timings are compared
	 * against holder timecode differences, and maxSaveHolderSize caps the backlog before a
	 * decision is forced.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * Four-byte buffer and header state for parsing an MP3 frame header, created on the first MP3
	 * packet and reused.
	 */
	private byte[] mp3HeaderBuf=null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Chunk boundary state: end time of the last audio holder, start time of the key frame that
	 * ends the chunk, and the chunk's start time.
	 */
	private long chunkLastAudioTimecode = -1;
	private long chunkHitEndKeyTimecode = -1;
	private boolean chunkHitEndKey = false;
	private long chunkStartTimecode = -1;
	private boolean isChunkOpen = false;
	/**
	 * Set when a chunk must close; the close happens on the next accepted holder so it ends at
	 * that holder's start.
	 */
	private boolean endChunk = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Video config seen before the first key frame, emitted just ahead of that key frame with the
	 * same timecode.
	 */
	private AMFPacket saveVideoCodecConfig = null;
	private boolean isFirstFrame = true;
	
	private String contextStr = null;
	private long audioSampleCount = -1;
	private long audioSampleTimecode = -1;
	private long audioSampleLast = -1;

	/*
	 * preroll methods
	 */

	private IMediaReader getMediaReader(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String fileName)
	{
		// The reader lookup uses the lowercased type, while init receives the type as passed in.
		String lowerMediaType = mediaType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(),lowerMediaType);
		// No reader is returned when none matches the type; init and open run only on a found
		// reader.
		if (mediaReader != null)
		{
    		final String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, stream, mediaType, streamStoragePath, fileName);
			mediaReader.open(streamStoragePath, fileName);
		}
		return mediaReader;
	}
	
	/**
	 * Reads a fixed preroll clip and feeds its video packets through handlePacket five times, each
	 * pass shifted to start where the previous one ended, then resets timing and reporting state
	 * for the live stream. Exceptions are printed, not rethrown.
	 */
	private void doPreroll(IMediaStream stream)
	{
		try
		{
			IMediaReader reader = getMediaReader(stream.getStreams().getAppInstance(), stream, "mp4", "preroll.mov");

			PlaylistCursor playlistCursor = new PlaylistCursor();
	        long[] baseTimecodes = new long[8];
	        PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
	    	PlaylistReaderWriteResults playlistReaderWriteResults = playlistCursor.getWriteResults(); 
			playlistWriteControl.setMaxTC(10000);
			reader.seek(0, 3);
	    	List<AMFPacket> packetList = new ArrayList<AMFPacket>();
			reader.writePackets(packetList, playlistCursor, playlistWriteControl, playlistReaderWriteResults, baseTimecodes, null);
			
			long clipStartTimestamp=0;
			long lastVideoTimecode=0;
			int loopCount = 5;
			
			
			for(int i=0;i< loopCount;i++)
			{
				lastVideoTimecode=0;

					System.out.println("****START: "+i);
		    		int packetCount = packetList.size();
		    		for(int p=0;p<packetCount;p++)
		    		{
		    			AMFPacket packet = packetList.get(p);
		    			lastVideoTimecode=packet.getAbsTimecode();
		    			// Packets are shifted only for the handlePacket call; the clip-relative
		    			// timecode is restored right after so each pass shifts from the same base.
		    			packet.setAbsTimecode(lastVideoTimecode + clipStartTimestamp);
		    			switch (packet.getType())
		    			{
			    			case 9:
			    				handlePacket(stream, packet, false);
			    				break;
		    			}
		    			packet.setAbsTimecode(lastVideoTimecode);
		    		}
		    		
		    		// Offsets grow by the clip's last timecode each pass; e.g. a clip ending at
		    		// 4000 gives offsets 0, 4000, 8000, 12000, 16000.
		    		clipStartTimestamp+=lastVideoTimecode;
			}

			reader.close();
			
			// Makes the live stream re-anchor its offset at the last preroll timecode and wait for
			// a key frame again, and lets codec info be logged again.
			streamTimecodeAdjust=-1;
			waitForKeyFrame=true;
			reportVideoCodecInfo=true;
			reportAudioCodecInfo=true;

			System.out.println("****DONE: ");

		}
		catch (Exception ex)
		{
			System.out.println("doPreroll: "+ex.toString());
		}

		
	}

	/*
	 * stream events
	 */
	
	public void startStream(IMediaStream stream)
	{
		// A new publish re-anchors timecodes and waits for a key frame; the codec lock and chunk
		// state are kept.
		doStreamReset();
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("CupertinoPacketHandler.startStream["+getContextStr(stream)+"]");
	}
		
	public void resetStream(IMediaStream stream)
	{
	}
	
	private void doStreamReset()
	{
		// streamLastAdjustTimecode is left alone, so the restarted stream continues after the last
		// forwarded timecode.
		streamTimecodeAdjust=-1;
		waitForKeyFrame=true;
	}
	
	private String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+"/"+stream.getStreams().getAppInstance().getName()+"/"+stream.getName();
	}

	/*
	 * packet handling
	 */
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Caches the stream's application, instance and stream name path for this packet.
		contextStr=getContextStr(stream);
		
		handlePacket(stream,packet,false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isPreroll)
	{
		try
		{
	    	long ts = packet.getAbsTimecode();
	    	int type = packet.getType();
			int size = packet.getSize();
			// Empty packets are ignored entirely.
			if (size > 0)
			{     		
				boolean canSave=true;
				boolean isVideoKey=false;
				boolean isCodecConfig=false;
				boolean sendToHolderHandler=true;
				
					int videoCodecTmp=-1;
					int audioCodecTmp=-1;
					
					// Codec ids are read from the stream's publish info only until the lock, and
					// each only while still unknown.
					if (!codecIsLocked)
					{
				    	if (this.videoCodec==-1)
				    	{
				    		videoCodecTmp=stream.getPublishVideoCodecId();
				    		if (videoCodecTmp != -1)
				    		{
				    			this.videoCodec=videoCodecTmp;
					    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Video codec: "+FLVUtils.videoCodecToString(this.videoCodec));
				    		}
				    	}
				    	
				    	if (this.audioCodec==-1)
				    	{
				    		audioCodecTmp=stream.getPublishAudioCodecId();
				    		if (audioCodecTmp != -1)
				    		{
				    			this.audioCodec=audioCodecTmp;
					    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Audio codec: "+FLVUtils.audioCodecToString(this.audioCodec));
				    		}
				    	}
					}
					
					videoCodecTmp=-1;
					audioCodecTmp=-1;

					if (type==9)
					{
						isCodecConfig=FLVUtils.isVideoCodecConfig(packet);
						isVideoKey=FLVUtils.isVideoKeyFrame(packet);
						videoCodecTmp=FLVUtils.getVideoCodec(packet.getFirstByte());

						if (isCodecConfig)
						{
							if (reportVideoCodecInfo)
							{
								// Only H.264 config is decoded and logged; the flag clears either
								// way, so details are reported at most once.
								if (videoCodecTmp==7)
								{
									try
									{
										H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
										if (h264ConfigInfo != null)
										{
											// The log text names Baseline/3.0 as the limit these
											// profile and level checks stand for.
											if (h264ConfigInfo.profileIDC != 66 || h264ConfigInfo.levelIDC > 30)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handlePacket: Video encoding settings are beyond iPhone/iPod touch recommendations (Baseline/3.0) ["+getContextStr(stream)+"]: "+h264ConfigInfo.toString());
						    				else
							    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Video info["+getContextStr(stream)+"]: "+h264ConfigInfo.toString());
										}
									}
									catch (Exception ex)
									{									
									}
								}
								reportVideoCodecInfo=false;
							}
						}
	
						if (waitForKeyFrame)
						{
							if (isVideoKey)
							{
								waitForKeyFrame=false;
								canSave=true;
							}
							else
							{
								canSave=false;
								sendToHolderHandler=false;
								// A config arriving before the first key frame is kept so it still
								// precedes that key frame.
								if (isCodecConfig)
									saveVideoCodecConfig=packet;
							}
						}
					}
					else if (type==8)
					{
						isCodecConfig=FLVUtils.isAudioCodecConfig(packet);
						audioCodecTmp=FLVUtils.getAudioCodec(packet.getFirstByte());
	
						if (isCodecConfig)
						{
							if (audioCodecTmp == 10)
							{
								// Every AAC config packet replaces aacFrame, so later frames are
								// timed with the newest sample rate and frame size.
								aacFrame=AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							}
	
							if (reportAudioCodecInfo)
							{
								if (audioCodecTmp==10)
								{
									if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handlePacket: Audio encoding settings are beyond iPhone/iPod touch recommendations (48KHz/stereo) ["+getContextStr(stream)+"]: "+aacFrame.toString());
				    				else
					    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Audio info["+getContextStr(stream)+"]: "+aacFrame.toString());
								}
								reportAudioCodecInfo=false;
							}
						}		
					}
					else
						sendToHolderHandler=false;
	
					if (sendToHolderHandler)
					{
						if (streamTimecodeAdjust == -1)
						{
							// First forwarded packet after a reset: e.g. last adjusted 5000 and
							// incoming 200 give offset 4800, so a later 240 becomes 5040.
							streamTimecodeAdjust=streamLastAdjustTimecode-ts;
							ts=streamLastAdjustTimecode;
						}
						else
							ts+=streamTimecodeAdjust;
						
						// Negative adjusted timecodes are dropped unless the packet is a codec
						// config.
						if (ts < 0 && !isCodecConfig)
						{
							canSave=false;
						}
						else
						{
							streamLastAdjustTimecode=ts;
							if (type == 9)
							{
								if (lastVideoTimecode >= 0 && ts < lastVideoTimecode)
									canSave=false;
								else
								{
									lastVideoTimecode=ts;
									if (canSave)
									{
										// The held config goes out first at the key frame's
										// timecode, then the key frame itself.
										if (saveVideoCodecConfig != null)
										{
											// Timecodes are converted from milliseconds to 90kHz
											// ticks by multiplying by 90.
											CupertinoPacketHolder holder = new CupertinoPacketHolder(saveVideoCodecConfig, 9, videoCodecTmp, true, ts, ts*90);					
											saveVideoCodecConfig=null;
											handleHolder(holder);
										}
										
										CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodecTmp, isCodecConfig, ts, ts*90);					
										holder.setKey(isVideoKey);
										handleHolder(holder);
									}
								}
							}
							else if (type == 8)
							{
								if (lastAudioTimecode >= 0 && ts < lastAudioTimecode)
									canSave=false;
								else
								{
									lastAudioTimecode=ts;
		
									// 90kHz timecode, refined below from the audio frame sample counts
									long tc=ts*90;
			
									// Keeps an AAC sample clock so audio timecodes follow exact
									// frame lengths instead of millisecond-rounded packet times.
									if (!isCodecConfig && audioCodecTmp == 10 && aacFrame != null)
									{
										if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
										{
											lastAACSampleRate=aacFrame.getSampleRate();
											// Resync: e.g. ts 1000 at 44100 Hz sets the clock to
											// 44100 samples.
											lastAACTimecode=Math.round((double)ts*lastAACSampleRate/1000);
										}
										else
										{
											// Predicts the next frame start; e.g. 44100 plus 1024
											// samples is 45124, which is 1023 ms; if the packet
											// says 1022 to 1024, tc becomes 45124*90000/44100,
											// rounded 92090, instead of 1023*90 = 92070.
											long frameDiffTC=lastAACTimecode+aacFrame.getSampleCount();
											long frameDiffCalcTS=Math.round((double)frameDiffTC*1000/lastAACSampleRate);
											int frameDiffMS=(int)Math.abs(frameDiffCalcTS-ts);
											if (debugAACTimecodes)
												System.out.println("tc["+frameDiffMS+"]: "+frameDiffCalcTS+":"+ts+":"+lastAACSampleRate);
											if (frameDiffMS <= 1)
											{
												tc=Math.round((double)frameDiffTC*90000/lastAACSampleRate);
												
												lastAACTimecode=frameDiffTC;
											}
											else
											{
												// Too far from the prediction (a gap or jump), so
												// the clock resyncs to the packet timecode and this
												// packet keeps ts*90.
												lastAACTimecode=Math.round((double)ts*lastAACSampleRate/1000);
												
												if (debugAACTimecodes)
													System.out.println("reset: "+lastAACTimecode);
											}
										}
									}
									else if (size >= 5 && audioCodecTmp == 2)
									{
										if (mp3HeaderBuf == null)
										{
											mp3HeaderBuf = new byte[4];
											mp3HeaderData = new MP3HeaderData();
										}
			
										// Frame header bytes follow the one-byte audio tag header.
										System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, mp3HeaderBuf.length);
			
										int mp3Header=MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, mp3HeaderBuf, mp3HeaderData);
										// A zero result means no frame sync was found, and the
										// packet keeps ts*90.
										if (mp3Header != 0)
										{
											MP3BufferedDecoder.decodeHeader(mp3Header, MP3BufferedDecoder.INITIAL_SYNC, mp3HeaderData);
		
											int frameSampleCount=MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
											int frameSampleRate=MP3BufferedDecoder.frequency(mp3HeaderData);
											// Same prediction and resync scheme as AAC, using the
											// sample count and rate from this frame's header.
											if (lastMP3SampleRate == -1 || lastMP3SampleRate != frameSampleRate)
											{
												lastMP3SampleRate=frameSampleRate;
												lastMP3Timecode=Math.round((double)ts*lastMP3SampleRate/1000);
											}
											else
											{
												long frameDiffTC=lastMP3Timecode+frameSampleCount;
												long frameDiffCalcTS=Math.round((double)frameDiffTC*1000/lastMP3SampleRate);
												int frameDiffMS=(int)Math.abs(frameDiffCalcTS-ts);
												if (debugMP3Timecodes)
													System.out.println("tc["+frameDiffMS+"]: "+frameDiffCalcTS+":"+ts+":"+lastMP3SampleRate);
												if (frameDiffMS <= 1)
												{
													tc=Math.round((double)(frameDiffTC*90000)/lastMP3SampleRate);
													
													lastMP3Timecode=frameDiffTC;
												}
												else
												{
													lastMP3Timecode=Math.round((double)ts*lastMP3SampleRate/1000);
													
													if (debugMP3Timecodes)
														System.out.println("reset: "+lastMP3Timecode);
												}
											}
										}
									}
			
									if (canSave)
									{
										CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodecTmp, isCodecConfig, ts, tc);					
										// The group holder takes the timecodes of its first
										// member.
										if (audioGroupPacket == null)
											audioGroupPacket = new CupertinoPacketHolder(null, 8, audioCodecTmp, false, ts, tc);
										
										audioGroupPacket.addHolder(holder);
										// E.g. with audioGroupCount 3, every third accepted audio
										// holder sends the group on; a partial group waits for
										// more audio.
										if (audioGroupPacket.getPacketCount() >= this.audioGroupCount)
										{
											handleHolder(audioGroupPacket);
											audioGroupPacket=null;
										}
									}
								}	
							}
						}
					}
			}
		}
		catch (Exception ex)
		{
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.handlePacket: "+ex.toString());
	    	ex.printStackTrace();
		}
	}

	/**
	 * Runs one holder through handleHolderInternal with the current backlog size. The holder is
	 * appended before any flush, so a flush replays it after the older saved holders, each with a
	 * backlog size of 0, keeping only those asked to be saved again.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult holderResult=handleHolderInternal(holder, false, this.savedHolders.size());
			if (holderResult.saveHolder)
				this.savedHolders.add(holder);
			if (holderResult.flushSavedHolders)
			{
				// Re-saved holders go into a new list, which replaces the backlog once replay is
				// done.
				List<CupertinoPacketHolder> saveHoldersTmp = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder tmpHolder : this.savedHolders)
				{
					HandlerHolderResult tmpHolderResult=handleHolderInternal(tmpHolder, true, 0);
					if (tmpHolderResult.saveHolder)
						saveHoldersTmp.add(tmpHolder);
				}
				
				this.savedHolders.clear();
				this.savedHolders=saveHoldersTmp;
			}
		}
		catch (Exception ex)
		{
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.handleHolder: "+ex.toString());
	    	ex.printStackTrace();
		}
	}

	// FLV video codec id 7 = H.264
	public boolean isValidVideoCodec(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return true;
		}
		
		return false;
	}

	// FLV audio codec ids 10 = AAC, 2 = MP3
	public boolean isValidAudioCodec(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10:
			case 2:
				return true;
		}
		
		return false;
	}

	/**
	 * saveHolder asks the caller to keep the holder for later; flushSavedHolders asks it to replay
	 * the backlog now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	/**
	 * Decides whether a holder is kept back, added to the current chunk, or ends the chunk. While
	 * codecs are unlocked every holder is kept back; after the lock, holders are filtered by codec
	 * and mode and placed into chunks by the active boundary rule.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean fromSavedHolder, int savedHolderSize)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		long holderStartTimecode=holder.getTimecode();
		long holderEndTimecode=holder.getTimecode()+holder.getDuration();
		int type=holder.getType();
		int codec=holder.getCodec();
				
		if (!codecIsLocked)
		{
			boolean processedPacket=false;
			
	    	if (this.codecLockStartTimecode == -1)
	    		this.codecLockStartTimecode = holderStartTimecode;

	    	// Both codecs known: lock and flush so the backlog is chunked.
	    	if (this.videoCodec != -1 && this.audioCodec != -1)
	    	{
	    		processedPacket=true;
	    		this.codecIsLocked = true;
				holderResult.saveHolder=true;
				holderResult.flushSavedHolders=true;
	    	}
	    	else if (this.videoCodec == -1 && this.audioCodec == 2)
	    	{
	    		processedPacket=true;
	    		this.codecIsLocked = true;
				holderResult.saveHolder=true;
				holderResult.flushSavedHolders=true;
	    	}
	    	else if (savedHolderSize <= maxSaveHolderSize && (holderStartTimecode - this.codecLockStartTimecode) <= this.waitForCodecTime)
	    	{
				holderResult.saveHolder=true;
				processedPacket=true;
	    	}
	    	else
	    	{
	    		processedPacket=true;
	    		this.codecIsLocked = true;
				holderResult.saveHolder=true;
				holderResult.flushSavedHolders=true;
	    	}

	    	// Every branch above sets processedPacket, so while unlocked the holder is always
	    	// saved and returned here; it gets chunked only on replay after the lock.
	    	if (processedPacket)
	    	{
	    		if (this.codecIsLocked)
	    		{
			    	if (this.videoCodec != -1 && !isValidVideoCodec(this.videoCodec))
				    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid video codec for iPhone/iPod: "+FLVUtils.videoCodecToString(this.videoCodec));
					if (this.videoCodec == 7 && this.audioCodec != -1
							&& (this.audioCodec != 10 && this.audioCodec != 2))
			    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid video/audio codec combination for iPhone/iPod: video:"+FLVUtils.videoCodecToString(this.videoCodec)+" audio:"+FLVUtils.audioCodecToString(this.audioCodec));
			    	if (this.audioCodec != -1 && !isValidAudioCodec(this.audioCodec))
			    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid audio codec for iPhone/iPod: "+FLVUtils.audioCodecToString(this.audioCodec));
			    	// Audio-only modes are chosen when no video is known or the writer does not
			    	// take video; this reads the writer when video is known.
			    	if (this.audioCodec == 2 && (this.videoCodec==-1 || !this.chunkWriter.isPacketizeVideo()))
			    		this.streamMode=LiveStreamPacketizerCupertino.STREAMMODE_MP3;
			    	else if (this.audioCodec == 10 && (this.videoCodec==-1 || !this.chunkWriter.isPacketizeVideo()))
			    		this.streamMode=LiveStreamPacketizerCupertino.STREAMMODE_AAC;
	    		}
	    		return holderResult;
	    	}
		}
		
		boolean canSave=true;
		// Holders with unsupported codecs are dropped, and video is dropped in MP3 mode.
		if (type == 8)
			canSave=isValidAudioCodec(codec);
		else if (type == 9)
		{
			canSave=(isValidVideoCodec(codec) && this.streamMode != LiveStreamPacketizerCupertino.STREAMMODE_MP3);
		}
		
		if (canSave)
		{
			if (this.endChunk)
			{
				// A pending close ends the previous chunk at this holder's start, then resets the
				// boundary state for a new chunk starting here.
				this.endChunk(holderStartTimecode);
				
				this.chunkLastAudioTimecode=-1;
				this.chunkHitEndKeyTimecode=-1;
				this.chunkStartTimecode = -1;
				this.chunkHitEndKey=false;
				this.endChunk=false;
			}

			if (this.chunkStartTimecode == -1)
				this.chunkStartTimecode = holderStartTimecode;
			
			boolean lastGroup=false;
			// With both tracks, a key frame past target minus tolerance marks the end; later video
			// is kept back, and the chunk closes once audio reaches that key frame's time, another
			// key frame arrives, or the backlog passes maxSaveHolderSize.
			if (isValidVideoCodec(this.videoCodec) && isValidAudioCodec(this.audioCodec))
			{
				boolean videoKeyFrameHit=false;
				
				if (type == 9)
				{
					if (this.chunkHitEndKey)
					{
						holderResult.saveHolder=true;
						if (holder.isKey())
							videoKeyFrameHit=true;
					}
					else if (holder.isKey() && (holderStartTimecode-this.chunkStartTimecode) > (this.chunkDurationTarget-this.chunkDurationTolerance))
					{
						this.chunkHitEndKey=true;
						holderResult.saveHolder=true;
						this.chunkHitEndKeyTimecode=holderStartTimecode;
					}
				}
				else if (type == 8)
				{
					this.chunkLastAudioTimecode=holderEndTimecode;
				}
				
				if (this.chunkHitEndKey && (savedHolderSize > maxSaveHolderSize || videoKeyFrameHit || this.chunkLastAudioTimecode >= this.chunkHitEndKeyTimecode))
				{
					lastGroup=true;
					// The audio holder that completes the chunk is saved too, so it goes into the
					// next chunk.
					if (type == 8)
						holderResult.saveHolder=true;
				}
			}
			else if (isValidVideoCodec(this.videoCodec))
			{
				// Video only: a late enough key frame, or any key frame once the backlog passes
				// the limit, ends the chunk and is saved to start the next.
				if (holder.isKey() && (savedHolderSize > maxSaveHolderSize || (holderStartTimecode-this.chunkStartTimecode) > (this.chunkDurationTarget-this.chunkDurationTolerance)))
				{
					this.chunkHitEndKey=true;
					this.chunkHitEndKeyTimecode=holderStartTimecode;
					lastGroup=true;
					holderResult.saveHolder=true;
				}
			}
			else
			{
				// Audio only: the holder whose end reaches the target closes the chunk and stays
				// in it; e.g. start 0 and a holder ending at 10020 with target 10000.
				if (savedHolderSize > maxSaveHolderSize || (holderEndTimecode-this.chunkStartTimecode) >= this.chunkDurationTarget)
					lastGroup=true;
			}

			if (!holderResult.saveHolder)
			{
				// The chunk opens lazily on its first unsaved holder, at chunkStartTimecode.
				if (!this.isChunkOpen)
				{
					this.startChunk(this.chunkStartTimecode);
					this.isChunkOpen=true;
				}
				
				boolean addToChunk=true;
				
				// The writer may exclude a track, in which case its holders still drive boundaries
				// but are not written.
				switch(holder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							addToChunk=false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							addToChunk=false;
						break;
				}
				if (addToChunk)
					addToChunk(holder);
			}
			
			if (lastGroup)
			{
				if (!this.isChunkOpen)
					System.out.println("*********** Why is chunk not open");

				if (this.isChunkOpen)
				{
					// The close is deferred to the next accepted holder, and the flush replays the
					// saved holders, the first of which triggers that close and starts the next
					// chunk.
					this.endChunk=true;
					this.isChunkOpen=false;
				}
					
				holderResult.flushSavedHolders=true;
			}
		}
		
		return holderResult;
	}


	private void startChunk(long timecode)
	{
		// Writer calls are skipped while no writer is set.
		if (chunkWriter != null)
			chunkWriter.startChunk(this.streamMode, this.videoCodec, this.audioCodec, timecode);
	}

	private void endChunk(long timecode)
	{
		if (chunkWriter != null)
			chunkWriter.endChunk(timecode);
	}

	private void addToChunk(CupertinoPacketHolder holder)
	{
		if (chunkWriter != null)
			chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect at the next group check, so an open group may grow to or close at the new
	 * count.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// Only consulted before the codec lock.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Video boundaries use target minus tolerance; audio-only chunks use the target alone.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before packets flow, since mode selection and chunking call the writer.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		// Prints each AAC prediction and resync to standard output.
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Compared with the backlog size both while waiting for codecs and while a chunk end is
		// pending.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	/**
	 * Prints each MP3 prediction and resync to standard output.
	 */
	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
}
