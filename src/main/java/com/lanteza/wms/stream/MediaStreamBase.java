package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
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
	protected int headerSize = 0;
	protected long mediaInBytes = 0;

	protected String liveStreamPacketizer = null;
	protected String liveStreamPacketizerList = null;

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
	protected List<MediaStreamLivePlay> livePlayers = new ArrayList<MediaStreamLivePlay>();

	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		this.properties = properties;
		this.respAMFDataObj = new AMFObj(4 + src, 0);
	}

	public void shutdown()
	{
		if (isPlay && player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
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

	public void setName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		this.name = name;
		this.ext = ext;
		this.queryStr = queryStr;
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		setName(name, oldName, ext, queryStr, start, len, reset);
		if (player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		if (player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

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

	public void setPlay(boolean isPlay)
	{
		if (this.isPlay && !isPlay && player instanceof MediaStreamLivePlay)
			((MediaStreamLivePlay)player).close();
		this.isPlay = isPlay;
	}

	public boolean isPlaying()
	{
		if (player instanceof MediaStreamLivePlay)
			return ((MediaStreamLivePlay)player).isPlaying();
		return false;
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

	public void startAudioPacket()
	{
		audioPacket = new AMFPacket(8, src, audioSize);
		audioPacket.setTimecode(audioTC);
		audioPacket.setAbsTimecode(audioTC);
		audioLevel = 0;
	}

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
		if (dataLevel >= dataSize)
		{
			dataPacket = null;
			if (isPublishing && dataSize > 0)
				parent.broadcasePlayMessage(this, packet.getAbsTimecode(), packet.getDataBuffer(), packet.getType() == 18 ? 0 : 3);
		}
	}

	protected void handleMediaPacket(AMFPacket packet)
	{
		if (!isPublishing || packet.getSize() <= 0)
			return;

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
		audioConfigPacket = null;
		videoConfigPacket = null;
		isPublishing = true;
		parent.setStreamName(this, name);
		for (IMediaStream stream : parent.getStreams())
		{
			if (stream == this || !stream.isPlay() || !name.equals(stream.getName()) || stream.getPlayer() == null)
				continue;
			stream.getPlayer().reset(true);
		}
	}

	protected void unpublish()
	{
		if (!isPublishing)
			return;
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

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioConfigPacket;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoConfigPacket;
	}
}
