/*
 * Turns one live stream's packets into HLS-style media chunks and rolling M3U playlists,
 * optionally AES-128 encrypted and optionally with a separate audio-only rendition. A
 * CupertinoPacketHandler receives every packet through internalHandlePacket and calls back into
 * startChunk, addToChunk and endChunk, the ICupertinoChunkWriter methods. Converted holders pass
 * through sortTS, which interleaves audio and video by timecode, then through encryptTS, which
 * keeps one holder back, and finally into addToChunkTS, which appends the bytes to the pending
 * chunk. Finished chunks go into a trimmed map under a shared lock, the playlist string is
 * rebuilt, and every step is also recorded as a sequenced repeater item that getRepeaterItems
 * hands out.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes passed to startChunk and stored on each chunk, where they choose the file
	 * extension used in the playlist.
	 */
	public static final int STREAMMODE_TS = 1;			// MPEG-2 TS
	public static final int STREAMMODE_MP3 = 2;			// MP3
	public static final int STREAMMODE_AAC = 3;			// AAC
	
	/**
	 * How many finished chunks trim and trimAudio keep in their maps; the oldest are dropped
	 * first.
	 */
	private int maxChunkCount = 10;
	/**
	 * How many of the newest kept chunks each playlist lists.
	 */
	private int playlistChunkCount = 3;
	/**
	 * How far behind the newest chunk id trim keeps repeater items.
	 */
	private int repeaterChunkCount = 3;
    /**
     * Target chunk length in milliseconds, rounded to whole seconds for EXT-X-TARGETDURATION and
     * used as the divisor for the ID3 bitrate share.
     */
    private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;
    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000;
    private boolean forceH264BaselineProfile = false;
    private boolean createAudioOnlyRendition = false;
    private int forceAACProfile = -1;
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    private int maxSaveHolderSize = 500;
    private String cupertinoEncryptionBaseURL = null;
    private String cupertinoEncryptionLiveRepeaterSharedSecret = null;
    private boolean relativePlaylistItems = true;
    private boolean cupertinoDebugPacketizationOverhead = false;
    private String titleStr = "";
    private boolean allowCaching = false;

	/**
	 * Guards chunks, chunksAudio, repeaterItems and both bitrate calculators, which playlist,
	 * chunk and repeater readers reach from other threads.
	 */
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by chunk id; sorted so firstKey is always the oldest one kept.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunksAudio = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Pre-incremented in startChunk, so the first chunk gets id 1 and ids rise by one per chunk.
	 */
	private int nextChunkId = 0;
	/**
	 * Playlists are swapped in whole, so getPlaylistStr can read them without taking lock; the
	 * initial value is the sentinel that isEmptyPlaylist compares against.
	 */
	private AtomicReference<String> playListStr = new AtomicReference<String>("#EXTM3U\n#EXT-X-ENDLIST");
	private AtomicReference<String> playListAudioStr = new AtomicReference<String>("#EXTM3U\n#EXT-X-ENDLIST");
	private CupertinoEncInfo encInfo = null;
	/**
	 * Set after the first imported chunk start, so a key taken from repeater bytes is applied only
	 * once.
	 */
	private boolean encInfoRepeaterSet = false;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();  
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Next sequence number for a repeater item; each added item consumes exactly one value, so
	 * sequences in repeaterItems are consecutive.
	 */
	private long repeaterSeq = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Remembered from the last startChunk; -1 until the first chunk starts, and sortTS only
	 * interleaves once both codecs are no longer -1.
	 */
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	/**
	 * Chunks being filled; they become visible to readers only when endChunkTS or endChunkAudioTS
	 * puts them into the maps.
	 */
	private LiveStreamPacketizerCupertinoChunk pendingChunk = null;
	private LiveStreamPacketizerCupertinoChunk pendingAudioChunk = null;
	/**
	 * Holders held back one step by encryptTS and encryptAudioTS, so the encryptor can be told
	 * which block ends the chunk.
	 */
	private CupertinoTSHolder pendingTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Created per chunk in startChunk when encryption is on, and closed and cleared in endChunk
	 * and resetStream.
	 */
	private CupertinoEncryptor encryptor = null;
	private CupertinoEncryptor encryptorAudio = null;
	/**
	 * Interleaving queues for sortTS, each in arrival order; they are emptied on flush or reset.
	 */
	private List<CupertinoTSHolder> audioTSs = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSs = new ArrayList<CupertinoTSHolder>();
	private BitrateCalculator calculatedBitrate = new BitrateCalculator();
	private BitrateCalculator calculatedBitrateAudio = new BitrateCalculator();
	
	/**
	 * ID3 frames written at the start and end of each main or audio-only chunk when they hold
	 * data; callers fill them through the getters.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * Reads the licence data held in MediaStreamBase.sinfo and throws LicensingException if the
	 * check does not pass or if anything in the check throws.
	 */
	public LiveStreamPacketizerCupertino()
	throws LicensingException
	{
		try
		{
    		String sinfoS = (String)MediaStreamBase.sinfo.get("s");
    		byte[] sinfoK = ((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray();
    		String lKey = RTMPRequestAdapter.fS(sinfoK, sinfoS);
    		String nsv = RTMPRequestAdapter.fN(ModuleConnect.getN(116));
    		if (lKey.indexOf(nsv) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
    }	

	/**
	 * Reads settings in a fixed order where each later read overrides the earlier one, so a
	 * cupertino-prefixed name beats the plain name, and for some settings the application or HTTP
	 * streamer properties beat the stream's own. Then it sets up the packet handler and TS
	 * packetizer and resolves encryption. With cupertinoEncryptionBaseURL set, the key comes from
	 * the HTTP streamer context and the key URL is built from the base; for example base "keys"
	 * with application "live", instance "_definst_" and stream "cam" gives
	 * "keys/live/_definst_/cam/key.m3u8key". Without it, the encryption info comes from
	 * LiveStreamPacketizerCupertinoUtils.getEncInfo.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
	
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties serverProps = appInstance.getHTTPStreamerProperties();

		titleStr = props.getPropertyStr("cupertinoTitleStr", titleStr);
		relativePlaylistItems = props.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = props.getPropertyBoolean("cupertinoRelativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean("cupertinoRelativePlaylistItems", relativePlaylistItems);
		maxChunkCount = props.getPropertyInt("maxChunkCount", maxChunkCount);
		maxChunkCount = props.getPropertyInt("cupertinoMaxChunkCount", maxChunkCount);
		playlistChunkCount = props.getPropertyInt("playlistChunkCount", playlistChunkCount);
		playlistChunkCount = props.getPropertyInt("cupertinoPlaylistChunkCount", playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt("repeaterChunkCount", repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt("cupertinoRepeaterChunkCount", repeaterChunkCount);
		chunkDurationTarget = props.getPropertyInt("chunkDurationTarget", chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt("chunkDurationTolerance", chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt("cupertinoChunkDurationTolerance", chunkDurationTolerance);
        waitForCodecTime = props.getPropertyInt("waitForCodecTime", waitForCodecTime);
        waitForCodecTime = props.getPropertyInt("cupertinoWaitForCodecTime", waitForCodecTime);
        maxSaveHolderSize = props.getPropertyInt("maxSaveHolderSize", maxSaveHolderSize);
        maxSaveHolderSize = props.getPropertyInt("cupertinoMaxSaveHolderSize", maxSaveHolderSize);
        forceH264BaselineProfile = props.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);
        forceH264BaselineProfile = props.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);
        forceH264BaselineProfile = serverProps.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);
        forceH264BaselineProfile = serverProps.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);
        createAudioOnlyRendition  = props.getPropertyBoolean("cupertinoCreateAudioOnlyRendition", createAudioOnlyRendition);
        createAudioOnlyRendition  = serverProps.getPropertyBoolean("cupertinoCreateAudioOnlyRendition", createAudioOnlyRendition);
        forceAACProfile = props.getPropertyInt("forceAACProfile", forceAACProfile);
        forceAACProfile = props.getPropertyInt("cupertinoForceAACProfile", forceAACProfile);
        
        debugAACTimecodes = props.getPropertyBoolean("debugAACTimecodes", debugAACTimecodes);
        debugAACTimecodes = props.getPropertyBoolean("cupertinoDebugAACTimecodes", debugAACTimecodes);
        
        debugMP3Timecodes = props.getPropertyBoolean("debugMP3Timecodes", debugMP3Timecodes);
        debugMP3Timecodes = props.getPropertyBoolean("cupertinoDebugMP3Timecodes", debugMP3Timecodes);
        
        cupertinoDebugPacketizationOverhead = props.getPropertyBoolean("cupertinoDebugPacketizationOverhead", cupertinoDebugPacketizationOverhead);

        allowCaching = props.getPropertyBoolean("allowCaching", allowCaching); 
        allowCaching = props.getPropertyBoolean("cupertinoAllowCaching", allowCaching);
        
        audioGroupCount = props.getPropertyInt("audioGroupCount", audioGroupCount);
        audioGroupCount = props.getPropertyInt("cupertinoAudioGroupCount", audioGroupCount);

        cupertinoEncryptionBaseURL = props.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);
        cupertinoEncryptionBaseURL = appProps.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);

        cupertinoEncryptionLiveRepeaterSharedSecret = props.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
        cupertinoEncryptionLiveRepeaterSharedSecret = appProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);

		// Must run after the properties are read, since it copies their values into the handler.
		initPacketHandler();
		
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: chunkDurationTarget: " + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: chunkDurationTolerance: " + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: audioGroupCount: " + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: playlistChunkCount:" + playlistChunkCount);
        if (forceH264BaselineProfile)
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: Forcing H.264 profile to Baseline level 3.0");
        
        if (forceAACProfile >= 0)
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: Forcing AAC profile to " + AACUtils.profileObjectTypeToString(forceAACProfile));

        if (cupertinoEncryptionBaseURL != null)
        {
            byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            // With no key from the context, encInfo stays null and chunks are written unencrypted.
            if (encKeyBytes != null)
            {
                // Lets application modules see the new key before it is used.
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);

                String encKey = BufferUtils.encodeHexString(encKeyBytes);
                String encUrl = cupertinoEncryptionBaseURL;
                if (!encUrl.endsWith("/"))
                	encUrl += "/";
                encUrl += appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName+"/key.m3u8key";
                
                this.encInfo = new CupertinoEncInfo(encKey,encKeyBytes, encUrl);
                this.encInfo.setInternal(true);
            }
        }
        else
            this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

        // A repeater key is derived only when a shared secret is configured; startChunkTS turns it
        // back into the real key on the receiving side.
        if (this.encInfo != null)
        {
            byte[] encRepeaterBytes = null;
            if (cupertinoEncryptionLiveRepeaterSharedSecret != null)
                encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), cupertinoEncryptionLiveRepeaterSharedSecret);
            if (encRepeaterBytes != null)
                this.encInfo.setEncRepeaterBytes(encRepeaterBytes);

        	if (this.encInfo.getEncKey() != null)
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: Encrypt Cupertino stream: key: *"+this.encInfo.getEncKey().substring(28));
        	if (this.encInfo.getEncUrl() != null)
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+contextStr+"]: Encrypt Cupertino stream: url: "+this.encInfo.getEncUrl());
        }
	}
	
	/**
	 * Configures packetHandler from the current settings and registers this object as its chunk
	 * writer; it must also be called after internalResetStream replaces the handler, or the new
	 * handler would have no writer.
	 */
	private void initPacketHandler()
	{
		packetHandler.setAudioGroupCount(audioGroupCount);
        packetHandler.setWaitForCodecTime(waitForCodecTime);
        packetHandler.setChunkDurationTarget(chunkDurationTarget);
        packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
        packetHandler.setDebugAACTimecodes(debugAACTimecodes);
        packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
        packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	/**
	 * Passes stream start straight to the packet handler, which decides when chunks begin.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler to drop its buffered state, then clears everything this class
	 * holds for the stream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("CupertinoPacketHandler.resetStream["+stream.getContextStr()+"]");
		packetHandler = new CupertinoPacketHandler();
		initPacketHandler();
		resetStream();
	}

	/**
	 * Drops pending chunks, queued holders and encryptors, and empties both chunk maps. Both
	 * playlists are rebuilt here, so they go back to the empty sentinel. A repeater holder
	 * carrying only a sequence number is appended so repeater readers see the reset in order.
	 */
	public void resetStream()
	{
		pendingChunk = null;
		pendingAudioChunk = null;
		pendingTS = null;
		pendingAudioTS = null;
		audioTSs.clear();
		videoTSs.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;	
		if (encryptorAudio != null)
			encryptorAudio.close();
		encryptorAudio = null;	
		synchronized(lock)
		{
			chunks.clear();
			chunksAudio.clear();
			updatePlaylistStr();
			updateAudioPlaylistStr();
		}
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(ch);
		}
	}

	/**
	 * Refreshes the idle timestamp through touch before every packet, then hands the packet to the
	 * handler, which may call startChunk, addToChunk and endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Begins a new chunk for the main output and, when enabled, the audio-only rendition, both
	 * under the same id. Encryptors are created before any header holder is sorted, so the header
	 * bytes are encrypted with this chunk's encryptor. Header holders are built with type 18,
	 * which sortTS passes straight to encryptTS as neither audio nor video; timecode*90 gives the
	 * time in 90 kHz ticks, so 2000 ms becomes 180000.
	 */
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		nextChunkId++;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();			
		}
		
		startChunkTS(nextChunkId, false, streamMode, videoCodec, audioCodec, timecode, encUrl, encRepeaterBytes);
		if (createAudioOnlyRendition)
		{
			// Audio codec 2 selects MP3 output for the audio-only rendition; any other codec
			// selects AAC.
			int audioStreamMode = audioCodec == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;
			
			startChunkAudioTS(nextChunkId, false, audioStreamMode, -1, audioCodec, timecode, encUrl, encRepeaterBytes);
		}
		
		if (encInfo != null)
		{
			encryptor = new CupertinoEncryptor();
			encryptor.init(encInfo, nextChunkId);
			if (createAudioOnlyRendition)
			{
				encryptorAudio = new CupertinoEncryptor();
				encryptorAudio.init(encInfo, nextChunkId);
			}
		}
		
		// TS chunks begin with the packetizer's TS header; raw AAC or MP3 chunks begin with an ID3
		// tag carrying the start time.
		if (streamMode == STREAMMODE_TS)
		{
			byte[] pat = tsPacketizer.getTSHeader(7, audioCodec);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, pat, 0, pat.length, timecode, timecode*90);				
			sortTS(tsHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] audioId3TagHeader = tsPacketizer.getAudioID3TagHeader(timecode*90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioId3TagHeader, 0, audioId3TagHeader.length, timecode, timecode*90);				
			sortTS(tsHolder, false);
		}
		
		if (!id3FramesHeader.isEmpty())
		{
			byte[] serializedBuffer = id3FramesHeader.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, serializedBuffer, 0, serializedBuffer.length, timecode, timecode*90);				
			sortTS(tsHolder, false);			
		}
		
		if (createAudioOnlyRendition)
		{
			byte[] audioId3TagHeader = tsPacketizer.getAudioID3TagHeader(timecode*90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioId3TagHeader, 0, audioId3TagHeader.length, timecode, timecode*90);				
			sortAudioTS(tsHolder, false);

			if (!id3FramesHeaderAudio.isEmpty())
			{
				byte[] serializedBuffer = id3FramesHeaderAudio.serialize(true, true, 0);
				CupertinoTSHolder tsHolder1 = new CupertinoTSHolder(18, -1, serializedBuffer, 0, serializedBuffer.length, timecode, timecode*90);				
				sortAudioTS(tsHolder1, false);			
			}			
		}
	}
	
	/**
	 * Closes the current chunk. Footer frames are sorted first, then sortTS is flushed so all
	 * queued and held-back holders reach the pending chunk before endChunkTS publishes it. The
	 * encryptors are closed only after that.
	 */
	public void endChunk(long timecode)
	{
		if (!id3FramesFooter.isEmpty())
		{
			byte[] serializedBuffer = id3FramesFooter.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, serializedBuffer, 0, serializedBuffer.length, timecode, timecode*90);				
			sortTS(tsHolder, false);			
		}

		if (createAudioOnlyRendition)
		{
			if (!id3FramesFooterAudio.isEmpty())
			{
				byte[] serializedBuffer = id3FramesFooterAudio.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, serializedBuffer, 0, serializedBuffer.length, timecode, timecode*90);				
				sortAudioTS(tsHolder, false);			
			}			
		}
		
		sortTS(null, true);
		sortAudioTS(null, true);
		endChunkTS(timecode);
		if (createAudioOnlyRendition)
			endChunkAudioTS(timecode);
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		if (createAudioOnlyRendition)
		{
			if (encryptorAudio != null)
				encryptorAudio.close();
			encryptorAudio = null;
		}
		
	}
	
	/**
	 * Audio-only holders are not interleaved; each goes straight to encryptAudioTS, and a flush
	 * passes null on to push out the last held-back holder, as sortTS does.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null || flush)
			encryptAudioTS(tsHolder);
	}

	/**
	 * Until both codecs are known, holders go straight through. Otherwise audio and video holders
	 * are queued, and other types are passed on at once. Without flush, a holder is released only
	 * while both queues have data, so the earlier timecode is always known; the smaller head
	 * timecode goes first, and ties go to audio. For example, with audio at 1000 and 1040 and
	 * video at 1000, audio 1000 is sent, then video 1000, and audio 1040 waits. With flush, the
	 * queues are drained fully, an empty side counting as Long.MAX_VALUE, and encryptTS(null)
	 * pushes out the last held-back holder.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (videoCodec == -1 || audioCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			long ts1 = 0;
			long ts2 = 0;
			
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioTSs.add(tsHolder);
						break;
					case 9:
						videoTSs.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			boolean hasData = false;
			if (flush)
				hasData = audioTSs.size() > 0 || videoTSs.size() > 0;
			else
				hasData = audioTSs.size() > 0 && videoTSs.size() > 0;
			while (hasData)
			{
				if (audioTSs.size() <= 0)
					ts1 = Long.MAX_VALUE;
				else
					ts1 = audioTSs.get(0).getTimecode();
				if (videoTSs.size() <= 0)
					ts2 = Long.MAX_VALUE;
				else
					ts2 = videoTSs.get(0).getTimecode();
				
				if (ts2 < ts1)
				{
					CupertinoTSHolder holder = videoTSs.remove(0);
					// Send Video
					encryptTS(holder);
				}
				else
				{
					CupertinoTSHolder holder = audioTSs.remove(0);
					// Send Audio
					encryptTS(holder);
				}
			
				if (flush)
					hasData = audioTSs.size() > 0 || videoTSs.size() > 0;
				else
					hasData = audioTSs.size() > 0 && videoTSs.size() > 0;
			}
		}
		
		if (flush)
			encryptTS(null);
	}

	/**
	 * Each call stores the new holder and sends the previous one, so the encryptor learns that a
	 * block is the last of the chunk when the call that follows it passes null. An encrypted block
	 * replaces the holder's bytes, starting at offset 0; a null result leaves the original bytes
	 * in place.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTS.getBlock();
				int offset = pendingTS.getOffset();
				int len = pendingTS.getLen();
				boolean endOfSequence = tsHolder == null;
				byte[] encryptedBlock = encryptor.encryptChunk(block, offset, len, endOfSequence);
				if (encryptedBlock != null)
				{
					pendingTS.setBlock(encryptedBlock);
					pendingTS.setOffset(0);
					pendingTS.setLen(encryptedBlock.length);
				}
			}
			
			addToChunkTS(pendingTS);			
			pendingTS = null;
		}
		pendingTS = tsHolder;
	}
	
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTS != null)
		{
			if (encryptorAudio != null)
			{
				byte[] block = pendingAudioTS.getBlock();
				int offset = pendingAudioTS.getOffset();
				int len = pendingAudioTS.getLen();
				boolean endOfSequence = tsHolder == null;
				byte[] encryptedBlock = encryptorAudio.encryptChunk(block, offset, len, endOfSequence);
				if (encryptedBlock != null)
				{
					pendingAudioTS.setBlock(encryptedBlock);
					pendingAudioTS.setOffset(0);
					pendingAudioTS.setLen(encryptedBlock.length);
				}
			}
			
			addToChunkAudioTS(pendingAudioTS);			
			pendingAudioTS = null;
		}
		pendingAudioTS = tsHolder;
	}

	/**
	 * Converts one packet holder from the handler into TS, AAC or MP3 bytes, according to the
	 * chunk's stream mode, and sorts the result. Type 8 holders take the audio path; for the
	 * audio-only rendition, codec 2 is written as MP3 and codec 10 as AAC, and other codecs
	 * produce nothing there. Type 9 holders take the video path, where a codec config packet only
	 * feeds the packetizer and produces no bytes. The key flag is copied onto video holders so
	 * chunks can count key frames.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioTSHolder = null;
		if (packetHolder.getType() == 8)
		{
			byte[] tsBytes = null;
            
            if (streamMode == STREAMMODE_MP3)
                tsBytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
            else if (streamMode == STREAMMODE_AAC)
                tsBytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());            
            else
                tsBytes = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			
			if (tsBytes != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());  
			 	tsHolder.setDataLen(packetHolder.getDataLen());
			}	
			
			if (createAudioOnlyRendition)
			{
				byte[] tsBytesAudio = null;
				
	            if (packetHolder.getCodec() == 2)
	                tsBytesAudio = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
	            else if (packetHolder.getCodec() == 10)
	            	tsBytesAudio = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());            
	            
	            if (tsBytesAudio != null)
	            {
	            	audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytesAudio, 0, tsBytesAudio.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	            	audioTSHolder.setDataLen(packetHolder.getDataLen());
	            }
			}

			
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] tsBytes = tsPacketizer.videoPacketToTS(packetHolder);
				if (tsBytes != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());  
					tsHolder.setDataLen(packetHolder.getDataLen());
				 	tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		
		if (tsHolder != null)
			sortTS(tsHolder, false);
		
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}

	/**
	 * Same as startChunkTS, but for the audio-only rendition; its repeater item is marked with
	 * type 11.
	 */
	public void startChunkAudioTS(int chunkId, boolean doImport, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
        touch(System.currentTimeMillis());

	    if (doImport && !encInfoRepeaterSet)
	    {
    		if (encRepeaterBytes != null && this.cupertinoEncryptionLiveRepeaterSharedSecret != null && this.encInfo != null)
    		{
    			byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.cupertinoEncryptionLiveRepeaterSharedSecret);
    			if (encKeyBytes != null)
    			{
    				this.encInfo.setEncKeyBytes(encKeyBytes);
    				this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
    				this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
    			}
    		}
				
			encInfoRepeaterSet = true;
	    }	
	
		pendingAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		pendingAudioChunk.setStartTimecode(timecode);
		pendingAudioChunk.setCacheable(allowCaching);
		pendingAudioChunk.setEncUrl(encUrl);
		pendingAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		pendingAudioChunk.setStreamMode(streamMode);
		// Add start to repeaterItems
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
		ch.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIOSTART);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(ch);
		}
	}

	/**
	 * Opens a pending chunk and records a start item for repeaters. When doImport is set, the
	 * chunk comes from a repeater: on the first such call, if a shared secret and encInfo exist,
	 * the real key is derived from the repeater bytes and stored in encInfo. encInfoRepeaterSet is
	 * set even when nothing was derived, so the derivation is tried only once.
	 */
	public void startChunkTS(int chunkId, boolean doImport, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
        touch(System.currentTimeMillis());
        
	    if (doImport && !encInfoRepeaterSet)
	    {
    		if (encRepeaterBytes != null && this.cupertinoEncryptionLiveRepeaterSharedSecret != null && this.encInfo != null)
    		{
    			byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.cupertinoEncryptionLiveRepeaterSharedSecret);
    			if (encKeyBytes != null)
    			{
    				this.encInfo.setEncKeyBytes(encKeyBytes);
    				this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
    				this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
    			}
    		}
				
			encInfoRepeaterSet = true;
	    }
	
		pendingChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		pendingChunk.setStartTimecode(timecode);
		pendingChunk.setCacheable(allowCaching);
		pendingChunk.setEncUrl(encUrl);
		pendingChunk.setEncRepeaterBytes(encRepeaterBytes);
		pendingChunk.setStreamMode(streamMode);
		// Add start to repeaterItems
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(ch);
		}
	}
	
	/**
	 * Audio-only counterpart of endChunkTS; its repeater item is marked with type 12 and it
	 * updates chunksAudio and the audio playlist.
	 */
	public void endChunkAudioTS(long timecode)
	{		
        touch(System.currentTimeMillis());

        CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq, pendingAudioChunk.getChunkIndex(), timecode);
        ch.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIOEND);
        repeaterSeq++;
        synchronized (lock)
        {
            repeaterItems.add(ch);
        }

        if (pendingAudioChunk != null)
		{		
			long duration = timecode - pendingAudioChunk.getStartTimecode();
			pendingAudioChunk.setDuration(duration);
			
			if (pendingAudioChunk.getChunkIndex()<=10)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkAudioTS["+getContextStr() + "]: Add chunk: id:"+pendingAudioChunk.getChunkIndex()+" a:"+pendingAudioChunk.getAudioCount()+" duration:"+duration);
			synchronized(lock)
			{
				calculatedBitrateAudio.addChunk(pendingAudioChunk.getSize(), duration);
				chunksAudio.put(pendingAudioChunk.getChunkIndex(), pendingAudioChunk);
				trimAudio(pendingAudioChunk.getChunkIndex());
				updateAudioPlaylistStr();
			}
			
			if (cupertinoDebugPacketizationOverhead)
			{
				long bytesIn = 0;
				long bytesOut = pendingAudioChunk.getDataSize();
				for(LiveStreamingCupertinoBlock block : pendingAudioChunk.getBlockList())
					bytesIn += block.getLen();
				
				// Integer math keeps two decimals: 1,100,000 bytes in and 1,000,000 out gives
				// 100,000*10000/1,000,000 = 1000, shown as 10.0%.
				double pctOverhead = (bytesIn-bytesOut)*10000L/bytesOut;
				pctOverhead /= 100;
				
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkAudioTS["+getContextStr()+"]: id:"+pendingAudioChunk.getChunkIndex()+" overhead["+bytesIn+":"+bytesOut+"]:"+pctOverhead+"%");
			}
		}
		pendingAudioChunk = null;
	}
	
	/**
	 * Records an end item for repeaters, then stamps the duration as end minus start timecode, for
	 * example 12000 - 2000 = 10000 ms. Under lock it updates the bitrate, publishes the chunk,
	 * trims old chunks and repeater items, and rebuilds the playlist, so readers never see a chunk
	 * without its playlist entry. Only chunks with id 10 or below are logged.
	 */
	public void endChunkTS(long timecode)
	{
        touch(System.currentTimeMillis());
        
        CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq, pendingChunk.getChunkIndex(), timecode);
        repeaterSeq++;
        synchronized (lock)
        {
            repeaterItems.add(ch);
        }

        if (pendingChunk != null)
		{		
			long duration = timecode - pendingChunk.getStartTimecode();
			pendingChunk.setDuration(duration);
			
			if (pendingChunk.getChunkIndex()<=10)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkTS["+getContextStr() + "]: Add chunk: id:"+pendingChunk.getChunkIndex()+" a/v/k:"+pendingChunk.getAudioCount() + "/" + pendingChunk.getVideoCount() + "/" + pendingChunk.getVideoKeyCount() + " duration:"+duration);
			synchronized(lock)
			{
				calculatedBitrate.addChunk(pendingChunk.getSize(), duration);
				chunks.put(pendingChunk.getChunkIndex(), pendingChunk);
				trim(pendingChunk.getChunkIndex());
				updatePlaylistStr();
			}
			
			if (cupertinoDebugPacketizationOverhead)
			{
				long bytesIn = 0;
				long bytesOut = pendingChunk.getDataSize();
				for(LiveStreamingCupertinoBlock block : pendingChunk.getBlockList())
					bytesIn += block.getLen();
				
				double pctOverhead = (bytesIn-bytesOut)*10000L/bytesOut;
				pctOverhead /= 100;
				
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkTS["+getContextStr()+"]: id:"+pendingChunk.getChunkIndex()+" overhead["+bytesIn+":"+bytesOut+"]:"+pctOverhead+"%");
			}
		}
		pendingChunk = null;
	}	
	
	/**
	 * Audio-only counterpart of addToChunkTS; its repeater items are marked with type 13.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq, pendingAudioChunk.getChunkIndex(), tsHolder);
		ch.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIOTS);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(ch);
		}
		
		if (pendingAudioChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					pendingAudioChunk.incAudioCount();
					break;
				case 9:
					pendingAudioChunk.incVideoCount();
					if (tsHolder.isKey())
						pendingAudioChunk.incVideoKeyCount();
					break;
			}
			
			pendingAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			pendingAudioChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Records the holder as a repeater item, then appends its bytes to the pending chunk and
	 * updates the audio, video and key-frame counts. The data size adds the holder's original
	 * payload length, not the container length, which is what the overhead report compares
	 * against.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSeq, pendingChunk.getChunkIndex(), tsHolder);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(ch);
		}
		
		if (pendingChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					pendingChunk.incAudioCount();
					break;
				case 9:
					pendingChunk.incVideoCount();
					if (tsHolder.isKey())
						pendingChunk.incVideoKeyCount();
					break;
			}
			
			pendingChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			pendingChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when no repeater items exist.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		
		synchronized(lock)
		{
			int len = repeaterItems.size();
			if (len > 0)
				seq = repeaterItems.get(len -1).getSequence();			
		}
		
		return seq;
	}

	/**
	 * A negative seq returns every item. Otherwise the start index is seq minus the first item's
	 * sequence, which is valid because sequences are consecutive and items are removed only from
	 * the front. For example, with a first sequence of 100, seq 105 copies from index 5 on. A seq
	 * older than the first item, or past the last one, adds nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long seq)
	{
		synchronized(lock)
		{
			if (seq < 0)
			{
				list.addAll(repeaterItems);
				return;
			}
	
			int repeaterLen = repeaterItems.size();
			if (repeaterLen <= 0)
				return;
			
			CupertinoRepeaterHolder repeaterHolder = repeaterItems.get(0);
			int ix = (int)(seq - repeaterHolder.getSequence());
			if (ix >= 0)
			{
				for(;ix<repeaterLen;ix++)
				{
					list.add(repeaterItems.get(ix));
				}
			}
		}
	}

	/**
	 * maxId is not used here; only the count limit applies to the audio map.
	 */
	private void trimAudio(int maxId)
	{
		// Remove old chunks
		while (chunksAudio.size() > maxChunkCount)
			chunksAudio.remove(chunksAudio.firstKey());
	}
	
	/**
	 * Called under lock. Repeater items are dropped from the front while their chunk id is below
	 * maxId - repeaterChunkCount; with maxId 20 and a count of 3, items for chunks below 17 go.
	 */
	private void trim(int maxId)
	{
		// Remove old chunks
		while (chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		// Remove old repeater items
		int itemCount = repeaterItems.size();
		while (itemCount > 0 && repeaterItems.get(0).getChunkId() < maxId - repeaterChunkCount)
		{
			repeaterItems.remove(0);
			itemCount--;
		}
	}
	
	/**
	 * Returns null when the name does not parse to a non-negative index or the chunk has already
	 * been trimmed; parse errors are logged, not thrown.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (index >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(index));
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.getChunkByFilename: "+e.toString());
		}
		
		return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (index >= 0)
			{
				synchronized(lock)
				{
					chunk = chunksAudio.get(new Integer(index));
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.getChunkAudioByFilename: "+e.toString());
		}
		
		return chunk;
	}	
	
	public String getPlaylistStr()
	{
		return playListStr.get();
	}
	
	public String getPlaylistAudioStr()
	{
		return playListAudioStr.get();
	}	
	
	/**
	 * Rounds milliseconds to the nearest whole second and never returns less than 1: 9400 gives 9,
	 * 9600 gives 10, and 300 gives 1.
	 */
	private int millisToSecondsDuration(long millis)
	{
        int duration = (int)Math.round((double)millis/(double)1000);
        if (duration <= 0)
        	duration = 1; // Must be > 0
        return duration;
	}
	
	public boolean isEmptyPlaylist()
	{
		return playListStr.get().equals("#EXTM3U\n#EXT-X-ENDLIST");
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		return playListAudioStr.get().equals("#EXTM3U\n#EXT-X-ENDLIST");
	}	
	
	/**
	 * Audio-only counterpart of updatePlaylistStr, built from chunksAudio; it is called under
	 * lock.
	 */
	private void updateAudioPlaylistStr()
	{
        StringBuffer playlistStrBuf = new StringBuffer();
        playlistStrBuf.append("#EXTM3U\n#EXT-X-ENDLIST");
        
        try
        {
        	int chunkSize = chunksAudio.size();
        	if (chunkSize > 0)
        	{
        		int startIndex = chunkSize - playlistChunkCount;
        		if (startIndex < 0)
        			startIndex = 0;
        
        		playlistStrBuf.setLength(0);
        		int firstChunkId = chunksAudio.get(chunksAudio.firstKey()).getChunkIndex();
        		LiveStreamPacketizerCupertinoChunk firstChunk = chunksAudio.get(new Integer(firstChunkId+startIndex));
        		
            	playlistStrBuf.append("#EXTM3U\n");
            	playlistStrBuf.append("#EXT-X-ALLOW-CACHE:"+(allowCaching ? "YES" : "NO")+"\n");
            	playlistStrBuf.append("#EXT-X-TARGETDURATION:"+millisToSecondsDuration(chunkDurationTarget)+"\n");
            	playlistStrBuf.append("#EXT-X-MEDIA-SEQUENCE:"+firstChunk.getChunkIndex()+"\n");
            	
            	String lastEncUrl = "";
            	  	
		        for(int i=startIndex; i < chunkSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunksAudio.get(new Integer(firstChunkId+i));
                    String chunkEncUrl = chunk.getEncUrl();
			    	if (chunkEncUrl != null && chunkEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(chunkEncUrl))
                    {
                        String keyLineStr = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
			    		keyLineStr = keyLineStr.replace("{encmethod}", "AES-128");
			    		String uriSeperator = "?";
			    		if (chunkEncUrl.indexOf(uriSeperator)>=0)
			    			uriSeperator = "&";
		    			keyLineStr = keyLineStr.replace("{enckeyurl}", chunkEncUrl+uriSeperator+"{query}");
                        playlistStrBuf.append(keyLineStr+"\n");
                        lastEncUrl = chunkEncUrl;
                    }
			    	
			    	String uriStr = relativePlaylistItems ? "{filename}?{query}" : "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
			    	
            		playlistStrBuf.append("#EXTINF:"+millisToSecondsDuration(chunk.getDuration())+","+titleStr+"\n");
                    String fileNameStr = "media_{index}{ext}";
                    fileNameStr = fileNameStr.replace("{index}", chunk.getChunkIndex()+"");
                    uriStr = uriStr.replace("{filename}", fileNameStr);
                    uriStr = uriStr.replace("{ext}", LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
            		playlistStrBuf.append(uriStr+"\n");
				}
        	}       		
        }
        catch(Exception e)  
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.updatePlaylistStr: "+e.toString());
			e.printStackTrace();
        }
        playListAudioStr.set(playlistStrBuf.toString());
	}
	
	/**
	 * Called under lock. Lists the newest playlistChunkCount chunks: with 10 kept chunks whose
	 * first id is 15 and a count of 3, startIndex is 7, so chunks 22 to 24 are listed and
	 * EXT-X-MEDIA-SEQUENCE is 22. The lookups by firstChunkId+i rely on kept ids being
	 * consecutive. A key line is written only when a chunk's key URL differs from the previous
	 * one. The {query} placeholder, and {domain} and the like in absolute mode, are left in for
	 * later substitution. With no chunks, the empty sentinel string is published.
	 */
	private void updatePlaylistStr()
	{
        StringBuffer playlistStrBuf = new StringBuffer();
        playlistStrBuf.append("#EXTM3U\n#EXT-X-ENDLIST");
        
        try
        {
        	int chunkSize = chunks.size();
        	if (chunkSize > 0)
        	{
        		int startIndex = chunkSize - playlistChunkCount;
        		if (startIndex < 0)
        			startIndex = 0;
        
        		playlistStrBuf.setLength(0);
        		int firstChunkId = chunks.get(chunks.firstKey()).getChunkIndex();
        		LiveStreamPacketizerCupertinoChunk firstChunk = chunks.get(new Integer(firstChunkId+startIndex));
        		
            	playlistStrBuf.append("#EXTM3U\n");
            	playlistStrBuf.append("#EXT-X-ALLOW-CACHE:"+(allowCaching ? "YES" : "NO")+"\n");
            	playlistStrBuf.append("#EXT-X-TARGETDURATION:"+millisToSecondsDuration(chunkDurationTarget)+"\n");
            	playlistStrBuf.append("#EXT-X-MEDIA-SEQUENCE:"+firstChunk.getChunkIndex()+"\n");
            	
            	String lastEncUrl = "";
            	  	
		        for(int i=startIndex; i < chunkSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(firstChunkId+i));
                    String chunkEncUrl = chunk.getEncUrl();
			    	// Adds "?" before the query placeholder, or "&" when the key URL already has a
			    	// query string.
			    	if (chunkEncUrl != null && chunkEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(chunkEncUrl))
                    {
                        String keyLineStr = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
			    		keyLineStr = keyLineStr.replace("{encmethod}", "AES-128");
			    		String uriSeperator = "?";
			    		if (chunkEncUrl.indexOf(uriSeperator)>=0)
			    			uriSeperator = "&";
		    			keyLineStr = keyLineStr.replace("{enckeyurl}", chunkEncUrl+uriSeperator+"{query}");
                        playlistStrBuf.append(keyLineStr+"\n");
                        lastEncUrl = chunkEncUrl;
                    }
			    	
			    	String uriStr = relativePlaylistItems ? "{filename}?{query}" : "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
			    	
            		playlistStrBuf.append("#EXTINF:"+millisToSecondsDuration(chunk.getDuration())+","+titleStr+"\n");
                    String fileNameStr = "media_{index}{ext}";
                    fileNameStr = fileNameStr.replace("{index}", chunk.getChunkIndex()+"");
                    uriStr = uriStr.replace("{filename}", fileNameStr);
                    uriStr = uriStr.replace("{ext}", LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
            		playlistStrBuf.append(uriStr+"\n");
				}
        	}       		
        }
        catch(Exception e)  
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.updatePlaylistStr: "+e.toString());
			e.printStackTrace();
        }
        playListStr.set(playlistStrBuf.toString());
	}
	
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return createAudioOnlyRendition;
	}

    /**
     * Bitrate over a sliding window of the last three chunks: each new chunk overwrites slot count
     * % 3 after its old values are taken out of the totals. For example, 1,250,000 bytes over
     * 10,000 ms gives 1,250,000*8*1000/10,000 = 1,000,000 bits per second. Before the first chunk,
     * getBitrate returns -1.
     */
    class BitrateCalculator
    {
        long bitrate = -1;
        int count = 0;
        long totalSize = 0;
        long totalDuration = 0;
        int oldSizes[] = new int[3];        
        long oldDurations[] = new long[3];        
        
        public void addChunk(int size, long duration)
        {
            if (count >= oldSizes.length)
            {
                totalSize = totalSize - oldSizes[count % oldSizes.length];
                totalDuration = totalDuration - oldDurations[count % oldSizes.length];
            }
            
            totalSize = totalSize + size;            
            totalDuration = totalDuration + duration;
            oldSizes[count % oldSizes.length] = size;
            oldDurations[count % oldSizes.length] = duration;
            
            this.bitrate = (totalSize * 8L * 1000L / totalDuration);
            count++;
        }
        
        public long getBitrate()
        {
            return bitrate;
        }
    }

    /**
     * Adds the ID3 header and footer bytes, spread over one target chunk duration, to the measured
     * rate; for example 500 bytes over 10,000 ms adds 500*8*1000/10,000 = 400 bits per second.
     */
    public long getCalculatedBitrate()
    {
        long rate = 0;

        synchronized(lock)
        {
            rate = calculatedBitrate.getBitrate();
            
            if (chunkDurationTarget > 0)
            {
                rate += (id3FramesHeader.getSize()*8L*1000L/chunkDurationTarget);
                rate += (id3FramesFooter.getSize()*8L*1000L/chunkDurationTarget);
            }
        }

        return rate;
    }
    
    /**
     * Same as getCalculatedBitrate, but uses the audio-only rendition's calculator and ID3 frames.
     */
    public long getCalculatedAudioBitrate()
    {
        long rate = 0;

        synchronized(lock)
        {
            rate = calculatedBitrateAudio.getBitrate();
            
            if (chunkDurationTarget > 0)
            {
                rate += (id3FramesHeaderAudio.getSize()*8L*1000L/chunkDurationTarget);
                rate += (id3FramesFooterAudio.getSize()*8L*1000L/chunkDurationTarget);
            }
        }

        return rate;
    }

    /**
     * Returns the live frames object, not a copy, so frames added to it appear in the next chunk
     * that is started.
     */
    public ID3Frames getID3FramesHeader()
    {
        return this.id3FramesHeader;
    }

    public ID3Frames getID3FramesFooter()
    {
        return this.id3FramesFooter;
    }

    public ID3Frames getID3FramesHeaderAudio()
    {
        return this.id3FramesHeaderAudio;
    }

    public ID3Frames getID3FramesFooterAudio()
    {
        return this.id3FramesFooterAudio;
    }   
    
	class FlushResults
	{
		int lastVideoIndex = -1;
		int lastAudioIndex = -1;
	}
}
