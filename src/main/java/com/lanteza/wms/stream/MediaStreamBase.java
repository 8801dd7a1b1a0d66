/*
 * Represents one stream on a connection, either receiving published media or driving a player.
 * Published input arrives as audio, video and data packets that are assembled piece by piece: set
 * the size and timecode, start the packet, then add bytes. Each finished audio or video packet
 * goes through handleMediaPacket, which keeps a replay buffer starting at the previous key frame,
 * hands packets to an active writer for recording, and fans them out to live-stream packetizers
 * and registered live players. Recording is bracketed by startRecording and stopRecording, with
 * queued packets flushed in batches under the recordPackets lock. Status replies to the client are
 * AMF messages built by createStatus.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MediaStreamBase implements IMediaStream
{
	public static String p = "Lanteza Media Server";

	public static Map<String, Object> sinfo = new HashMap<String, Object>();

	protected MediaStreamMap parent = null;
	protected int src = 0;
	protected IClient client = null;
	protected WMSProperties properties = null;
	protected IMediaStreamPlay player = null;
	protected AMFObj respAMFDataObj = null;
	protected RTPStream rtpStream = null;

	protected String name = "";
	protected String ext = "flv";
	protected String queryStr = "";
	protected boolean isOpen = false;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isPublishing = false;
	protected boolean sendPublishStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;

	protected FastPlaySettings fastPlaySettings = null;
	protected int bufferTime = 0;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected boolean isPlaying = false;
	protected boolean sendPlayStopLogEvent = false;
	protected int headerSize = 0;
	protected long mediaInBytes = 0;
	protected long packetSeq = 0;

	protected String liveStreamPacketizer = null;
	protected int publishAudioCodecId = -1;
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Replay buffer of recent audio and video packets, guarded by its own monitor. It starts at
	 * the previous key frame and never holds more than 2000 entries.
	 */
	protected List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	/**
	 * Index in playPackets of the newest key frame, so that the next key frame can drop everything
	 * before it.
	 */
	protected int playPacketsKeyFrame = 0;
	protected int publishVideoCodecId = -1;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamRepeater = null;

	protected int audioSize = 0;
	protected long audioTC = 0;
	protected int audioLevel = 0;
	protected AMFPacket audioPacket = null;
	protected int videoSize = 0;
	protected long videoTC = 0;
	protected int videoLevel = 0;
	protected AMFPacket videoPacket = null;
	protected int dataType = 18;
	protected int dataSize = 0;
	protected long dataTC = 0;
	protected int dataLevel = 0;
	protected AMFPacket dataPacket = null;

	protected AMFPacket audioConfigPacket = null;
	protected AMFPacket videoConfigPacket = null;
	/**
	 * Players fed directly by handleMediaPacket, guarded by their own monitor and emptied on
	 * unpublish.
	 */
	protected List<MediaStreamLivePlay> livePlayers = new ArrayList<MediaStreamLivePlay>();

	protected IMediaWriter mediaWriter = null;
	/**
	 * Packets waiting for the writer. This list's monitor also guards mediaWriter, isFirstWrite
	 * and recordTCs.
	 */
	protected List<AMFPacket> recordPackets = new ArrayList<AMFPacket>();
	protected boolean isFirstWrite = true;
	/**
	 * Last absolute timecode written for each kind, audio at index 0 and every other type at 1. It
	 * is null until the first batch after startRecording.
	 */
	protected long[] recordTCs = null;

	/**
	 * respAMFDataObj is built from the src given here. A later setSrc changes the id in status
	 * messages and control bytes, but it does not rebuild this object.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		this.properties = properties;
		this.respAMFDataObj = new AMFObj(4 + src, 0);
	}

	/**
	 * The live player is closed only while the stream is playing, and a file player is always shut
	 * down. Any publish is then ended, which also finalizes recording.
	 */
	public void shutdown()
	{
		if (isPlay && player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
		if (player instanceof MediaStreamFilePlay)
			((MediaStreamFilePlay)player).shutdown();
		unpublish();
		isOpen = false;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public INetConnection getNetConnection()
	{
		return null;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * With a file player the item is queued on its playlist. Other players are left untouched.
	 */
	public void setName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		this.name = name;
		this.ext = ext;
		this.queryStr = queryStr;
		if (player instanceof MediaStreamFilePlay)
			((MediaStreamFilePlay)player).addToPlaylist(name, ext, queryStr, start, len, reset);
	}

	/**
	 * A file player switches on its own. Otherwise the name is stored and the player is reset with
	 * lookup, its current play is interrupted, and play is started again, in that order.
	 */
	public void switchName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		if (player instanceof MediaStreamFilePlay)
		{
			((MediaStreamFilePlay)player).switchName(name, oldName, ext, queryStr, start, len, reset);
			return;
		}
		setName(name, oldName, ext, queryStr, start, len, reset);
		if (player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}

	/**
	 * A live player is closed, while a file player receives the request as a name switch instead.
	 */
	public void stopName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		if (player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
		if (player instanceof MediaStreamFilePlay)
			((MediaStreamFilePlay)player).switchName(name, oldName, ext, queryStr, start, len, reset);
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Closing a stream also ends any publish on it.
	 */
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
		if (!isOpen)
			unpublish();
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	/**
	 * A live player is closed only on the change from playing to not playing, so setting false
	 * twice closes it once.
	 */
	public void setPlay(boolean isPlay)
	{
		if (this.isPlay && !isPlay && player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
		this.isPlay = isPlay;
	}

	/**
	 * A live player reports its own state; any other player relies on the flag set through
	 * setIsPlaying.
	 */
	public boolean isPlaying()
	{
		if (player instanceof MediaStreamLivePlay)
			return ((MediaStreamLivePlay)player).isPlaying();
		return isPlaying;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean[] getAccess(IClient client, String name)
	{
		return new boolean[] { true, true };
	}

	public AMFObj getRespAMFDataObj()
	{
		return respAMFDataObj;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void setAudioSize(int size)
	{
		this.audioSize = size;
	}

	public void setAudioTC(long timecode)
	{
		this.audioTC = timecode;
	}

	/**
	 * Reads audioSize and audioTC, so setAudioSize and setAudioTC must be called first. Starting a
	 * new packet discards any unfinished one.
	 */
	public void startAudioPacket()
	{
		audioPacket = new AMFPacket(8, src, audioSize);
		audioPacket.setTimecode(audioTC);
		audioPacket.setAbsTimecode(audioTC);
		audioLevel = 0;
	}

	/**
	 * Data is ignored when no packet is in progress. Once the bytes added reach audioSize the
	 * packet is closed, and later bytes are dropped until the next startAudioPacket. With
	 * audioSize 0, the first call finishes the packet even when len is 0.
	 */
	public void addAudioData(byte[] data, int offset, int len)
	{
		AMFPacket packet = audioPacket;
		if (packet == null)
			return;
		packet.addData(data, offset, len);
		audioLevel += len;
		if (audioLevel >= audioSize)
		{
			audioPacket = null;
			if (audioSize > 0)
				publishAudioCodecId = packet.getFirstByte() >> 4;
			// An id of 10 whose second byte is 0 is kept as the audio config packet returned by
			// getAudioCodecConfigPacket.
			if (audioSize > 1 && (packet.getFirstByte() >> 4) == 10 && packet.getSecondByte() == 0)
				audioConfigPacket = packet;
			handleMediaPacket(packet);
		}
	}

	public void setVideoSize(int size)
	{
		this.videoSize = size;
	}

	public void setVideoTC(long timecode)
	{
		this.videoTC = timecode;
	}

	public void startVideoPacket()
	{
		videoPacket = new AMFPacket(9, src, videoSize);
		videoPacket.setTimecode(videoTC);
		videoPacket.setAbsTimecode(videoTC);
		videoLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		AMFPacket packet = videoPacket;
		if (packet == null)
			return;
		packet.addData(data, offset, len);
		videoLevel += len;
		if (videoLevel >= videoSize)
		{
			videoPacket = null;
			// The codec id is the low nibble: a first byte of 0x17 gives 7, and if the second byte
			// is 0 that packet becomes the video config packet.
			if (videoSize > 0)
				publishVideoCodecId = packet.getFirstByte() & 0x0f;
			if (videoSize > 1 && (packet.getFirstByte() & 0x0f) == 7 && packet.getSecondByte() == 0)
				videoConfigPacket = packet;
			handleMediaPacket(packet);
		}
	}

	public void setDataType(int type)
	{
		this.dataType = type;
	}

	public void setDataSize(int size)
	{
		this.dataSize = size;
	}

	public void setDataTC(long timecode)
	{
		this.dataTC = timecode;
	}

	public void setDataTC(long timecode, boolean isAbsolute)
	{
		this.dataTC = timecode;
	}

	/**
	 * Uses dataType, dataSize and dataTC as set beforehand.
	 */
	public void startDataPacket()
	{
		dataPacket = new AMFPacket(dataType, src, dataSize);
		dataPacket.setTimecode(dataTC);
		dataPacket.setAbsTimecode(dataTC);
		dataLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		AMFPacket packet = dataPacket;
		if (packet == null)
			return;
		packet.addData(data, offset, len);
		dataLevel += len;
		// Data packets skip handleMediaPacket, so they are neither buffered nor recorded. They are
		// only broadcast through the map while publishing, with 0 passed for type 18 and 3 for any
		// other type.
		if (dataLevel >= dataSize)
		{
			dataPacket = null;
			if (isPublishing && dataSize > 0)
				parent.broadcasePlayMessage(this, packet.getAbsTimecode(), packet.getDataBuffer(), packet.getType() == 18 ? 0 : 3);
		}
	}

	protected void handleMediaPacket(AMFPacket packet)
	{
		// Ignored unless the stream is publishing and the packet has content. Each accepted packet
		// gets the next sequence number, starting at 1.
		if (!isPublishing || packet.getSize() <= 0)
			return;
		packet.setSeq(++packetSeq);

		synchronized (playPackets)
		{
			// A video key frame that is not a config packet trims the buffer so that it starts at
			// the previous key frame. For codec 7 only a second byte of 1 counts; key frames of
			// other codecs always count. Example: with buffer [K0, a, b, K1, c] and index 3, a new
			// K2 clears the first three entries, leaving [K1, c], and sets the index to 2, where
			// K2 is then added.
			if (packet.getType() == 9 && packet.getSize() >= 2 && (packet.getFirstByte() >> 4) == FLVUtils.FLV_KFRAME && ((packet.getFirstByte() & 0x0F) != 7 || packet.getSecondByte() == 1))
			{
				playPackets.subList(0, playPacketsKeyFrame).clear();
				playPacketsKeyFrame = playPackets.size();
			}
			// At 2000 entries the oldest packet is removed and the key-frame index shifts down,
			// never below 0.
			if (playPackets.size() >= 2000)
			{
				playPackets.remove(0);
				playPacketsKeyFrame = Math.max(0, playPacketsKeyFrame - 1);
			}
			playPackets.add(packet);
		}

		synchronized (recordPackets)
		{
			// Packets are queued only while a writer is active, and are handed over in batches of
			// 100.
			if (mediaWriter != null)
			{
				recordPackets.add(packet);
				if (recordPackets.size() >= 100)
					writeRecordPackets(false);
			}
		}

		// Packetizer names come from the comma list, trimmed, with blanks and repeats dropped,
		// plus the single packetizer name if it is not already present. For example, the list "a,
		// b,a" with the single name "c" gives a, b, c.
		List<String> packetizerNames = new ArrayList<String>();
		if (liveStreamPacketizerList != null)
		{
			for (String packetizerName : liveStreamPacketizerList.split(","))
			{
				packetizerName = packetizerName.trim();
				if (packetizerName.length() > 0 && !packetizerNames.contains(packetizerName))
					packetizerNames.add(packetizerName);
			}
		}
		if (liveStreamPacketizer != null && liveStreamPacketizer.trim().length() > 0 && !packetizerNames.contains(liveStreamPacketizer.trim()))
			packetizerNames.add(liveStreamPacketizer.trim());
		for (String packetizerName : packetizerNames)
		{
			ILiveStreamPacketizer packetizer = parent.getLiveStreamPacketizer(name, packetizerName, true);
			if (packetizer != null)
				packetizer.handlePacket(this, packet);
		}

		// Players are copied under the lock and called outside it. The loop is therefore
		// unaffected if players are added or removed during dispatch, and the lock is not held
		// while players run.
		List<MediaStreamLivePlay> players = null;
		synchronized (livePlayers)
		{
			players = new ArrayList<MediaStreamLivePlay>(livePlayers);
		}
		for (MediaStreamLivePlay livePlayer : players)
		{
			livePlayer.handlePacket(this, packet);
		}
	}

	public void addLivePlayer(MediaStreamLivePlay livePlayer)
	{
		synchronized (livePlayers)
		{
			// Adding the same player twice has no effect.
			if (!livePlayers.contains(livePlayer))
				livePlayers.add(livePlayer);
		}
	}

	public void removeLivePlayer(MediaStreamLivePlay livePlayer)
	{
		synchronized (livePlayers)
		{
			livePlayers.remove(livePlayer);
		}
	}

	public void incrementMediaInBytes(long bytes)
	{
		mediaInBytes += bytes;
	}

	public void startPublishing()
	{
		// Any writer left from a previous publish is flushed and dropped first, and stale codec
		// config packets are cleared before publishing resumes. Recording starts only if isRecord
		// was set beforehand. After the name is registered, every other stream in the map that is
		// playing this name and has a player is reset with lookup.
		stopRecording();
		audioConfigPacket = null;
		videoConfigPacket = null;
		isPublishing = true;
		if (isRecord)
			startRecording();
		parent.setStreamName(this, name);
		for (IMediaStream stream : parent.getStreams())
		{
			if (stream == this || !stream.isPlay() || !name.equals(stream.getName()) || stream.getPlayer() == null)
				continue;
			stream.getPlayer().reset(true);
		}
	}

	public List<AMFPacket> getPlayPackets()
	{
		synchronized (playPackets)
		{
			return new ArrayList<AMFPacket>(playPackets);
		}
	}

	/**
	 * Checks a snapshot of the replay buffer, and a kind that is not asked for is not required.
	 * For example, (true, false) needs just one audio packet.
	 */
	public boolean isPublishStreamReady(boolean isAudio, boolean isVideo)
	{
		if (!isPublishing)
			return false;
		boolean hasAudio = false;
		boolean hasVideo = false;
		for (AMFPacket packet : getPlayPackets())
		{
			hasAudio |= packet.getType() == 8;
			hasVideo |= packet.getType() == 9;
		}
		return (!isAudio || hasAudio) && (!isVideo || hasVideo);
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void close()
	{
		// setOpen(false) ends publishing before the live player is closed.
		setOpen(false);
		if (player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
	}

	/**
	 * Flushes queued record packets without ending the recording.
	 */
	public void publish()
	{
		synchronized (recordPackets)
		{
			if (mediaWriter != null && recordPackets.size() > 0)
				writeRecordPackets(false);
		}
	}

	/**
	 * Unlike unpublish, this also empties the replay buffer and resets its key-frame index.
	 */
	public void stopPublishing()
	{
		unpublish();
		synchronized (playPackets)
		{
			playPackets.clear();
			playPacketsKeyFrame = 0;
		}
	}

	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend)
	{
	}

	/**
	 * Does nothing unless the stream is publishing. Recording is finalized before the map is told,
	 * so the writer receives its last batch first. Live players are then dropped, and the stop
	 * event is logged at most once because the flag is cleared afterwards.
	 */
	protected void unpublish()
	{
		if (!isPublishing)
			return;
		stopRecording();
		isPublishing = false;
		parent.notifyPlayUnpublish(this);
		parent.clearStreamName(name, this);
		synchronized (livePlayers)
		{
			livePlayers.clear();
		}
		if (sendPublishStopLogEvent)
			WMSLoggerFactory.getLogger(MediaStreamBase.class).info(null, this, "stream", "unpublish", 200, name);
		sendPublishStopLogEvent = false;
	}

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
	}

	public void notifyActionSeek(double location)
	{
	}

	public void notifyActionPause(boolean isPause, long location)
	{
	}

	public void notifyActionPauseRaw(boolean isPause, long location)
	{
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishAudioCodecId(int codecId)
	{
		this.publishAudioCodecId = codecId;
	}

	public void setPublishVideoCodecId(int codecId)
	{
		this.publishVideoCodecId = codecId;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public void initLiveStreamRepeating(String originUrl, String streamName)
	{
	}

	/**
	 * Joins the application, instance and stream names, for example app/inst/cam1.
	 */
	public String getContextStr()
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		return appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + name;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public AMFObj getRespAMFAudioObj()
	{
		return respAMFDataObj;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		return new byte[0];
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public void notifyActionPlay(String name, double start, double len, int reset)
	{
	}

	public void notifyActionStop()
	{
	}

	public int sendPlayReset(OutputStream out, String name)
	{
		return writeStatus(out, "onStatus", 0, "NetStream.Play.Reset", "Playing and resetting " + name + ".", name);
	}

	/**
	 * Control bytes are sent only for the first playlist item. The return value is the total
	 * number of bytes written.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean notFirstInPlaylist, long timecode, List<Integer> seekTypes)
	{
		int size = notFirstInPlaylist ? 0 : sendControlBytes(0, out);
		return size + writeStatus(out, "onStatus", timecode, "NetStream.Play.Start", "Started playing " + name + ".", name);
	}

	/**
	 * Writes a seek notice followed by a play-start notice and returns the combined byte count.
	 */
	public int sendPlaySeek(OutputStream out, long reqTimecode, long timecode, String name, List<Integer> seekTypes)
	{
		int size = writeStatus(out, "onStatus", timecode, "NetStream.Seek.Notify", "Seeking " + reqTimecode + " (stream ID: " + src + ").", name);
		return size + writeStatus(out, "onStatus", timecode, "NetStream.Play.Start", "Started playing " + name + ".", name);
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes)
	{
		return writeStatus(out, "onStatus", timecode, "NetStream.Unpause.Notify", "Unpausing " + name + ".", name);
	}

	public int sendPlayStatus(OutputStream out, long timecode, int code, int bytes, int duration)
	{
		// Code 1 gives NetStream.Play.Switch, and any other code gives NetStream.Play.Complete.
		return writeStatus(out, "onPlayStatus", timecode, code == 1 ? "NetStream.Play.Switch" : "NetStream.Play.Complete", null, null);
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		// A negative timecode is sent as 0.
		return writeStatus(out, "onStatus", timecode < 0 ? 0 : timecode, "NetStream.Play.Stop", "Stopped playing " + name + ".", name);
	}

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		return writeStatus(out, "onPlayStatus", timecode, "NetStream.Play.TransitionComplete", null, name);
	}

	/** A user control message of the given event type for this stream (0 begin, 1 end of file). */
	public int sendControlBytes(int type, OutputStream out)
	{
		// Returns the bytes written, or 0 if the write throws. src fills the last four bytes, high
		// byte first.
		byte[] message = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)type, (byte)(src >> 24), (byte)(src >> 16), (byte)(src >> 8), (byte)src };
		try
		{
			out.write(message);
		}
		catch (Exception e)
		{
			return 0;
		}
		return message.length;
	}

	/**
	 * The message is queued on the client's response list rather than written, so the method
	 * returns 0.
	 */
	public int sendStreamNotFound(String name)
	{
		client.getRespFunctions().add(createStatus("onStatus", 0, "NetStream.Play.StreamNotFound", "Failed to play " + name + "; stream not found.", name));
		return 0;
	}

	public void sendPauseNotify(long timecode, String name)
	{
		client.getRespFunctions().add(createStatus("onStatus", timecode, "NetStream.Pause.Notify", "Pausing " + name + ".", name));
	}

	/**
	 * Requires the client to be a Client, whose send chunk size is passed to write. Returns the
	 * bytes written.
	 */
	protected int writeStatus(OutputStream out, String method, long timecode, String code, String description, String details)
	{
		return createStatus(method, timecode, code, description, details).write(out, true, ((Client)client).getSendChunkSize());
	}

	/**
	 * onStatus uses the default message layout, and any other method uses the seek layout. The
	 * level is "error" for codes ending in NotFound, such as NetStream.Play.StreamNotFound, and
	 * "status" otherwise. A null description or details entry is omitted, and the client id is
	 * sent as a number.
	 */
	protected ResponseFunction createStatus(String method, long timecode, String code, String description, String details)
	{
		ResponseFunction rf = new ResponseFunction(client, respAMFDataObj);
		if (method.equals("onStatus"))
			rf.createDefaultMessage(method, 0);
		else
			rf.createSeekMessage(method);
		rf.setSrc(src);
		rf.setTimecode(timecode);
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem(code.endsWith("NotFound") ? "error" : "status"));
		info.put("code", new AMFDataItem(code));
		if (description != null)
			info.put("description", new AMFDataItem(description));
		if (details != null)
			info.put("details", new AMFDataItem(details));
		info.put("clientid", new AMFDataItem((double)client.getClientId()));
		rf.addBody(info);
		return rf;
	}

	/**
	 * Returns the latest audio config packet whatever the timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioConfigPacket;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoConfigPacket;
	}

	/**
	 * A name containing slashes becomes subfolders: the name sub/cam1 with ext flv maps to
	 * sub/cam1.flv under the storage path, and any missing folders are created.
	 */
	public File getStreamFileForWrite()
	{
		File file = new File(parent.getAppInstance().getStreamStoragePath() + File.separator + name + "." + ext);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * The writer class is looked up by extension and created by reflection, then installed under
	 * the recordPackets lock with fresh batch state. If no writer matches or creation fails, the
	 * error is logged and mediaWriter is left unchanged.
	 */
	protected void startRecording()
	{
		MediaWriterItem mediaWriterItem = parent.getVHost().getMediaWriters().getMediaWriter(ext);
		if (mediaWriterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamBase.class).error("MediaStreamBase.startRecording[" + name + "]: no media writer for extension: " + ext);
			return;
		}
		try
		{
			IMediaWriter writer = (IMediaWriter)Class.forName(mediaWriterItem.getBaseClass()).newInstance();
			writer.setParent(this);
			writer.setMediaWriterItem(mediaWriterItem);
			synchronized (recordPackets)
			{
				recordPackets.clear();
				isFirstWrite = true;
				recordTCs = null;
				mediaWriter = writer;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamBase.class).error("MediaStreamBase.startRecording[" + name + "]: " + mediaWriterItem.getExtension() + ": " + mediaWriterItem.getBaseClass() + ": " + e.toString());
		}
	}

	/**
	 * Sends the remaining packets with isLast set to true and then drops the writer; a second call
	 * does nothing.
	 */
	protected void stopRecording()
	{
		synchronized (recordPackets)
		{
			if (mediaWriter == null)
				return;
			writeRecordPackets(true);
			mediaWriter = null;
		}
	}

	/**
	 * Every caller holds the recordPackets lock and has checked that a writer is set. Type 8 goes
	 * to the audio lists and every other type to the video lists; the data lists are passed empty
	 * and other packets as null. Example: audio at 1000, video at 1040 and audio at 1023 give
	 * audio deltas of 0 and 23 and a video delta of 40.
	 */
	protected void writeRecordPackets(boolean isLast)
	{
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		for (AMFPacket packet : recordPackets)
		{
			// timecodes go to the writer as deltas from the last packet of the same kind; the first of each kind counts from the first packet recorded
			if (recordTCs == null)
				recordTCs = new long[] { packet.getAbsTimecode(), packet.getAbsTimecode() };
			int index = packet.getType() == 8 ? 0 : 1;
			(index == 0 ? audioBuffers : videoBuffers).add(packet.getDataBuffer());
			(index == 0 ? audioTimecodes : videoTimecodes).add(packet.getAbsTimecode() - recordTCs[index]);
			recordTCs[index] = packet.getAbsTimecode();
		}
		recordPackets.clear();
		mediaWriter.writePackets(audioBuffers, videoBuffers, new ArrayList<ByteBuffer>(), audioTimecodes, videoTimecodes, new ArrayList<Long>(), null, isFirstWrite, isLast);
		isFirstWrite = false;
	}
}
