/*
 * Receives repeater messages on an edge and replays them into a local Cupertino packetizer.
 * Message bytes arrive through addVideoData in pieces and are gathered into a buffer sized by the
 * bandwidth argument. Once that many bytes are present, the message is decoded with
 * CupertinoRepeaterHolder.deserialize and dispatched to start, add to, end or reset a chunk. The
 * first video call recreates the packetizer under the stream map's packetizer lock and marks it as
 * a repeater edge, and close removes it again. Audio and data calls only advance and wrap their
 * byte levels; their bytes are not kept.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	/**
	 * Stream this receiver was initialised with; its stream map is where the packetizer is looked
	 * up, created and removed.
	 */
	private IMediaStream parent = null;
	/**
	 * Buffer for the message being assembled; it is allocated with bandwidth bytes at the first
	 * piece and set back to null after each complete message.
	 */
	private byte[] packet = null;
	private String localStreamName = null;
	/**
	 * Packetizer name taken from the parent stream; together with localStreamName it keys the
	 * packetizer in the stream map.
	 */
	private String localPacketizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts TS messages since the last END; tsAudioCount does the same for the audio variants.
	 */
	private int tsCount = 0;
	private int tsAudioCount = 0;
	/**
	 * True until the first video call has recreated the packetizer.
	 */
	private boolean initPacketizer = true;

	
	@Override
	public void init(IMediaStream stream) 
	{
		super.init(stream);

		parent = stream;
		appInstance = stream.getStreams().getAppInstance();
		localStreamName = parent.getName();
		System.out.println("this.localStreamName: "+localStreamName);
		
		// The parent name is parsed as an id string first. A name holding "://" is then decoded to
		// a stream name, and if decoding yields null, localStreamName keeps the raw parent name
		// set above.
		String localStreamName = MediaCasterItem.parseIdString(this.localStreamName).getName();
		
		// if source name is a URL then decode it to a stream name
		if (localStreamName.indexOf("://") >= 0)
		{
			String newSourceName = LiveMediaStreamURL.decodeURLToStreamName(localStreamName);
			if (newSourceName != null) {
				this.localStreamName = newSourceName;
			}
		}
		else
			this.localStreamName = localStreamName;
		
		this.localPacketizerName = parent.getLiveStreamPacketizer();
	}
	
	@Override
	public void close()
	{
		super.close();
		// Drops the packetizer under the same name pair that init computed.
		parent.getStreams().removeLiveStreamPacketizer(localStreamName, localPacketizerName);
	}
	
	public String getContextStr()
	{
		// Gives application/instance/stream, used to tag log lines.
		return appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+localStreamName;
	}

	
	private void initLiveStreamPacketizer()
	{
		MediaStreamMap streams = parent.getStreams();
		
		WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.class).info("CupertinoStreamerLiveRepeaterReceiver.initLiveStreamPacketizer: "+getContextStr());

		// Removal and re-creation happen in one block under the map's lock, so another thread
		// holding the same lock cannot see the map between the two steps.
		synchronized(streams.getLiveStreamPacketizerLock())
	    {
			streams.removeLiveStreamPacketizer(localStreamName, localPacketizerName);
	    	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
	    	liveStreamPacketizer.setRepeaterEdge(true);
	    }
	}
	
	
	/**
	 * Bytes still needed before the audio level reaches len, e.g. len 100 and audioLevel 60 give
	 * 40. getDataMissing and getVideoMissing do the same for their levels, which are fields
	 * inherited from the superclass.
	 */
	public int getAudioMissing(int len)
	{
		return len - this.audioLevel;
	}
	
	public int getDataMissing(int len)
	{
		return len - this.dataLevel;
	}
	
	public int getVideoMissing(int len)
	{
		return len - this.videoLevel;
	}


	/**
	 * Audio bytes are only counted, not stored. The level grows by len and wraps to 0 once it
	 * reaches bandwidth, e.g. pieces of 60 then 40 with bandwidth 100 end at 0.
	 */
	public void addAudioData(byte[] block, int offset, int len, int bandwidth, long timecode)
	{
		this.audioLevel += len;
		if (this.audioLevel >= bandwidth)
		{
			this.audioLevel = 0;
		}
	}

	
	/**
	 * Same counting as addAudioData, applied to the data level.
	 */
	public void addDataData(byte[] block, int offset, int len, int bandwidth, long timecode)
	{
		this.dataLevel += len;
		if (this.dataLevel >= bandwidth)
		{
			this.dataLevel = 0;
		}
	}

	/**
	 * Allocates the assembly buffer only at the start of a message and resets videoLevel with it;
	 * later pieces of the same message reuse the buffer.
	 */
	private void initVideoObj(int bandwidth) 
	{
		if (this.packet == null) 
		{
			this.packet = new byte[bandwidth];
			this.videoLevel = 0;
		}
	}

	/**
	 * bandwidth is the full size of the message being assembled, and each call adds the next len
	 * bytes. For example, with bandwidth 100, pieces of 60 and 40 are copied to offsets 0 and 60,
	 * and the second call reaches 100 and dispatches the message.
	 */
	public void addVideoData(byte[] block, int offset, int len, int bandwidth, long timecode)
	{
		// The packetizer is recreated once, on the first video piece, not in init.
		if (initPacketizer)
		{
			initLiveStreamPacketizer();
			initPacketizer = false;
		}
		this.initVideoObj(bandwidth);
		
		try
		{
			// A piece that would run past the end of the buffer throws here, and the failure is
			// only logged.
			System.arraycopy(block, offset, this.packet, videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.class).error("CupertinoStreamerLiveRepeaterReceiver.addVideoData[1]: "+e.toString());
		}
		// The level advances even when the copy failed, so the message still completes at
		// bandwidth bytes and the buffer is cleared below.
		this.videoLevel += len;

		try
		{
			if ((this.videoLevel >= bandwidth) && (this.packet != null))
			{
				// handle object
				MediaStreamMap streams = parent.getStreams();
				
				
				// Looked up on each complete message rather than kept in a field, so a packetizer
				// replaced in the stream map is picked up.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

					cupertinoPacketizer.touch(System.currentTimeMillis());
					
					// deserialize returns null on a parse error, and a message with type 0 for a
					// short buffer or a bad header length. Neither matches a case below, so such a
					// message is dropped.
					CupertinoRepeaterHolder rHolder = CupertinoRepeaterHolder.deserialize(packet, 0, packet.length);
					
					if (rHolder != null)
					{
						switch(rHolder.getRepeaterType())
						{
							case CupertinoRepeaterHolder.REPEATER_START:
								// Start and audio start pass the chunk id, stream mode, codecs,
								// timecode, encUrl and encRepeaterBytes from the message
								// unchanged.
								cupertinoPacketizer.startChunkTS(rHolder.getChunkId(), true, rHolder.getStreamMode(), rHolder.getVideoCodec(), rHolder.getAudioCodec(), rHolder.getTimecode(), rHolder.getEncUrl(), rHolder.getEncRepeaterBytes());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_END:
								// END resets the TS counter before closing the chunk at the
								// message timecode.
								this.tsCount = 0;
								cupertinoPacketizer.endChunkTS(rHolder.getTimecode());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_TS:
								this.tsCount++;
								// The TS holder wraps the payload bytes that follow the header in
								// the message buffer.
								cupertinoPacketizer.addToChunkTS(rHolder.getHolder());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_RESET:
								cupertinoPacketizer.resetStream();
								break;
								
							case CupertinoRepeaterHolder.REPEATER_AUDIOSTART:
								cupertinoPacketizer.startChunkAudioTS(rHolder.getChunkId(), true, rHolder.getStreamMode(), rHolder.getVideoCodec(), rHolder.getAudioCodec(), rHolder.getTimecode(), rHolder.getEncUrl(), rHolder.getEncRepeaterBytes());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_AUDIOEND:
								this.tsAudioCount = 0;
								cupertinoPacketizer.endChunkAudioTS(rHolder.getTimecode());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_AUDIOTS:
								this.tsAudioCount++;
								cupertinoPacketizer.addToChunkAudioTS(rHolder.getHolder());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_MSG:
								// Only the text switchStream has an effect: the packetizer is
								// removed and recreated under the lock, as in
								// initLiveStreamPacketizer. Any other text is ignored.
								if (rHolder.getRepeaterMessage().equals("switchStream"))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
								    {
								    	streams.removeLiveStreamPacketizer(localStreamName, localPacketizerName);
								    	liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
								    	liveStreamPacketizer.setRepeaterEdge(true);
								    	cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
								    }
								}
								break;
						}
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.class).error("CupertinoStreamerLiveRepeaterReceiver.addVideoData[2]: "+e.toString());
			e.printStackTrace();
		}
		
		// Once a message is complete, the level and buffer reset so the next call starts a new
		// message with a fresh buffer. This runs even if dispatch threw.
		if (this.videoLevel >= bandwidth)
		{
			this.videoLevel = 0;
			this.packet = null;
		}
	}
	
}
