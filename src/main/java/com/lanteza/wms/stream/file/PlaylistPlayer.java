/*
 * Streams the nodes of a playlist of media files to one client stream: it opens a media reader per
 * node, writes packets up to a timecode limit on each call, and advances to the next node or sends
 * stop notifications at the end. The caller is expected to call play(...) repeatedly; after a
 * start, seek or unpause it first fills the client buffer, then on later calls sends windows sized
 * from elapsed wall-clock time, buffer time and client acknowledgements. seek, pause, startPlay,
 * reset, shutdown and switchName change the shared cursor state, mostly under the stream's lock,
 * and the next play call acts on it. Each burst that sends data is recorded as a tracker in a
 * newest-first chain attached to the client's write listener. Acknowledged trackers let play
 * estimate how far behind the client is and thin out video or drop audio.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds all per-stream playback state; flvCursor, playlistLoc, playlistEnd and mediaReader are
 * shared between play and the control methods, mostly under the stream's monitor.
 */
public class PlaylistPlayer
{
	/**
	 * Seek types that internalSeek and startPlay store in the cursor; on its next start, play
	 * reads them to choose between a play start, a seek or an unpause notification.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;		// play time seek
	public static final int SEEKTYPE_UNPAUSE = 2;

	private Playlist playlist = null;
	private IMediaReader mediaReader = null;
	/**
	 * Cursor shared by every method here: playback position, seek results, end limit, start and
	 * fill flags, and the write control used for each writePackets call.
	 */
	private PlaylistCursor flvCursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the current node; moveToNextFile clamps it to size-1 once the last node finishes,
	 * so playlist.get(playlistLoc) stays in range.
	 */
	private int playlistLoc = 0;
	/**
	 * Set once the final stop has been sent; moveToNextFile then does nothing, and play skips the
	 * windowed sending path.
	 */
	private boolean playlistEnd = false;
    /**
     * Scratch buffer for chunked output. checkWorkBuffer only ever grows it, to at least the
     * current chunk size.
     */
    private byte[] chunkWorkBuffer = null;
    /**
     * Slots 0 to 2 receive the values passed to StreamUtils.directOutput before each call: a
     * message type value, the payload length, and the low 32 bits of the timecode.
     */
    private int[] chunkHeaderValues = null;
	/**
	 * Lock object for bufferTime, because setBufferTime may run on a different thread from play.
	 */
	private Object bufferTimeObj = null;
	private int bufferTime = 0;
	private boolean isOpen = true;
	/**
	 * Refreshed from the stream's player in startPlay. When false, play sends a fixed
	 * tcWindowSendActive window instead of the clock-driven one.
	 */
	private boolean isThrottled = true;
	/**
	 * True from the moment a play start, seek or unpause notification is sent until a stop or
	 * switch is sent; a new start while it is true first sends a stop for the previous node.
	 */
	private boolean isPlayStarted = false;

	/**
	 * When true, the lag-based filtering in play is skipped and full video plus audio are always
	 * sent.
	 */
	private boolean disableLowBandwidthThrottling = false;
	/**
	 * Lag thresholds compared with the "behind" value computed in play. The larger the lag, the
	 * lower the video filter value chosen, and above behindDropAudio audio is dropped as well.
	 * Each can be overridden by a stream property in the constructor.
	 */
	private int behindDropDFrames = 1000;
	private int behindDropPFrames = 2000;
	private int behindDropKFrames = 3000;
	private int behindDropAudio = 3000;
	/**
	 * Number of sends after a start (or after a buffer-time increase) that go out unfiltered,
	 * before lag-based filtering applies.
	 */
	private int behindSendSeqCount = 2;
	/**
	 * Configured window sizes. The *Active copies below are reset to these on each start and
	 * replaced by smaller values when the client buffer time is zero.
	 */
	private int minBufferSize = 2000;
	private int tcWindowSend = 2000;
	private int tcWindowUpdate = 1000;
	private int minBufferSizeActive = 0;

	private int tcWindowSendActive = 0;
	private int tcWindowUpdateActive = 0;
	/**
	 * Upper bound on how far ahead of the start or last sent timecode a single call may write.
	 */
	private int tcMaxSend = 8000;
	/**
	 * Counter that each PlaylistTracker constructor pre-increments, so tracker sequence numbers
	 * rise with creation order.
	 */
	private long trackerSeqSource = 0;
	/**
	 * Sequence number of the tracker created at the most recent start, or -1 after reset(true).
	 * Acknowledgements older than it belong to an earlier start.
	 */
	private long trackerStartSeq = -1;
	/**
	 * Newest tracker sent; older ones are reached through prevTracker. The ack walk in play cuts
	 * the chain behind the last acknowledged tracker.
	 */
	private PlaylistTracker lastSentPlaylistTracker = null;
	/**
	 * Filter applied on the previous windowed call; used only to log when the filter changes.
	 */
	private int lastTCFilter = 7;
	private long maxTCOffset = 0;
	/**
	 * internalSeek refuses play-time seeks and unpauses when more start trackers than this are
	 * still unacknowledged. A value of 0 or less turns the check off.
	 */
	private int maxPendingSeekRequests = 4;

	/**
	 * Pending stream switch captured by switchName. play reads its name, ext and playTransition.
	 */
	class PlaylistSwitch {
		String name = null;
		String oldName = null;
		String ext = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playTransition = 0;
		public PlaylistSwitch(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
		{
			this.name = name;
			this.oldName = oldName;
			this.ext = ext;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
		}
		public String toString()
		{
			return "{PlaylistSwitch: name:\""+name+"\"}";
		}
	};

	/**
	 * switchName posts here without taking the stream lock. play takes the request with
	 * getAndSet(null), so each request is handled once, and a second switchName before the next
	 * play replaces the first.
	 */
	private AtomicReference<PlaylistSwitch> playListSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	private boolean isBurstCapable = false;
	
	private boolean enableDynamicStreamMarkers = true;

	private boolean checkStreamProperties = true;
	
	/**
	 * True only when the stream has a client whose flash version compares at or above 10,0,0,0.
	 * The result is cached in isBurstCapable on the first play call.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client!=null)
			return (client.testFlashVersion(new int[]{10,0,0,0})>=0);
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes before a windowed writePackets, only for burst-capable
	 * clients. A write exception is swallowed, so sending continues without the marker.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartCmd = stream.getBurstStartStop(true);
			try {
				outStream.write(burstStartCmd);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Counterpart of sendBurstStart, written right after the windowed writePackets.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstEndCmd = stream.getBurstStartStop(false);
			try {
				outStream.write(burstEndCmd);
			}
			catch (Exception e) {}				
		}
	}

	/**
	 * Queues a switch to another file; the next play call picks it up from playListSwitch.
	 */
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition) {
		playListSwitch.set(new PlaylistSwitch(name, oldName, ext, queryStr, playStart, playLen, playTransition));
	}

	/**
	 * Sets the initial cursor flags under the stream lock, then replaces each default with the
	 * stream property of the same name when it is present.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
        this.chunkHeaderValues = new int[5];
		bufferTimeObj = new Object();

		synchronized(this.stream)
		{
			playlistLoc = 0;
			playlistEnd = false;
			flvCursor.setFirstStream(true);
		}

		// logger stays null unless debug logging is on, and later debug calls are guarded by that
		// null check.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTargetStr = props.getPropertyStr("seekTarget",null);
			String seekVideoTargetStr = props.getPropertyStr("seekVideoTarget",null);

			disableLowBandwidthThrottling = props.getPropertyBoolean("disableLowBandwidthThrottling", disableLowBandwidthThrottling);
			behindDropDFrames = props.getPropertyInt("behindDropDFrames", behindDropDFrames);
			behindDropPFrames = props.getPropertyInt("behindDropPFrames", behindDropPFrames);
			behindDropKFrames = props.getPropertyInt("behindDropKFrames", behindDropKFrames);
			// behindDropAudio starts from the possibly overridden behindDropKFrames value, and
			// only then may its own property replace it.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt("behindDropAudio", behindDropAudio);
			behindSendSeqCount = props.getPropertyInt("behindSendSeqCount", behindSendSeqCount);
			maxPendingSeekRequests = props.getPropertyInt("maxPendingSeekRequests",maxPendingSeekRequests);

			minBufferSize = props.getPropertyInt("minBufferSize", minBufferSize);
			tcWindowSend = props.getPropertyInt("tcWindowSend", tcWindowSend);
			tcWindowUpdate = props.getPropertyInt("tcWindowUpdate", tcWindowUpdate);
			tcMaxSend = props.getPropertyInt("tcMaxSend", tcMaxSend);
			enableDynamicStreamMarkers = props.getPropertyBoolean("enableDynamicStreamMarkers", enableDynamicStreamMarkers);
			
			// Active window values start equal to the configured ones; play resets them again on
			// every start.
			minBufferSizeActive = minBufferSize;
			tcWindowSendActive = tcWindowSend;
			tcWindowUpdateActive = tcWindowUpdate;

			if (logger != null)
			{
				logger.debug("disableLowBandwidthThrottling: "+disableLowBandwidthThrottling);
				logger.debug("behindDropDFrames: "+behindDropDFrames);
				logger.debug("behindDropPFrames: "+behindDropPFrames);
				logger.debug("behindDropKFrames: "+behindDropKFrames);
				logger.debug("behindDropAudio: "+behindDropAudio);
				logger.debug("behindSendSeqCount: "+behindSendSeqCount);
				logger.debug("maxPendingSeekRequests: "+maxPendingSeekRequests);
				logger.debug("minBufferSize: "+minBufferSize);
				logger.debug("tcWindowSend: "+tcWindowSend);
				logger.debug("tcWindowUpdate: "+tcWindowUpdate);
				logger.debug("tcMaxSend: "+tcMaxSend);
			}

			// seekTarget sets the seek target and a matching video target: "videoKeyFrame" gives
			// 1/3, "audio" gives 3/2 and "enhanced" gives 4/1. Unknown strings are logged and
			// leave the cursor's defaults in place.
			if (seekTargetStr != null)
			{
				if (seekTargetStr.trim().equalsIgnoreCase("videoKeyFrame"))
				{
					flvCursor.setSeekTarget(1);
					flvCursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase("audio"))
				{
					flvCursor.setSeekTarget(3);
					flvCursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase("enhanced"))
				{
					flvCursor.setSeekTarget(4);
					flvCursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("undefined seekTarget: "+seekTargetStr);
				}
				if (logger != null)
					logger.debug("seekTarget: "+seekTargetStr);
			}

			// Processed after seekTarget, so it overrides the video target chosen there. Unlike
			// seekTarget, the value is not trimmed before the comparison.
			if (seekVideoTargetStr != null)
			{
				if (seekVideoTargetStr.equalsIgnoreCase("keyclosest"))
				{
					flvCursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase("keyup"))
				{
					flvCursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase("keydown"))
				{
					flvCursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("undefined seekVideoTarget: "+seekVideoTargetStr);
				}
				if (logger != null)
					logger.debug("seekVideoTarget: "+seekVideoTargetStr);
			}
		}
	}

	/**
	 * Publishes the node as a global log value so that log calls made between this and
	 * clearLoggingNode report that node.
	 */
	private void setLoggingNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue("CTRL-playlist-node",node);
	}

	/**
	 * Returns the node published by setLoggingNode, falling back to the current playlist node when
	 * none is set.
	 */
	private PlaylistNode getLoggingNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue("CTRL-playlist-node");
		if (node == null)
		{
			node = playlist.get(playlistLoc);
		}
		return node;
	}

	private void clearLoggingNode()
	{
		WMSLoggerFactory.removeGlobalLogValue("CTRL-playlist-node");
	}

	/**
	 * Grows the work buffer only. For example, an existing 4096-byte buffer is kept when 128 bytes
	 * are required, and replaced when 8192 are required.
	 */
	private void checkWorkBuffer(int requiredLen)
	{
		boolean createNewBuffer = false;

		if (chunkWorkBuffer == null)
			createNewBuffer = true;
		else if (chunkWorkBuffer.length < requiredLen)
			createNewBuffer = true;

		if (createNewBuffer)
			chunkWorkBuffer = new byte[requiredLen];
	}

	/**
	 * Interrupts the cursor and marks the player closed, so that later play, length, size and
	 * updateLoggingValues calls return early; then releases the reader.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			flvCursor.setInterruptPlay();
			isOpen = false;

			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
	}

	/**
	 * With clear, rewinds to the first node, closes the reader, flags a playlist reset (the next
	 * start sends sendPlayReset) and forgets the tracker chain. Either way it clears playlistEnd,
	 * so windowed sending can resume.
	 */
	public void reset(boolean clear)
	{
		synchronized(stream)
		{
			if (clear)
			{
				playlistLoc = 0;
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
				flvCursor.setFirstStream(true);
				flvCursor.setPlaylistReset(true);
				flvCursor.setLastTC(0);

				trackerStartSeq = -1;
				lastSentPlaylistTracker = null;
				lastTCFilter = 7;
			}
			playlistEnd = false;
		}
	}

	/**
	 * Marks the cursor so that the next play call runs the start and buffer-fill path.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			flvCursor.setStartPlaying(true);
			flvCursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Returns 0 when no reader is open. Otherwise it sends an onStatus "NetStream.Data.Start"
	 * message, then each metadata buffer as one message at the given timecode. It adds each
	 * message's byte count to packetStats[4] and its count to packetStats[5]; the onStatus bytes
	 * go into the return value but not into packetStats.
	 */
	public int sendMetadata(OutputStream outStream, long[] packetStats, AMFObj workAMFObj, long timecode)
	{
		int sendSize = 0;

		if (mediaReader == null)
			return 0;

		List<ByteBuffer> metadata = mediaReader.getMetadata();
		if (metadata != null)
		{
			int chunkSize = flvCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
			byte[] data = null;

			ResponseFunction call = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());

			call.createSeekMessage("onStatus");
			call.setSrc(stream.getSrc());
			call.setType(18);
			call.setTimecode(timecode);

			AMFDataObj obj = new AMFDataObj();
			obj.put("code", new AMFDataItem("NetStream.Data.Start"));
			call.addBody(obj);
			sendSize = call.write(outStream, true, chunkSize);

			// write out the metadata
			for(ByteBuffer bytes : metadata)
			{
				data = bytes.array();
			    chunkHeaderValues[0] = 18;
			    chunkHeaderValues[1] = data.length;
			    // Keeps only the low 32 bits: a timecode of 0x100000005 is written as 5.
			    chunkHeaderValues[2] = (int)(timecode & 0xFFFFFFFFL);
				int size = StreamUtils.directOutput(data,chunkHeaderValues, true,
													stream.getSrc(),
													outStream, workAMFObj,
													chunkWorkBuffer, chunkSize);
				sendSize += size;
				packetStats[4] += size;
				packetStats[5] ++;
			}		
	    }

		return sendSize;
	}

	private int moveToNextFile(OutputStream outStream, PlaylistNode node)
	{
		return moveToNextFile(outStream, node, true);
	}

	/**
	 * Does nothing once playlistEnd is set, so repeated end-of-node calls do not resend a stop.
	 * With playNext it advances to the next node or, past the last node, sends the final complete
	 * and stop messages. Without playNext it sends a stop for the current node and resets the
	 * cursor, without advancing.
	 */
	private int moveToNextFile(OutputStream outStream, PlaylistNode node, boolean playNext)
	{
		int sendSize = 0;
		String streamName = node.getName();

		if (!playlistEnd)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (playNext)
			{
				// The stop log event and notifyActionStop fire at most once per play, because the
				// flag is cleared here and set again only when a play or unpause is logged.
				if (stream.isSendPlayStopLogEvent())
				{
					setLoggingNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "stop", 200, streamName);
					clearLoggingNode();
					
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
				
				int chunkSize = flvCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);

				// With three nodes and playlistLoc 2, the increment gives 3, which is at least
				// size, so sendStop is chosen and playlistLoc goes back to 2.
				playlistLoc++;
				boolean sendStop = false;
				if (playlistLoc >= playlist.size())
				{
					sendStop = true;
					playlistLoc = playlist.size() - 1;
				}

				// check if we are at last file in list
				if (sendStop)
				{
					// Absolute timecode: the node-relative last timecode plus the node's offset
					// within the whole playlist.
					long timecode = flvCursor.getLastTC() + flvCursor.getStartTCOffset();
					isPlayStarted = false;
					
					if (logger != null)
						logger.debug("sendPlayStatus: ltc:"+flvCursor.getLastTC()+" atc:"+timecode);
					
					// A zero-length message with payload length 0 goes out at the final timecode
					// ahead of the play status and stop.
					chunkHeaderValues[0] = 8;
				    chunkHeaderValues[1] = 0;
				    chunkHeaderValues[2] = (int)(timecode & 0xFFFFFFFFL);
					sendSize += StreamUtils.directOutput((byte[])null,chunkHeaderValues, true,
							            				 stream.getSrc(),
							            				 outStream, stream.getRespAMFAudioObj(),
							            				 chunkWorkBuffer, chunkSize);
					sendSize += stream.sendPlayStatus(outStream, timecode, 2, 0, 0);
					
					if (logger != null)
						logger.debug("sendPlayStop: ltc:"+flvCursor.getLastTC()+" atc:"+timecode);
					
					sendSize += stream.sendPlayStop(outStream, timecode, streamName);
					playlistEnd = true;
				}
				else	// send a switch
				{
					long timecode = flvCursor.getLastTC() + flvCursor.getStartTCOffset();
					isPlayStarted = false;
					
					if (logger != null)
						logger.debug("sendPlaySwitch: ltc:"+flvCursor.getLastTC()+" atc:"+timecode);
					
					chunkHeaderValues[0] = 8;
				    chunkHeaderValues[1] = 0;
				    chunkHeaderValues[2] = (int)(timecode & 0xFFFFFFFFL);
					sendSize += StreamUtils.directOutput((byte[])null,chunkHeaderValues, true,
							             				 stream.getSrc(),
							             				 outStream, stream.getRespAMFAudioObj(),
							             				 chunkWorkBuffer, chunkSize);
					sendSize += stream.sendPlayStatus(outStream, timecode, 1, 0, 0);

					// Closing the reader and setting startPlaying makes the next play call create
					// a reader for the new playlistLoc and send a start for it. The
					// absolute-timecode flags make the first packets carry full timecodes.
					if (mediaReader != null)
						mediaReader.close();
					mediaReader = null;

					flvCursor.reset();
					flvCursor.setStartPlaying(true);
					flvCursor.setSendAbsAudioTC(true);
					flvCursor.setSendAbsVideoTC(true);
					flvCursor.setSendAbsBroadcastTC(true);
				}
			}
			// send a stop
			else
			{
				long timecode = flvCursor.getLastTC() + flvCursor.getStartTCOffset();
				isPlayStarted = false;
				
				if (logger != null)
					logger.debug("sendPlayStop: ltc:"+flvCursor.getLastTC()+" atc:"+timecode);
				
				sendSize += stream.sendPlayStop(outStream, timecode, streamName);

				flvCursor.reset();
			}
		}

		return sendSize;
	}

	/**
	 * Looks up a reader for the node's lower-cased extension and initialises it with the storage
	 * path. It opens the file only when open is true, and returns null when the factory has no
	 * reader for that extension.
	 */
	private IMediaReader getMediaReader(PlaylistNode node)
	{
		return getMediaReader(node, false);
	}

	private IMediaReader getMediaReader(PlaylistNode node, boolean open)
	{
		IMediaReader mediaReader = null;
		String ext = node.getStreamExt().toLowerCase();
		mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
		if (mediaReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String currentDirectory = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, stream, node.getStreamExt(), currentDirectory, node.getName());
			if (open)
			{
				mediaReader.open(currentDirectory, node.getName());
			}
		}
		return mediaReader;
	}

	/**
	 * Caches the node's start and stop timecodes, opening a temporary reader only when one is
	 * missing and closing it afterwards. The start is the mode-1 seek result for a positive
	 * playStart, and 0 otherwise. The stop is the mode-4 seek result for
	 * round(playStart)+round(playLen) when playLen is positive, and the file duration otherwise.
	 * For example, start 1500 and stop 4500 give 3000; a negative difference gives 0.
	 */
	private long getNodeDuration(PlaylistNode node)
	{
		long duration = 0;
		
		IMediaReader mediaReader = null;

		if (!node.isStartTCValid())
		{
			long startTime = 0L;
			if (node.getPlayStart() > 0)
			{
				startTime = Math.round(node.getPlayStart());

				if (mediaReader == null)
					mediaReader = getMediaReader(node, true);

				PlaylistSeekResult result = mediaReader == null ? null : mediaReader.seek(startTime, 1);
				if (result != null)
				{
					startTime = result.getResultTimecode();
				}

				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}

			node.setStartTC(startTime);
		}

		if (!node.isStopTCValid())
		{
			long stopTime = 0L;

			// get duration from node
			if (node.getPlayLen() > 0)
			{
				long startTime = 0L;
				if (node.getPlayStart() > 0)
					startTime = Math.round(node.getPlayStart());

				// The stop is measured from the rounded playStart, not from the seek-adjusted
				// start stored above.
				stopTime = startTime + Math.round(node.getPlayLen());

				if (mediaReader == null)
					mediaReader = getMediaReader(node, true);

				PlaylistSeekResult result = mediaReader == null ? null : mediaReader.seek(stopTime, 4);
				if (result != null)
				{
					stopTime = result.getResultTimecode();
				}

				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
			else
			{
				String currentDirectory = stream.getStreams().getAppInstance().getStreamStoragePath();

				if (mediaReader == null)
					mediaReader = getMediaReader(node, true);

				if (mediaReader != null)
					stopTime = mediaReader.getDuration();

				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}

			node.setStopTC(stopTime);
		}

		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Sums the durations of the nodes before nodeLoc and subtracts the node's own start timecode,
	 * so node timecode plus offset gives the playlist-wide timecode. For example, node 0 lasting
	 * 10000 and node 1 starting at 2000 give an offset of 8000, so a node-1 frame at 2000 goes out
	 * at 10000. The node's start timecode must already be set; play sets it just before calling
	 * this.
	 */
	public long getNodeOffset(Playlist playlist, int nodeLoc)
	{
		long offset = 0;

		for(int i = 0; i < nodeLoc; i++)
		{
			offset += getNodeDuration(this.playlist.get(i));
		}

		// adjust for offset
		offset = offset - this.playlist.get(nodeLoc).getStartTC();

		return offset;
	}

	/**
	 * One record per call of play that sent data: the timecode range written, the total bytes, the
	 * buffer time in effect, and whether the call began a start. prevTracker links to the previous
	 * record.
	 */
	class PlaylistTracker
	{
		long totalLen = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerSeq = 0;
		boolean isStart = false;
		int bufferTime = 0;
		PlaylistTracker prevTracker = null;
		public PlaylistTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	};

	/**
	 * Creates the tracker lazily. Within one play call the same tracker is reused, so the isStart
	 * value given at first creation is kept.
	 */
	private PlaylistTracker getSendPlaylistTracker(PlaylistTracker sendPlaylistTracker, boolean isStart)
	{
		if (sendPlaylistTracker == null)
		{
			sendPlaylistTracker = new PlaylistTracker();
			sendPlaylistTracker.isStart = isStart;
		}
		return sendPlaylistTracker;
	}

	/**
	 * Counts start trackers that are still unacknowledged. It walks from the tracker before the
	 * newest one back to the last acknowledged sequence number, inclusive. For example, with a
	 * chain of 9, 8, 7(start), 6(start) and an ack of 6, it counts 7 and 6 and returns 2. With no
	 * acknowledgement, lastTrackerSeq stays -1 and the whole chain is counted. An exception is
	 * logged and the partial count is returned.
	 */
	private int getTrackerStartCount(IMediaStream stream)
	{
		int startCount = 0;

		try
		{
			long lastTrackerSeq = -1;

			if (stream != null)
			{
				String streamStr = "stream"+stream.getSrc();
	
				Client client = (Client)stream.getClient();
				if (client != null) {
					ClientWriteListener clientWriteListener = client.getWriteListener();
					if (clientWriteListener != null)
					{
						ClientResponseTracker clientResponseTracker = clientWriteListener.getLastTracker();
						if (clientResponseTracker != null) {
							PlaylistTracker playlistTracker = (PlaylistTracker)clientResponseTracker.getInfo(streamStr);
							if (playlistTracker != null) {
								lastTrackerSeq = playlistTracker.trackerSeq;
							}
						}
					}
				}
			}

			if (lastSentPlaylistTracker != null)
			{
				PlaylistTracker curTracker = lastSentPlaylistTracker.prevTracker;

				while(curTracker != null && curTracker.trackerSeq >= lastTrackerSeq)
				{
					if (curTracker.isStart)
						startCount++;
					curTracker = curTracker.prevTracker;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("PlaylistPlayer.getTrackerStartCount: "+e.toString());
		}

		return startCount;
	}

	/**
	 * Performs one send step and returns the bytes written. Every exit after enterReader goes
	 * through the playBlock label, so leaveReader and the tracker bookkeeping below still run.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj workAMFObj, AMFObj workAMFVideoObj, AMFObj workAMFDataObj, long[] packetStats)
	{
		int sendSize = 0;
		int videoFilter = -1;
		long maxTCWindow = -1;
		long maxTC = -1;
		long seqCount = -1;
		PlaylistReaderWriteResults writeResults = null;

		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized (this.stream)
		{
			if (flvCursor.isBreakLoop() || !isOpen)
				return 0;
			// Paired with leaveReader after playBlock; the early returns above happen before this
			// call.
			flvCursor.enterReader();
		}

		Client client = (Client)stream.getClient();
		// The chunk size is refreshed from the client on every call, before any output uses it.
		flvCursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		long maxWindow = -1;

		PlaylistTracker sendPlaylistTracker = null;
		ClientWriteListener clientWriteListener = client.getWriteListener();
		String streamStr = "stream"+stream.getSrc();

		PlaylistNode playlistNode = playlist.get(playlistLoc);

		// leaving this block still releases the reader and records the sent data
		playBlock:
		{
			if (playlistNode == null)
				break playBlock;

			// Only created here; opening happens in the locked block below so that shutdown cannot
			// interleave with it.
			if (this.mediaReader == null)
				this.mediaReader = getMediaReader(playlistNode);

			if (this.mediaReader == null)
				break playBlock;

			// Opens the node's file under the lock. A missing file is reported to the client once
			// per node through the sentStreamNotFound flag, and moveToNextFile then skips to the
			// next node, or ends the playlist when this was the last one.
			if (!this.mediaReader.isOpen())
			{
				synchronized (this.stream)
				{
					if (flvCursor.isBreakLoop() || !isOpen)
						break playBlock;
					flvCursor.reset();

					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					String currentDirectory = appInstance.getStreamStoragePath();
					try
					{
						this.mediaReader.open(currentDirectory, playlistNode.getName());

						flvCursor.setStartPlaying(true);
						if (!this.mediaReader.isOpen() && !playlistNode.isSentStreamNotFound())
						{
							sendSize += this.stream.sendStreamNotFound(playlistNode.getName());
							playlistNode.setSentStreamNotFound(true);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("play: error opening file (" + currentDirectory +"/"+playlistNode.getName()+ "): " + e.toString());
						e.printStackTrace();
					}

					// maybe play the next file
					if (!this.mediaReader.isOpen())
					{
						sendSize += moveToNextFile(outStream, playlistNode);
						break playBlock;
					}
				}
			}

			// The shared write control is reset each call; the filters and maxTC are set again
			// below before any writePackets.
			PlaylistWriteControl videoWC = flvCursor.getWriteControl();
			videoWC.reset();
			int bufferTime = 0;

			writeResults = flvCursor.getWriteResults();

			FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
			boolean isFastPlay = fastPlaySettings != null;
			
			boolean sendReset = playlistNode.getPlayReset()>1;

			boolean forcePut = this.stream.getClient().getProtocol() == 1;
			
			// Burst-marker capability is evaluated once per player. With
			// enableDynamicStreamMarkers off, isBurstCapable stays false and no markers are
			// written.
			if (checkStreamProperties) {
				if (enableDynamicStreamMarkers) {
					isBurstCapable = isBurstCapable(this.stream);
				}
				if (isBurstCapable) {
					WMSLoggerFactory.getLogger(null).info("PlaylistPlayer.play["+stream.getContextStr()+"]: Dynamic Stream Markers are on.");
				}
				checkStreamProperties = false;
			}
			
			// Takes any pending switch request. A playTransition of 10 stops the current node
			// without advancing and ends the playlist.
			PlaylistSwitch curPlayListSwitch = playListSwitch.getAndSet(null);
			if (curPlayListSwitch != null && curPlayListSwitch.playTransition == 10) {
				sendSize += moveToNextFile(outStream, playlistNode, false);
				playlistEnd = true;
				break playBlock;
			}
			if (curPlayListSwitch != null) {
				System.out.println("PlaylistSwitch: "+curPlayListSwitch.toString());
				
				// The target file is opened in a separate reader; if it cannot be created, the
				// current file keeps playing.
				IMediaReader switchMediaReader = null;
				{
					PlaylistNode switchPlaylistNode = new PlaylistNode();
					switchPlaylistNode.setName(curPlayListSwitch.name);
					switchPlaylistNode.setStreamExt(curPlayListSwitch.ext);
					switchMediaReader = getMediaReader(switchPlaylistNode,true);
				}
				if (switchMediaReader != null) {
					
					long curAudioTC = flvCursor.getLastTC();
					long curVideoTC = flvCursor.getLastVideoTC();
					
					// When no audio has been sent yet, the new reader simply replaces the current
					// one and the new file plays from the position the new reader opened at.
					if (curAudioTC <= 0) {
						System.out.println("PlaylistSwitch: at zero");

						playlistNode.setName(curPlayListSwitch.name);
						playlistNode.setStreamExt(curPlayListSwitch.ext);
						if (mediaReader != null) {
							mediaReader.close();
						}
						mediaReader = switchMediaReader;
						switchMediaReader = null;
						
					} else {

						boolean seekFailed = false;
						
						// Audio has gone out but no video yet, so there is no video timecode to
						// align to; the switch is abandoned.
						if (curAudioTC > 0 && curVideoTC <= 0) {
							seekFailed = true;
						}
						
						PlaylistSeekResult result = null;
						if (!seekFailed) {
							long seekTime = curVideoTC;
							if (logger != null)
								logger.debug("PlaylistSwitch: seek: "+seekTime);
							// Seeks the new file in mode 2 to the current video timecode, writes
							// the old file up to the video timecode that seek found, then swaps
							// readers at the found video position and tells the client. For
							// example, at video 12000 with the seek landing at 12400, the old file
							// is written to 12400 before the switch.
							result = switchMediaReader.seek(seekTime, 2);
							if (result == null)
								seekFailed = true;
							else {
								IMediaReaderStreamPosition switchQTime = result.getVideoStreamPos();
								if (switchQTime == null)
									seekFailed = true;
								else {
									long switchedVideoTc = result.getResultVideoTimecode();
									
									if (logger != null)
										logger.debug("PlaylistSwitch: video: "+curVideoTC+":"+switchedVideoTc);
									
									videoWC.setMaxTC(switchedVideoTc);
									sendSize += mediaReader.writePackets(stream, outStream, 
																		workAMFObj, workAMFVideoObj, workAMFDataObj, 
																		flvCursor, videoWC, writeResults, packetStats,
																		fastPlaySettings,sendReset);
									flvCursor.incSendSeqCount();
									
									 // A reduced video filter was used, so the cursor waits for a
									 // key frame before sending video again.
									 if (videoWC.getVideoFilter()!=7)
										 flvCursor.setWaitForKeyFrame(true);
									
									if (flvCursor.isDelayedFillBuffer())
										flvCursor.setDelayedFillBuffer(false);
									
									if (logger != null)
										logger.debug("PlaylistSwitch: do switch");
									
									playlistNode.setName(curPlayListSwitch.name);
									playlistNode.setStreamExt(curPlayListSwitch.ext);
									if (mediaReader != null) {
										mediaReader.close();
									}
									mediaReader = switchMediaReader;
									switchMediaReader = null;
									
									mediaReader.setStreamPosition(switchQTime);
									
									this.stream.sendVODPlaySwitch(outStream, curPlayListSwitch.name, switchedVideoTc);
									
									flvCursor.resetSampleDesc();
								}
							}
						}
						
					}
					
				}
				
				// Closes the switch reader on every path where it was not taken over.
				if (switchMediaReader != null) {
					switchMediaReader.close();
					switchMediaReader = null;
				}

			}
				
			// Key-frame position found by a seek; phase1 uses it to write a generated key frame
			// before the regular packets.
			IMediaReaderStreamPosition seekKeyFrameStreamPos = null;
			
			// phase1 is true when this call fills the buffer, and phase2 is set after that fill.
			// playToEnd is set when the node's playLen is exactly 0: then no timed window is sent
			// and the complete and stop messages follow at once.
			boolean phase1 = false;
			boolean phase2 = false;
			boolean playToEnd = false;
			
			if (flvCursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (flvCursor.isBreakLoop() || !isOpen)
						break playBlock;

					flvCursor.setFastPlaySettings(fastPlaySettings);
					
					// Sent once after reset(true) flagged a playlist reset.
					if (flvCursor.isPlaylistReset())
					{
						sendSize += this.stream.sendPlayReset(outStream, playlistNode.getName());
						flvCursor.setPlaylistReset(false);
					}
					
					long startTime = 0L;
					long endTime = -1;
					
					int seekType = flvCursor.getSeekType();
					switch(seekType)
					{
						case SEEKTYPE_NONE:
							// Seeks when playStart is positive or the node reports zero duration.
							// A null result rewinds the reader and starts at 0.
							if (playlistNode.getPlayStart() > 0 || playlistNode.getDuration() == 0)
							{
								startTime = Math.round(playlistNode.getPlayStart());
								long t2 = System.currentTimeMillis();
								PlaylistSeekResult result = this.mediaReader.seek(startTime, 1);
								long t3 = System.currentTimeMillis();
								if (result == null)
								{
									startTime = 0;
									mediaReader.rewind();
								}
								else
								{
									IMediaReaderStreamPosition videoStreamPos = null;
									// The seek target decides which timecode and position to use.
									// Target 1 prefers the valid video key-frame position and
									// falls back to the general one; targets 3 and 4 use the
									// general position and keep the video position for the
									// generated key frame.
									switch (flvCursor.getSeekTarget())
									{
										case 1:		// video key frame
											videoStreamPos = result.getVideoStreamPos();
											if (videoStreamPos == null || !videoStreamPos.isValid())
											{
												startTime = result.getResultTimecode();
												mediaReader.setStreamPosition(result.getStreamPos());
											}
											else
											{
												startTime = result.getResultVideoTimecode();
												mediaReader.setStreamPosition(result.getVideoStreamPos());
											}
											
											if (playlistNode.getPlayLen() == 0) {
												seekKeyFrameStreamPos = videoStreamPos;
											}
											break;
										case 3:		// audio
											startTime = result.getResultTimecode();
											seekKeyFrameStreamPos = result.getVideoStreamPos();
											mediaReader.setStreamPosition(result.getStreamPos());
											break;
										case 4:		// enhanced
											startTime = result.getResultTimecode();
											seekKeyFrameStreamPos = result.getVideoStreamPos();
											mediaReader.setStreamPosition(result.getStreamPos());
											break;
									}
								}
								if (logger != null)
									logger.debug("play seek("+(t3-t2)+"): "+startTime);
								
								flvCursor.setSeekReqLocation(startTime);
								flvCursor.setSeekResLocation(startTime);
							}

							flvCursor.setFillBuffer(true);
							// Must be stored before getNodeOffset below, which subtracts this
							// node's start timecode.
							playlistNode.setStartTC(startTime);

							// -1 means no end limit. A positive playLen replaces it with the
							// mode-4 seek result for the end of the play range.
							flvCursor.setEndTC(-1);
							// get duration from node
							if (playlistNode.getPlayLen() > 0)
							{
								long stopTime = 0;

								long seekStartTime = 0L;
								if (playlistNode.getPlayStart() > 0)
									seekStartTime = Math.round(playlistNode.getPlayStart());

								stopTime = seekStartTime + Math.round(playlistNode.getPlayLen());

								PlaylistSeekResult result = this.mediaReader.seek(stopTime, 4);
								if (result != null)
								{
									stopTime = result.getResultTimecode();
								}

								flvCursor.setEndTC(stopTime);
								playlistNode.setStopTC(stopTime);
							}
							else if (playlistNode.getPlayLen() == 0)
							{
								playToEnd = true;
							}

							flvCursor.setSendAbsVideoTC(true);
							flvCursor.setSendAbsBroadcastTC(true);
							flvCursor.setSendAbsAudioTC(true);
							
							// Converts node timecodes to playlist-wide ones; fast play settings
							// receive the same start and offset.
							flvCursor.setStartTCOffset(getNodeOffset(playlist, playlistLoc));
							
							// update fast play settings with proper starting frame and offset
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTime);
								fastPlaySettings.setStartTCOffset(flvCursor.getStartTCOffset());
							}
							
							// A new node is starting while the previous one is still marked as
							// started, so its stop is sent and logged first.
							if (isPlayStarted) {
								PlaylistNode prevNode = flvCursor.getNode();
								if (prevNode != null) {
									sendSize += this.stream.sendPlayStop(outStream,-1,prevNode.getName());
									
									setLoggingNode(prevNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "stop", 200, prevNode.getName());
									clearLoggingNode();
									stream.notifyActionStop();
								}
								isPlayStarted = false;
							}

							long outputStartTime = startTime + flvCursor.getStartTCOffset();
							sendSize += this.stream.sendPlayStart(outStream, playlistNode.getName(), !flvCursor.isFirstStream(), outputStartTime, flvCursor.getSeekTypes());
							
							isPlayStarted = true;
							
							break;
						// Uses the position internalSeek stored and clamps both the node timecode
						// and the absolute timecode at 0. For example, an offset of -2000 and a
						// start of 1000 give -1000, so start becomes 2000 and the absolute start
						// is 0.
						case SEEKTYPE_SEEK:
						{
							startTime = flvCursor.getSeekResLocation();
							seekKeyFrameStreamPos = flvCursor.getSeekVideoStreamPos();
							// keep the start time from going negative
							if (startTime < 0L)
								startTime = 0;
							if (startTime + flvCursor.getStartTCOffset() < 0)
								startTime = -flvCursor.getStartTCOffset();

							outputStartTime = startTime + flvCursor.getStartTCOffset();
							
							// update fast play settings with proper starting frame and offset
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTime);
								fastPlaySettings.setStartTCOffset(flvCursor.getStartTCOffset());
							}

							sendSize += this.stream.sendPlaySeek(outStream, flvCursor.getSeekReqLocation(), outputStartTime, playlistNode.getName(), flvCursor.getSeekTypes());
							
							isPlayStarted = true;
							
							break;
						}
						// Same clamping as a seek, but the client receives an unpause notification
						// instead of a seek notification.
						case SEEKTYPE_UNPAUSE:
							startTime = flvCursor.getSeekResLocation();
							seekKeyFrameStreamPos = flvCursor.getSeekVideoStreamPos();
							// keep the start time from going negative
							if (startTime < 0L)
								startTime = 0;
							if (startTime + flvCursor.getStartTCOffset() < 0)
								startTime = -flvCursor.getStartTCOffset();

							// update fast play settings with proper starting frame and offset
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTime);
								fastPlaySettings.setStartTCOffset(flvCursor.getStartTCOffset());
							}

							sendSize += this.stream.sendUnpauseNotify(outStream, startTime + flvCursor.getStartTCOffset(), playlistNode.getName(), flvCursor.getSeekTypes());
							
							isPlayStarted = true;
							
							break;
					}

					// The play action and log event fire for a plain start, or when no seek type
					// was recorded, but not for a seek or unpause alone.
					List<Integer> seekTypes = flvCursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
					{
						stream.notifyActionPlay(playlistNode.getName(), playlistNode.getPlayStart(), playlistNode.getPlayLen(), playlistNode.getPlayReset());
						stream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue("x-spos", new Long(startTime));
						setLoggingNode(playlistNode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 200, playlistNode.getName());
						clearLoggingNode();
					}

					if (!client.isConnected())
						break playBlock;

					// A zero client buffer time switches to smaller fill and send windows: 1000,
					// 1000 and 500 in place of the configured values.
					minBufferSizeActive = minBufferSize;
					tcWindowSendActive = tcWindowSend;
					tcWindowUpdateActive = tcWindowUpdate;

					int testBufferTime = this.getBufferTime(false);
					if (testBufferTime <= 0)
					{
						minBufferSizeActive = 1000;
						tcWindowSendActive = 1000;
						tcWindowUpdateActive = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug("Switch to zero buffer settings");
					}

					// The cursor's timecodes, sample descriptions and codec configs are reset to
					// the new start, so the writers begin fresh from startTime.
					flvCursor.setLastAudioWasZero(false);
					flvCursor.resetPacketCounts();
					flvCursor.setNode(playlistNode);
					flvCursor.setLastAudioTC(startTime);
					flvCursor.setLastVideoTC(startTime);
					flvCursor.setLastBroadcastTC(startTime);
					flvCursor.setLastVideoFastTC(startTime);
					flvCursor.setLastTC(startTime);
					flvCursor.setStartTC(startTime);
					flvCursor.setFirstStream(false);
					flvCursor.setSeekType(SEEKTYPE_NONE);
					flvCursor.clearSeekTypes();
					flvCursor.setDelayedFillBuffer(false);
					flvCursor.setWaitForKeyFrame(false);
					flvCursor.setForceVideoTC(-1);
					flvCursor.setLastSendBufferTime(0);
					flvCursor.setSendSeqCount(0);
					flvCursor.setAudioSampleDesc(-1);
					flvCursor.setVideoSampleDesc(-1);
					flvCursor.setLastAudioCodecConfig(null);
					flvCursor.setLastVideoCodecConfig(null);
					
					playlistEnd = false;
					
					// The start tracker marks where this start begins; acknowledgements older than
					// trackerStartSeq are then treated as belonging to an earlier start.
					sendPlaylistTracker = getSendPlaylistTracker(sendPlaylistTracker,true);
					trackerStartSeq = sendPlaylistTracker.trackerSeq;

					mediaReader.startPlayback();
					
					// send zero length packet for client audio
					if (flvCursor.isSendAbsAudioTC())
					{
						if (!isFastPlay && this.stream.isReceiveAudio())
						{
							int chunkSize = flvCursor.getWriteControl().getChunkSize();
							checkWorkBuffer(chunkSize);
						    this.chunkHeaderValues[0] = 8;
						    this.chunkHeaderValues[1] = 0;
						    // The node timecode is truncated to 32 bits, then offset to the
						    // absolute timecode and clamped at 0.
						    this.chunkHeaderValues[2] = (int)(startTime & 0xFFFFFFFFL);
						    this.chunkHeaderValues[2] += flvCursor.getStartTCOffset();
						    if (this.chunkHeaderValues[2] < 0)
						    	this.chunkHeaderValues[2] = 0;
						    int size = StreamUtils.directOutput((byte[])null,this.chunkHeaderValues, true,
										                        stream.getSrc(),
										                        outStream, workAMFObj,
										                        chunkWorkBuffer, chunkSize);
							sendSize += size;
							writeResults.incAudioPackets();
						}
						
						flvCursor.setLastAudioTC(startTime);
						flvCursor.setSendAbsAudioTC(false);
					}
					
					// write out the metadata
					if (!isFastPlay)
					{
						long metaTimecode = startTime + flvCursor.getStartTCOffset();
						if (metaTimecode < 0)
							metaTimecode = 0;
						sendSize += sendMetadata(outStream, packetStats, workAMFDataObj, metaTimecode);
					}

					// The buffer time is capped by the client's maximum when that maximum is
					// positive: 10000 with a maximum of 3000 becomes 3000. The stored value is
					// later compared against new readings to detect growth.
					synchronized(bufferTimeObj)
					{
						bufferTime = getBufferTime(false);
						int needsMaxBufferTime = client.getMaximumSetBufferTime();
						if (needsMaxBufferTime > 0 && bufferTime > needsMaxBufferTime)
							bufferTime = needsMaxBufferTime;
						flvCursor.setLastSendBufferTime(bufferTime);
					}

					// write out the first part of the stream to fill the client buffer
					if (flvCursor.isFillBuffer())
					{
						videoWC.setVideoFilter(7);
						videoWC.setAudioFilter(false);
						if (this.stream.isPlaying() && !playToEnd) {
							maxWindow = Math.max(bufferTime,minBufferSizeActive);
							maxTC = startTime + maxWindow;
							if (flvCursor.getEndTC() >= 0 && maxTC > flvCursor.getEndTC())
							{
								maxTC = flvCursor.getEndTC();
								if (maxTC > 0)
									maxTC--;
							}
							if (maxTC > startTime + tcMaxSend)
								maxTC = startTime + tcMaxSend;
							videoWC.setMaxTC(maxTC);
						}
						else {
							// Paused or single-frame playback sends no timed data and skips audio.
							videoWC.setMaxTC(0);
							videoWC.setSkipAudio(true);
						}
						
						
						// A play-time seek while playing defers the fill to the next call through
						// delayed fill, and asks the client to go idle immediately.
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
						{
							videoWC.setMaxTC(0);
							videoWC.setSkipAudio(true);
							flvCursor.setDelayedFillBuffer(true);
							((Client)this.stream.getClient()).setImmediateIdle(true);
						}
					}

					phase1 = flvCursor.isFillBuffer();
				}
			}

			// Runs outside the lock. The real start time and timecode recorded here anchor the
			// clock-driven window of later calls.
			if (phase1)
			{
				flvCursor.setRealStartTC(flvCursor.getStartTC());
				flvCursor.setRealStartTime(System.currentTimeMillis());
			
				videoFilter = videoWC.getVideoFilter();
				maxWindow = 0;
				maxTC = videoWC.getMaxTC();

				seqCount = flvCursor.getSendSeqCount();

				IMediaReaderStreamPosition tmpStreamPos = this.mediaReader.getStreamPosition();

				boolean keyFrameSeeked = false;
				
				if (seekKeyFrameStreamPos != null && seekKeyFrameStreamPos.isValid())
					keyFrameSeeked = true;
				
				// Writes a generated key frame from the seek's key-frame position with maxTC 0 and
				// a forced video timecode, then restores the reader position and maxTC. Only the
				// enhanced target (4) skips waiting for the next real key frame.
				if (keyFrameSeeked)
				{
					mediaReader.setStreamPosition(seekKeyFrameStreamPos);
					videoWC.setMaxTC(0);
					flvCursor.setForceVideoTC(flvCursor.getStartTC());
					flvCursor.setSeekStartStreamPos(tmpStreamPos);
					sendSize += mediaReader.writeGeneratedKeyFrame(stream, outStream, workAMFObj, workAMFVideoObj, workAMFDataObj, flvCursor, videoWC, writeResults, packetStats, fastPlaySettings, sendReset);
					videoWC.setSkipAudio(false);
					flvCursor.setSeekStartStreamPos(null);
					mediaReader.setStreamPosition(tmpStreamPos);
					videoWC.setMaxTC(maxTC);

					if (flvCursor.getSeekTarget() == 4)
						flvCursor.setWaitForKeyFrame(false);
					else
						flvCursor.setWaitForKeyFrame(true);
				}

				// Regular packets are written unless a key frame was just generated and maxTC is
				// 0; in that case only a zero-length packet from sendZeroLengthPacket follows.
				if (!keyFrameSeeked || (keyFrameSeeked && maxTC > 0))
				{
					sendSize += mediaReader.writePackets(stream, outStream, workAMFObj, workAMFVideoObj, workAMFDataObj, flvCursor, videoWC, writeResults, packetStats,
														 fastPlaySettings,sendReset);
					videoWC.setSkipAudio(false);
				}
				else if (keyFrameSeeked && maxTC == 0)
				{
					sendSize += mediaReader.sendZeroLengthPacket(9,0,false,stream,outStream,workAMFVideoObj,flvCursor,videoWC,writeResults,packetStats,false);
				}

				// While the fill is delayed, the send count is not advanced, so the next call
				// restarts the unthrottled sends.
				if (!flvCursor.isDelayedFillBuffer())
					flvCursor.incSendSeqCount();

				phase2 = true;
			}

			if (flvCursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (flvCursor.isBreakLoop() || !isOpen)
						break playBlock;

					// When the fill produced exactly one audio packet and playback is paused or
					// single-frame, extra zero-length packets are sent, plus control bytes when
					// paused.
					if (phase2 && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || playToEnd))
					{
						int chunkSize = flvCursor.getWriteControl().getChunkSize();
						checkWorkBuffer(chunkSize);

						if (!isFastPlay && this.stream.isReceiveAudio())
						{
							this.chunkHeaderValues[0] = 8;
						    this.chunkHeaderValues[1] = 0;
						    this.chunkHeaderValues[2] = 0;
							int size = StreamUtils.directOutput((byte[])null,this.chunkHeaderValues, false,
									            				stream.getSrc(),
									            				outStream, workAMFObj,
									            				chunkWorkBuffer, chunkSize);
							sendSize += size;
						}
						
						// send a zero length video packet so playback starts right away
						if (writeResults.getVideoPackets() > 0) {
							if (this.stream.isReceiveVideo()) {
								sendSize += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outStream, workAMFVideoObj, flvCursor, videoWC, writeResults, packetStats, false);
							}
						}
						
						if (!this.stream.isPlaying())
							sendSize += stream.sendControlBytes(1, outStream);
					}

					// Clearing the start flags sends later calls down the windowed path.
					flvCursor.setFillBuffer(false);
					flvCursor.setStartPlaying(false);

					// Single-frame playback is complete: log the stop once, send the complete
					// status and stop at the absolute last timecode, and end the playlist.
					if (playToEnd)
					{
						isPlayStarted = false;
						
						long timecode = flvCursor.getLastTC() + flvCursor.getStartTCOffset();

						if (stream.isSendPlayStopLogEvent())
						{
							setLoggingNode(playlistNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "stop", 200, playlistNode.getName());
							clearLoggingNode();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}

						sendSize += this.stream.sendPlayStatus(outStream, timecode, 2, 0, 0);
						sendSize += this.stream.sendPlayStop(outStream, timecode, playlistNode.getName());

						flvCursor.reset();
						playlistEnd = true;
					}
					else if (writeResults.isHitEnd())
					{
						sendSize += moveToNextFile(outStream, playlistNode);
					}
				}
			}

			// Windowed path, only on calls that did no fill while the playlist has not ended. A
			// paused stream sends nothing.
			if (!phase1 && !playlistEnd)
			{
				int bufferRemaining = 0;
				boolean reachedEnd = false;
				int testBufferTime = 0;

				synchronized (this.stream)
				{
					if (flvCursor.isBreakLoop() || !isOpen)
						break playBlock;

					if (!this.stream.isPlaying())
						break playBlock;

					// get a new buffer time in case it has changed
					synchronized(bufferTimeObj)
					{
						testBufferTime = getBufferTime(false);
						int needsMaxBufferTime = client.getMaximumSetBufferTime();
						if (needsMaxBufferTime > 0 && testBufferTime > needsMaxBufferTime)
							testBufferTime = needsMaxBufferTime;
						bufferRemaining = flvCursor.getLastSendBufferTime();
						flvCursor.setLastSendBufferTime(testBufferTime);
					}

					long nowTime = System.currentTimeMillis();

					int ackBufferSize = Math.max(minBufferSizeActive, testBufferTime);
					int bumpReason = 0;
					
					long realWindow = 0;
					
					// A pending delayed fill, or a buffer time larger than before, sets the send
					// count back to 0, so the next behindSendSeqCount sends go out unfiltered.
					if (flvCursor.isDelayedFillBuffer() || testBufferTime > bufferRemaining)
					{
						flvCursor.setSendSeqCount(0);
						if (testBufferTime > bufferRemaining)
							bumpReason = 1;
					}
					
					// Milliseconds since the real start, minus the timecode already sent past the
					// start, plus the buffer size. For example, 10000 ms elapsed, 9000 sent and a
					// 3000 buffer give 4000, so maxWindow is 1000.
					realWindow = nowTime-flvCursor.getRealStartTime()-(flvCursor.getLastTCAdj()-flvCursor.getStartTC()) + ackBufferSize;
					long realBehind = 0;
					int ackBufferLast = 0;
					boolean dropAudio = false;
					boolean disableSendCurrent = false;
					videoFilter = 7;
					
					maxWindow = realWindow - ackBufferSize;
					
					// The last tracker the client acknowledged for this stream; the lag estimate
					// and the filters depend on it.
					PlaylistTracker playlistTracker = null;
					ClientResponseTracker clientResponseTracker = clientWriteListener.getLastTracker();
					if (clientResponseTracker != null) {
						
						playlistTracker = (PlaylistTracker)clientResponseTracker.getInfo(streamStr);
						if (playlistTracker != null) {
							
							// Walks the unacknowledged trackers, taking the largest buffer time
							// among them and counting start trackers. It cuts the chain at the
							// first tracker older than the acknowledged one, which keeps the chain
							// short.
							ackBufferLast = lastSentPlaylistTracker.bufferTime;
							PlaylistTracker ackTracker = lastSentPlaylistTracker.prevTracker;
							PlaylistTracker foundPlaylistTracker = null;
							
							int foundCount = 0;
							
							boolean foundReset = false;
							// The acknowledgement predates the current start, so the start tracker
							// found in the chain stands in for it.
							if (playlistTracker.trackerSeq < trackerStartSeq) {
								foundReset = true;
							}
							
							while(ackTracker != null) {
								if (ackTracker.bufferTime > ackBufferLast)
									ackBufferLast = ackTracker.bufferTime;
								
								if (ackTracker.trackerSeq < playlistTracker.trackerSeq) {
									ackTracker.prevTracker = null;
									break;
								}
								
								if (foundReset && ackTracker.trackerSeq == trackerStartSeq)
									foundPlaylistTracker = ackTracker;
								
								if (ackTracker.isStart)
									foundCount++;
								
								ackTracker = ackTracker.prevTracker;
							}
							
							if (foundPlaylistTracker != null)
								playlistTracker = foundPlaylistTracker;
							
							// Estimates the client's position by interpolating the acknowledged
							// tracker's timecode range by bytes sent over size. For example, range
							// 1000–2000 with 300 of 600 bytes gives 1500, and behind = 9000 − 1500
							// − 3000 − 2000 = 2500.
							if (playlistTracker.trackerSeq >= trackerStartSeq) {
								long tcSent = clientResponseTracker.getSent();
								long tcSize = clientResponseTracker.getSize();
								long curTC = playlistTracker.firstTC + ((playlistTracker.lastTC - playlistTracker.firstTC) * tcSent)/tcSize;
								long behind = (lastSentPlaylistTracker.lastTC - curTC) - ackBufferLast - tcWindowSendActive;
								realBehind = behind;
								long maxBehind = Math.max(behindDropAudio, behindDropKFrames);
								// Two or more unacknowledged starts, or a lag beyond the larger
								// audio/key-frame threshold, stop this call from sending its
								// window.
								if (foundCount >= 2 || behind > maxBehind) {
									disableSendCurrent = true;
								}
								
								// After the first send, the lag picks the filter. With the
								// defaults 1000/2000/3000, a lag of 2500 selects filter 1, and
								// 3500 selects 0 and also drops audio.
								if (flvCursor.getSendSeqCount() > 1)
								{
									dropAudio = (behind > behindDropAudio);
									if (behind > behindDropKFrames)
										videoFilter = 0;
									else if (behind > behindDropPFrames)
										videoFilter = 1;
									else if (behind > behindDropDFrames)
										videoFilter = 3;
									else
										videoFilter = 7;
								}
							}
						
						}
						
					}
					
					if (lastTCFilter != videoFilter)
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug("Filter["+streamStr+"]: filter:("+lastTCFilter+"-"+videoFilter+") offset:"+realBehind+" bufferTime:"+ackBufferLast);
					
					// Fast play, disabled throttling, or the first behindSendSeqCount sends
					// override any filtering.
					if (isFastPlay || disableLowBandwidthThrottling || flvCursor.getSendSeqCount() < behindSendSeqCount)
					{
						videoFilter = 7;
						dropAudio = false;
					}
					
					// Receive-rate values of -2 and -3 from the stream lower the filter further;
					// -3 also makes the cursor wait for a key frame.
					int lastPingRate = stream.getReceiveVideoFPS();
					if (lastPingRate < -1) {
						if (lastPingRate == -2 && videoFilter == 7) {
							videoFilter = 3;
						}
						else if (lastPingRate == -3 && (videoFilter == 7 || videoFilter == 3)) {
							videoFilter = 1;
							flvCursor.setWaitForKeyFrame(true);
						}
					}

					videoWC.setVideoFilter(videoFilter);
					videoWC.setAudioFilter(dropAudio);
					
					lastTCFilter = videoFilter;

					// Reads the filter back from the write control for the debug output.
					videoFilter = videoWC.getVideoFilter();

					seqCount = flvCursor.getSendSeqCount();
					maxTCWindow = realWindow;
									
					if (flvCursor.isBreakLoop() || !isOpen)
						break playBlock;
					
					// Throttled mode: it sends nothing when realWindow is below
					// -tcWindowUpdateActive, raises the window to at least tcWindowSendActive, and
					// caps it at tcMaxSend.
					if (isThrottled)
					{
						if (realWindow < -tcWindowUpdateActive)
						{
							break playBlock;
						}

						if (realWindow < tcWindowSendActive)
							realWindow = tcWindowSendActive;

						if (disableSendCurrent)
						{
							// Rebases the clock so that the next call's realWindow works out to
							// just the milliseconds elapsed since now, which drops the accumulated
							// backlog.
							flvCursor.setRealStartTime(nowTime - (flvCursor.getLastTCAdj() - flvCursor.getStartTC()) + ackBufferSize);					
							break playBlock;
						}
						
						if (realWindow > tcMaxSend)
							realWindow = tcMaxSend;
					}
					else
						realWindow = tcWindowSendActive;

					// The send limit is the last sent timecode plus the window, clipped to
					// endTC-1, in which case the node is marked as reaching its end.
					maxTC = flvCursor.getLastTCAdj() + realWindow;

					if (flvCursor.getEndTC() >= 0 && maxTC > flvCursor.getEndTC())
					{
						reachedEnd = true;
						maxTC = flvCursor.getEndTC();
						if (maxTC > 0)
							maxTC--;
					}
				
					videoWC.setMaxTC(maxTC);
				}

				sendBurstStart(outStream, stream);
				long tmpSendSize = mediaReader.writePackets(stream,
															outStream,
															workAMFObj, workAMFVideoObj, workAMFDataObj,
															flvCursor, videoWC, writeResults,
															packetStats,
															fastPlaySettings,sendReset);
				sendBurstEnd(outStream, stream);
				sendSize += tmpSendSize;
				flvCursor.incSendSeqCount();

				if (videoWC.getVideoFilter() != 7)
				{
					flvCursor.setWaitForKeyFrame(true);
				}
				
				if (flvCursor.isDelayedFillBuffer())
				{
					flvCursor.setDelayedFillBuffer(false);
				}

				// move on to the next node once the end of this one was reached
				synchronized (this.stream)
				{
					if (flvCursor.isBreakLoop() || !isOpen)
						break playBlock;

					if (reachedEnd)
						writeResults.setHitEnd(true);

					// When a node ends without a known stop timecode, its last sent timecode
					// becomes the stop (unless maxTC was 0) before moving to the next node.
					if (writeResults.isHitEnd())
					{
						if (videoWC.getMaxTC() != 0 && !playlistNode.isStopTCValid())
						{
							playlistNode.setStopTC(flvCursor.getLastTC());
						}
						sendSize += moveToNextFile(outStream, playlistNode);
					}
				}
			}
		}

		synchronized (this.stream)
		{
			flvCursor.leaveReader();
		}
				
		if (sendSize > 0 && logger != null)
		{
			String debugStr = "";

			debugStr += "filter:"+videoFilter;
			debugStr += " throttleWindow:"+maxTCWindow;
			debugStr += " frontWindow:"+maxWindow+"["+behindDropDFrames+":"+behindDropPFrames+":"+behindDropKFrames+":"+behindDropAudio+"]";
			debugStr += " seq:"+seqCount+"["+behindSendSeqCount+"]";

			logger.debug("send: size:"+sendSize + " ltc:"+flvCursor.getLastTC()+" atc:"+(flvCursor.getLastTC() + flvCursor.getStartTCOffset()));
			logger.debug(debugStr);
		}

		// Records this call's bytes and timecode range in a tracker, pushes it onto the chain, and
		// attaches it to the pending client tracker under "stream"+src. Later acknowledgements
		// return it through getLastTracker.
		if (writeResults != null && sendSize > 0)
		{
			sendPlaylistTracker = getSendPlaylistTracker(sendPlaylistTracker,false);
			sendPlaylistTracker.totalLen = sendSize;
			sendPlaylistTracker.firstTC = writeResults.getFirstTC();
			sendPlaylistTracker.lastTC = writeResults.getLastTC();
			sendPlaylistTracker.bufferTime = flvCursor.getLastSendBufferTime();
			sendPlaylistTracker.prevTracker = lastSentPlaylistTracker;
			lastSentPlaylistTracker = sendPlaylistTracker;

			clientWriteListener.getPendingTracker().putInfo(streamStr, sendPlaylistTracker);
		}

		return sendSize;
	}

	/**
	 * Moves the reader to a playlist-wide timecode and records the result in the cursor; the next
	 * play call sends the seek or unpause notification and refills the buffer.
	 */
	private void internalSeek(long timecode, int mode) {
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;
		
		PlaylistNode playlistNode = playlist.get(playlistLoc);
		if (playlistNode == null)
			return;
		
		synchronized(stream)
		{
			
			// Play-time seeks and unpauses are refused with an "Insufficient Bandwidth" warning
			// while too many starts remain unacknowledged.
			if (mode == 1 || mode == 2) {
				if (maxPendingSeekRequests>0) {
					int seekReqPending = getTrackerStartCount(stream);
					if (seekReqPending > maxPendingSeekRequests) {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn("Insufficient Bandwidth"+" ["+seekReqPending+","+maxPendingSeekRequests+"]", stream, "stream", "seek", 500, playlistNode.getName());
						return;
					}
				}
			}
			
			long totalTimecode = timecode;
			int playlistNodes = playlist.size();
			// Maps the playlist timecode onto a node. With durations 10000, 5000 and 8000, a
			// timecode of 12000 passes node 0 (stop 10000) and lands in node 1 at 2000. Timecodes
			// past the end fall into the last node.
			if (playlistNodes > 1)
			{
				long playlistNodeStartTimecode = 0;
				long playlistNodeStopTimecode = 0;
				int playlistNodeLoc = -1;
				for(int poffset = 0; poffset < playlistNodes; poffset++)
				{
					playlistNodeStopTimecode += getNodeDuration(playlist.get(poffset));
					if (timecode <= playlistNodeStopTimecode || poffset == playlistNodes-1)
					{
						timecode -= playlistNodeStartTimecode;
						playlistNodeLoc = poffset;
						break;
					}
					playlistNodeStartTimecode += (playlistNodeStopTimecode-playlistNodeStartTimecode);
				}
				
				// A different node closes the current reader; the new node's reader is created
				// below.
				if (playlistLoc != playlistNodeLoc)
				{
					if (mediaReader != null)
						mediaReader.close();
					mediaReader = null;
					playlistLoc = playlistNodeLoc;
					playlistNode = playlist.get(playlistLoc);
				}
			}
	
			if (this.mediaReader == null)
				this.mediaReader = getMediaReader(playlistNode);
	
			if (this.mediaReader == null)
				return;
	
			if (!this.mediaReader.isOpen())
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String currentDirectory = appInstance.getStreamStoragePath();
				try
				{
					mediaReader.open(currentDirectory, playlistNode.getName());
					flvCursor.setStartPlaying(true);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("seek: error opening file (" + currentDirectory +"/"+playlistNode.getName()+ "): " + e.toString());
				}
			}

			if (mediaReader.isOpen())
			{
				// Flags the cursor as seeking and interrupted while the reader is repositioned.
				flvCursor.setSeeking(true);
				flvCursor.setInterruptPlay();

				if (!playlistNode.isStartTCValid())
				{
					getNodeDuration(playlistNode);
				}

				// set location of the reader
				long searchFor = timecode + playlistNode.getStartTC();
				long found = searchFor;
				IMediaReaderStreamPosition seekPos = null;
				
				long t0 = System.currentTimeMillis();
				int seekType = flvCursor.getSeekVideoTarget();
				// An unpause with the video-key-frame target seeks in mode 1 instead of the
				// configured video target.
				if (flvCursor.getSeekTarget() == 1 && mode == SEEKTYPE_UNPAUSE)
					seekType = 1;
				
				PlaylistSeekResult result = this.mediaReader.seek(searchFor, seekType);
				long t1 = System.currentTimeMillis();
				if (result == null)
				{
					found = 0;
					mediaReader.rewind();
				}
				else
				{
					switch (flvCursor.getSeekTarget())
					{
						case 1:		// video key frame
							if (result.getVideoStreamPos()==null || !result.getVideoStreamPos().isValid())
							{
								found = result.getResultTimecode();
								mediaReader.setStreamPosition(result.getStreamPos());
							}
							else
							{
								found = result.getResultVideoTimecode();
								mediaReader.setStreamPosition(result.getVideoStreamPos());
								seekPos = result.getVideoStreamPos();
							}
							break;
						case 3:		// audio
							found = result.getResultTimecode();
							seekPos = result.getVideoStreamPos();
							mediaReader.setStreamPosition(result.getStreamPos());
							break;
						case 4:		// enhanced
							found = result.getResultTimecode();
							seekPos = result.getVideoStreamPos();
							mediaReader.setStreamPosition(result.getStreamPos());
							break;
					}
				}
				
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).debug("seek seek("+(t1-t0)+"): searchFor:"+totalTimecode+" result:"+found);
				
				// The seek type and positions stored here drive the start path of the next play
				// call, which clears them.
				flvCursor.setSeekType(mode);
				flvCursor.addSeekType(mode);
				flvCursor.setSeekReqLocation(searchFor);
				flvCursor.setSeekResLocation(found);
				flvCursor.setSeekVideoStreamPos(seekPos);
				flvCursor.setSendAbsVideoTC(true);
				flvCursor.setSendAbsBroadcastTC(true);
				flvCursor.setSendAbsAudioTC(true);
				flvCursor.setStartPlaying(true);
				flvCursor.setFillBuffer(true);

				long endTime = -1;
				// get duration from node
				if (playlistNode.getPlayLen() > 0)
				{
					// A stop timecode of -1 means not yet computed, so it is found by a mode-4
					// seek and cached in the node.
					if (playlistNode.getStopTC() == -1)
					{
						long seekStartTime = 0L;
						if (playlistNode.getPlayStart() > 0)
							seekStartTime = Math.round(playlistNode.getPlayStart());

						endTime = seekStartTime + Math.round(playlistNode.getPlayLen());

						PlaylistSeekResult result1 = this.mediaReader.seek(endTime, 4);
						if (result1 != null)
						{
							endTime = result1.getResultTimecode();
						}

						playlistNode.setStopTC(endTime);
					}
					else
					{
						endTime = playlistNode.getStopTC();
					}
				}

				flvCursor.setEndTC(endTime);

				flvCursor.setStartTCOffset(getNodeOffset(playlist, playlistLoc));

				flvCursor.setSeeking(false);

				WMSLoggerFactory.putGlobalLogValue("x-spos", new Long(found));
				// An unpause allows the stop log event again and is logged as "unpause"; other
				// modes are logged as "seek".
				if (mode == SEEKTYPE_UNPAUSE)
				{
					stream.setSendPlayStopLogEvent(true);
					setLoggingNode(playlistNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "unpause", 200, playlistNode.getName());
					clearLoggingNode();
				}
				else
				{
					setLoggingNode(playlistNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "seek", 200, playlistNode.getName());
					clearLoggingNode();
				}
			}
		}
	}
	
	public void seek(long timecode)
	{
		internalSeek(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecode)
	{

	}
	
	/**
	 * A pause of -1 toggles: a playing stream is paused and a paused one resumes. Resuming calls
	 * internalSeek with the unpause type, which re-enters the stream monitor already held here.
	 */
	public void pause(int pause, long timecode)
	{
		synchronized(stream)
		{
			boolean curPause = false;

			// -1 toggles, 1 pauses
			if (pause == -1)
				curPause = stream.isPlaying();
			else
				curPause = pause == 1;

			stream.setIsPlaying(!curPause);
			if (curPause)
			{
				PlaylistNode loggingNode = playlist.get(playlistLoc);
				stream.sendPauseNotify(timecode, loggingNode == null ? stream.getName() : loggingNode.getName());
				if (loggingNode != null)
					setLoggingNode(loggingNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "pause", 200, loggingNode == null ? stream.getName() : loggingNode.getName());
				if (loggingNode != null)
					clearLoggingNode();
			}
			else
			{
				internalSeek(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports whether the playlist has any node to play.
	 */
	public boolean play()
	{
		if (playlist.size() > 0)
		{
			return true;
		}
		return false;
	}

	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferTimeObj)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Reads bufferTime under its lock object and returns it.
	 */
	public int getBufferTime(boolean setZeroBufferTime)
	{
		int needsBufferTime = 0;
		synchronized(bufferTimeObj)
		{
			needsBufferTime = bufferTime;
		}

		return needsBufferTime;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			flvCursor.setInterruptPlay();
		}
	}

	/**
	 * Requests a plain start with a buffer fill, and refreshes isThrottled from the stream's
	 * player.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			flvCursor.setSeekType(SEEKTYPE_NONE);
			flvCursor.addSeekType(SEEKTYPE_NONE);
			flvCursor.setStartPlaying(true);
			flvCursor.setFillBuffer(true);
			
			isThrottled = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
		}
	}

	/**
	 * Returns the current node's duration in seconds, opening its reader if needed; for example,
	 * 95500 ms gives 95.5. It returns 0 when there is no node or reader, the open fails, or the
	 * player is closed.
	 */
	public double length()
	{
		double duration = 0;

		PlaylistNode playlistNode = playlist.get(playlistLoc);
		if (playlistNode == null)
			return duration;

		if (this.mediaReader == null)
			this.mediaReader = getMediaReader(playlistNode);

		if (this.mediaReader == null)
			return duration;

		if (!this.mediaReader.isOpen())
		{
			synchronized (this.stream)
			{
				if (flvCursor.isBreakLoop() || !isOpen)
					return duration;

				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String currentDirectory = appInstance.getStreamStoragePath();
				try
				{
					this.mediaReader.open(currentDirectory, playlistNode.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (mediaReader.isOpen())
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String currentDirectory = appInstance.getStreamStoragePath();
			duration = mediaReader.getDuration() / 1000.0;
		}

		return duration;
	}

	/**
	 * Returns the current node's length as reported by its reader, using the same lazy open as
	 * length(); 0 when it cannot be read.
	 */
	public long size()
	{
		long size = 0;

		PlaylistNode playlistNode = playlist.get(playlistLoc);
		if (playlistNode == null)
			return size;

		if (this.mediaReader == null)
			this.mediaReader = getMediaReader(playlistNode);

		if (this.mediaReader == null)
			return size;

		if (!this.mediaReader.isOpen())
		{
			synchronized (this.stream)
			{
				if (flvCursor.isBreakLoop() || !isOpen)
					return size;

				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String currentDirectory = appInstance.getStreamStoragePath();
				try
				{
					this.mediaReader.open(currentDirectory, playlistNode.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (mediaReader.isOpen())
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String currentDirectory = appInstance.getStreamStoragePath();
			size = mediaReader.getLength();
		}

		return size;
	}

	/**
	 * Publishes file and URI log values for the logging node (or the current node), opening its
	 * reader if needed.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode loggingNode = getLoggingNode();
		if (loggingNode == null)
			return;

		if (this.mediaReader == null)
			this.mediaReader = getMediaReader(loggingNode);

		if (this.mediaReader == null)
			return;

		if (!this.mediaReader.isOpen())
		{
			synchronized (this.stream)
			{
				if (flvCursor.isBreakLoop() || !isOpen)
					return;

				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String currentDirectory = appInstance.getStreamStoragePath();
				try
				{
					this.mediaReader.open(currentDirectory, loggingNode.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (mediaReader.isOpen())
		{

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String currentDirectory = appInstance.getStreamStoragePath();

			WMSLoggerFactory.putGlobalLogValue("x-file-name", mediaReader.getPath());
			WMSLoggerFactory.putGlobalLogValue("x-file-ext", mediaReader.getMediaExtension());
			WMSLoggerFactory.putGlobalLogValue("x-file-size", new Long(mediaReader.getLength()));
			WMSLoggerFactory.putGlobalLogValue("x-file-length", new Double(mediaReader.getDuration() / 1000.0));
			WMSLoggerFactory.putGlobalLogValue("x-sname", loggingNode.getName());
			if (WMSLoggerFactory.getGlobalLogValue("x-ctx-override") != null)
			{
				WMSLoggerFactory.putGlobalLogValue("x-ctx", WMSLoggerFactory.getGlobalLogValue("x-ctx-override"));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue("x-ctx", loggingNode.getName());
			}
			
			// x-spos set by play or seek wins; the last sent timecode is used only when none is
			// set.
			if (!WMSLoggerFactory.isGlobalLogValueSet("x-spos"))
				WMSLoggerFactory.putGlobalLogValue("x-spos",new Long(flvCursor.getLastTC()));						
			
			
			// The URI is the client URI plus "/" + name + "." + extension, with "?" + query
			// appended when a query exists; for example, "U" with clip, mp4 and "a=1" gives
			// "U/clip.mp4?a=1".
			String uri = stream.getClient().getUri();
			uri += "/" + loggingNode.getName() + "." + mediaReader.getMediaExtension();
			WMSLoggerFactory.putGlobalLogValue("x-suri-stem", uri);
			String queryStr = loggingNode.getQueryStr();
			if (queryStr.length()>0)
			{
				WMSLoggerFactory.putGlobalLogValue("x-suri-query", queryStr);
				WMSLoggerFactory.putGlobalLogValue("x-sname-query", queryStr);
				uri = uri + "?" + queryStr;
			}
			else
			{
				WMSLoggerFactory.removeGlobalLogValue("x-suri-query");
				WMSLoggerFactory.removeGlobalLogValue("x-sname-query");
			}
			WMSLoggerFactory.putGlobalLogValue("x-suri", uri);
		}
	}

	public int getSeekTarget()
	{
		return flvCursor.getSeekTarget();
	}
	
	/**
	 * Closes a reader still held when the object is finalized, ignoring any error from closing.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e) {
		}

		super.finalize();
	}
}
