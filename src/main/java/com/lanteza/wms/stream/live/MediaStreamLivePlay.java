/*
 * Relays a live publisher's packets to one playing client. reset(true) finds the publisher in the
 * parent map by the stream's name and subscribes to it; the publisher then calls handlePacket, and
 * each packet that is accepted becomes a ResponseFunction added to the client's response queue.
 * startPlay queues a byte message and two status messages, then sends the publisher's codec
 * config; seek and unpause send that config again. Every public state method locks the player,
 * either directly or, in pauseRaw, through pause.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay implements IMediaStreamPlay
{
	protected IMediaStream stream = null;
	protected MediaStreamMap parent = null;
	protected MediaStreamBase publisher = null;
	protected boolean isStarted = false;
	protected boolean isPaused = false;
	/**
	 * Video is held back until a key frame arrives; reset, startPlay, seek and unpause set this
	 * again so video restarts on a key frame.
	 */
	protected boolean waitKeyFrame = true;

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		this.stream = stream;
		this.parent = parent;
	}

	public IMediaStream getParent()
	{
		return stream;
	}

	public synchronized boolean isPlaying()
	{
		return isStarted && !isPaused;
	}

	public synchronized void reset(boolean doLookup)
	{
		resetNoLookup();
		if (!doLookup)
			return;
		// The found != stream test keeps a stream from subscribing to itself; a null or
		// non-MediaStreamBase result leaves the player without a publisher.
		IMediaStream found = parent.getStream(stream.getName());
		if (found instanceof MediaStreamBase && found != stream)
		{
			publisher = (MediaStreamBase)found;
			publisher.addLivePlayer(this);
			// A player that was already started gets the new publisher's codec config at once
			// rather than waiting for the next start or seek.
			if (isStarted)
				sendConfig();
		}
	}

	public synchronized void resetNoLookup()
	{
		// The player is removed from the old publisher before the reference is dropped, so that
		// publisher can stop calling handlePacket.
		if (publisher != null)
			publisher.removeLivePlayer(this);
		publisher = null;
		waitKeyFrame = true;
	}

	/**
	 * Stops sending but stays subscribed and leaves the pause state as it is.
	 */
	public synchronized void interruptPlay()
	{
		isStarted = false;
	}

	public synchronized void close()
	{
		isStarted = false;
		resetNoLookup();
	}

	public synchronized void startPlay()
	{
		IClient client = stream.getClient();
		if (client == null)
			return;
		int src = stream.getSrc();
		// The last four bytes hold src with the high byte first; for src 1 they are 00 00 00 01.
		byte[] streamBegin = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) (0xff & (src >> 24)), (byte) (0xff & (src >> 16)), (byte) (0xff & (src >> 8)), (byte) (0xff & src) };
		ResponseFunction respUC = new ResponseFunction(client);
		respUC.addBytes(streamBegin);
		respUC.doBreak = true;
		client.getRespFunctions().add(respUC);
		sendStatus("NetStream.Play.Reset", "Playing and resetting " + stream.getName() + ".");
		sendStatus("NetStream.Play.Start", "Started playing " + stream.getName() + ".");
		isStarted = true;
		isPaused = false;
		waitKeyFrame = true;
		sendConfig();
	}

	public synchronized void seek(long location)
	{
		sendStatus("NetStream.Seek.Notify", "Seeking " + location + " (stream ID: " + stream.getSrc() + ").");
		waitKeyFrame = true;
		sendConfig();
	}

	public synchronized void pause(int isPause, long location)
	{
		// -1 toggles the pause state, 1 pauses, and any other value unpauses; for example 0 makes
		// pause false and resends config.
		boolean pause = isPause == -1 ? !isPaused : isPause == 1;
		isPaused = pause;
		if (pause)
			sendStatus("NetStream.Pause.Notify", "Pausing " + stream.getName() + ".");
		else
		{
			sendStatus("NetStream.Unpause.Notify", "Unpausing " + stream.getName() + ".");
			waitKeyFrame = true;
			sendConfig();
		}
	}

	public void pauseRaw(int isPause, long location)
	{
		pause(isPause, location);
	}

	public synchronized void handlePacket(MediaStreamBase from, AMFPacket packet)
	{
		// Packets are dropped if they come from a publisher other than the current one, or arrive
		// before start or while paused.
		if (from != publisher || !isStarted || isPaused)
			return;
		if (packet.getType() == 9)
		{
			if (waitKeyFrame)
			{
				// Compares the upper four bits of the first byte with FLVUtils.FLV_KFRAME; any
				// other frame is dropped while waiting.
				if ((packet.getFirstByte() >> 4) != FLVUtils.FLV_KFRAME)
					return;
				waitKeyFrame = false;
			}
		}
		// Only type 9 goes through the key-frame wait, so packets of other types go straight
		// through while video is held back.
		sendPacket(packet, packet.getAbsTimecode());
	}

	protected void sendConfig()
	{
		if (publisher == null || !isStarted || isPaused)
			return;
		// The video config is queued before the audio config, and whichever one the publisher
		// returns as null is skipped.
		AMFPacket videoConfig = publisher.getVideoCodecConfigPacket(0);
		AMFPacket audioConfig = publisher.getAudioCodecConfigPacket(0);
		if (videoConfig != null)
			sendPacket(videoConfig, videoConfig.getAbsTimecode());
		if (audioConfig != null)
			sendPacket(audioConfig, audioConfig.getAbsTimecode());
	}

	protected void sendPacket(AMFPacket packet, long timecode)
	{
		IClient client = stream.getClient();
		if (client == null || !client.isConnected())
			return;
		// Types 8 and 9 are gated by the stream's receive-audio and receive-video flags; the cast
		// needs the stream to be a MediaStreamBase.
		if (packet.getType() == 8 && !((MediaStreamBase)stream).isReceiveAudio())
			return;
		if (packet.getType() == 9 && !((MediaStreamBase)stream).isReceiveVideo())
			return;
		ResponseFunction rf = new ResponseFunction(client, stream.getRespAMFDataObj());
		rf.createBroadcastMessage(packet.getDataBuffer());
		rf.setType(packet.getType());
		rf.setTimecode(timecode);
		rf.setSrc(stream.getSrc());
		client.getRespFunctions().add(rf);
	}

	protected void sendStatus(String code, String description)
	{
		IClient client = stream.getClient();
		if (client == null)
			return;
		ResponseFunction rf = new ResponseFunction(client, stream.getRespAMFDataObj());
		rf.createDefaultMessage("onStatus", 0);
		rf.setSrc(stream.getSrc());
		AMFDataObj bi = new AMFDataObj();
		bi.put("level", new AMFDataItem("status"));
		bi.put("code", new AMFDataItem(code));
		bi.put("description", new AMFDataItem(description));
		bi.put("details", new AMFDataItem(stream.getName()));
		// The client id is stored as a double because AMF numbers are doubles.
		bi.put("clientid", new AMFDataItem((double)client.getClientId()));
		rf.addBody(bi);
		client.getRespFunctions().add(rf);
	}
}
