/*
 * Contract for one media stream inside a MediaStreamMap, covering both publishing and playback.
 * Audio, video and data each have setters for size and timecode, a start-packet call and an
 * add-data call taking a byte range, and codec ids and codec config packets are exposed for audio
 * and video. Playback uses the player, fast-play settings, receive flags, and send methods
 * returning an int, while notify methods cover publish, unpublish, play, seek, pause and stop.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.rtp.model.RTPStream;

public interface IMediaStream
{
	/**
	 * Binds the stream to a parent map, a src number and properties; getSrc and setSrc read and
	 * change that number later.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties);

	public void shutdown();

	public IClient getClient();

	public void setClient(IClient client);

	public INetConnection getNetConnection();

	public int getSrc();

	public void setSrc(int src);

	public String getName();

	public void setName(String name);

	/**
	 * setName, switchName and stopName take the same seven arguments: new name, previous name,
	 * extension, query string, start, length and reset.
	 */
	public void setName(String name, String oldName, String ext, String queryStr, double start, double len, int reset);

	public void switchName(String name, String oldName, String ext, String queryStr, double start, double len, int reset);

	public void stopName(String name, String oldName, String ext, String queryStr, double start, double len, int reset);

	public String getExt();

	public void setExt(String ext);

	public void setQueryStr(String queryStr);

	public void setOpen(boolean isOpen);

	public void setRecord(boolean isRecord);

	public boolean isAppend();

	public void setAppend(boolean isAppend);

	public boolean isPlay();

	public void setPlay(boolean isPlay);

	public boolean isPlaying();

	/**
	 * Play, publish and record each have a stop-log-event flag; only the play flag has a getter
	 * here.
	 */
	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent);

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent);

	/**
	 * Returns a boolean array for a client and stream name; its length and meaning are not fixed
	 * by this interface.
	 */
	public boolean[] getAccess(IClient client, String name);

	public AMFObj getRespAMFDataObj();

	public IMediaStreamPlay getPlayer();

	public RTPStream getRTPStream();

	public void setRTPStream(RTPStream rtpStream);

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public void setBufferTime(int bufferTime);

	/**
	 * Read back through isReceiveAudio, isReceiveVideo and getReceiveVideoFPS further down.
	 */
	public void setReceiveAudio(boolean receiveAudio);

	public void setReceiveVideo(boolean receiveVideo);

	public void setReceiveVideoFPS(int receiveVideoFPS);

	public void setHeaderSize(int headerSize);

	public void setAudioSize(int size);

	public void setAudioTC(long timecode);

	public void startAudioPacket();

	public void addAudioData(byte[] data, int offset, int len);

	public void setVideoSize(int size);

	public void setVideoTC(long timecode);

	public void startVideoPacket();

	public void addVideoData(byte[] data, int offset, int len);

	public void setDataType(int type);

	public void setDataSize(int size);

	public void setDataTC(long timecode);

	/**
	 * Same as the one-argument form plus an isAbsolute flag for the timecode.
	 */
	public void setDataTC(long timecode, boolean isAbsolute);

	public void startDataPacket();

	public void addDataData(byte[] data, int offset, int len);

	public void incrementMediaInBytes(long bytes);

	public void startPublishing();

	public void publish();

	public void stopPublishing();

	public void close();

	public boolean isRecord();

	public ElapsedTimer getElapsedTime();

	public boolean isPublishStreamReady(boolean isAudio, boolean isVideo);

	public List<AMFPacket> getPlayPackets();

	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend);

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend);

	public void notifyActionSeek(double location);

	public void notifyActionPause(boolean isPause, long location);

	public void notifyActionPauseRaw(boolean isPause, long location);

	public String getLiveStreamPacketizer();

	public String getLiveStreamRepeater();

	public void setLiveStreamPacketizer(String liveStreamPacketizer);

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public void initLiveStreamRepeating(String originUrl, String streamName);

	/**
	 * Codec config packets are requested for a given timecode; the codec ids have both getters and
	 * setters.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public int getPublishAudioCodecId();
	public int getPublishVideoCodecId();

	public void setPublishAudioCodecId(int codecId);

	public void setPublishVideoCodecId(int codecId);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public MediaStreamMap getStreams();

	public File getStreamFileForWrite();

	public WMSProperties getProperties();

	public String getContextStr();

	public FastPlaySettings getFastPlaySettings();

	public AMFObj getRespAMFAudioObj();

	public byte[] getBurstStartStop(boolean start);

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getReceiveVideoFPS();

	public void setIsPlaying(boolean isPlaying);

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public void notifyActionPlay(String name, double start, double len, int reset);

	public void notifyActionStop();

	/**
	 * These take the OutputStream to write into and return an int; sendStreamNotFound and
	 * sendPauseNotify at the end take no stream, and sendPauseNotify returns nothing.
	 */
	public int sendPlayReset(OutputStream out, String name);

	public int sendPlayStart(OutputStream out, String name, boolean notFirstInPlaylist, long timecode, List<Integer> seekTypes);

	public int sendPlaySeek(OutputStream out, long reqTimecode, long timecode, String name, List<Integer> seekTypes);

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes);

	public int sendPlayStatus(OutputStream out, long timecode, int code, int bytes, int duration);

	public int sendPlayStop(OutputStream out, long timecode, String name);

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode);

	public int sendControlBytes(int type, OutputStream out);

	public int sendStreamNotFound(String name);

	public void sendPauseNotify(long timecode, String name);
}
