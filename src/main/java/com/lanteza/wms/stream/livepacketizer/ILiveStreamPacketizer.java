/*
 * Contract for a per-stream live packetizer. init binds it to a stream name, packetizer name,
 * application instance and configuration item. handlePacket, startStream and resetStream feed it
 * media from a stream, touch records activity for timeout tracking, and shutdown ends it. Flags
 * select repeater-edge mode and whether audio and video are packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void 					init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void 					shutdown();
	public boolean 					isActive();
	public WMSProperties 			getProperties();
	public long 					getRepeaterLastSeqence();
	public int 						getLiveStreamPacketizerId();
	public void 					setLiveStreamPacketizerId(int id);
	public void 					handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void 					startStream(IMediaStream stream);
	public void 					resetStream(IMediaStream stream); 
	public void 					touch(long timecode);
	
	public boolean 					isRepeaterEdge();
	public void 					setRepeaterEdge(boolean isRepeaterEdge);
	
	public boolean 					isPacketizeAudio();
	public void 					setPacketizeAudio(boolean packetizeAudio);
	public boolean 					isPacketizeVideo();
	public void 					setPacketizeVideo(boolean packetizeVideo);

    public IMediaStream 			getStartStream();
}
