/*
 * Models one RTP/RTSP stream: it owns the tracks negotiated for a session, the server-side media
 * stream created for them and, for video on demand, a media reader over the stored file. A typical
 * flow is getAppInstance, which loads RTP and RTSP settings once, then describe to build the SDP
 * text and its tracks, then createStream, then play or record through startStream. While the
 * stream runs, idle is called repeatedly to drive playback or detect timeouts, and shutdown
 * releases tracks, reader, stream and transport. Most mutable state is guarded by streamLock,
 * which is also handed to the internal RTP player. Repeater locking uses the repeaterStreams list
 * as its monitor, and touch counting uses touchObj.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Instances are built from a context and a stream id only. The session, application names and
 * stream name are set afterwards through setters, and they must be in place before getAppInstance
 * or describe run, since getVHost reads the session and getAppInstance reads the names.
 */
public class RTPStream
{
    /**
     * SDP location codes for RTSPExtraLine: describe writes stream-level lines after the session
     * header, audio lines inside the audio media section, and video lines inside the video or
     * MPEG-TS section.
     */
    public static final int SDPLOCATION_STREAM = 0;

    public static final int SDPLOCATION_AUDIO = 1;

    public static final int SDPLOCATION_VIDEO = 2;

    /**
     * Stream direction. startStream fills it from the first play or record call while it is still
     * unknown, and createStream uses it to choose the stream type.
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_PLAY = 1;
    public static final int MODE_PUBLISH = 2;

    /**
     * Audio/video sync strategies. avSyncNameToId maps configuration names onto them, and
     * isAVSyncNonSR groups the two strategies that do not use sender reports.
     */
    public static final int AVSYNCMETHODS_UNKNOWN = 0;
    public static final int AVSYNCMETHODS_SENDERREPORT = 1;
    public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
    public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

    /**
     * Keys for streamInfo entries. getMetadataPacket copies every non-null streamInfo value under
     * its key into the rtpsessioninfo object of the metadata.
     */
    public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "protocolversion";
    public static final String STREAMINFO_SESSIONPORIGIN = "origin";
    public static final String STREAMINFO_SESSIONNAME = "name";
    public static final String STREAMINFO_SESSIONINFORMATION = "information";
    public static final String STREAMINFO_SESSIONURI = "uri";
    public static final String STREAMINFO_SESSIONEMAILADDRESS = "emailaddress";
    public static final String STREAMINFO_SESSIONPHONENUMBER = "phonenumber";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
    public static final String STREAMINFO_SESSIONBANDWIDTH = "bandwidth";
    public static final String STREAMINFO_SESSIONTIMING = "timing";
    public static final String STREAMINFO_SESSIONREPEATTIMES = "repeattimes";
    public static final String STREAMINFO_SESSIONTIMEZONES = "timezones";
    public static final String STREAMINFO_SESSIONATTRIBUTES = "attributes";

    /**
     * Tracks negotiated for the session, keyed by track id, such as trackID=1 or mpegts-transport.
     * Iteration follows HashMap order, so methods that return the first matching track have no
     * defined choice when several tracks match.
     */
    private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
    /**
     * Second track set that is read only by getMetadataPacket, which prefers it over tracks
     * whenever it holds at least one entry.
     */
    private Map<String, RTPTrack> tracksInternal = new HashMap<String, RTPTrack>();
    /**
     * Maps a sequence key to a track id through addTrackId and getTrackId; nothing in this class
     * interprets the key.
     */
    private Map<String, String> seqToTrackId = new HashMap<String, String>();

    private RTPSession session = null;
    private RTPContext context = null;
    private IMediaStream stream = null;

    private String streamId = null;
    /**
     * Main monitor for this object's mutable state. createStream also passes it to the internal
     * RTP player, so the player and this stream serialize on the same lock.
     */
    private Object streamLock = new Object();

    private boolean resyncAudioVideoOnSR = false;
    private Map<String, String> streamInfo = new HashMap<String, String>();
    private Map<String, String> streamAttributes = new HashMap<String, String>();
    /**
     * Set by checkSendMetadata after the first send and cleared by resetSentMetadataFlag, so
     * metadata goes out once per reset.
     */
    private boolean sentMetadata = false;
    private String streamType = null;

    private String host = null;
    private String outHost = null;

    /**
     * Default names used until the setters replace them. getAppInstance returns null when either
     * the application name or the instance name is null.
     */
    private String appName = "_defapp_";
    private String appInstanceName = "_definst_";
    private String streamName = "unknown";
    private String streamNameLogging = "unknown";
    private String streamExt = "mp4";
    private String streamQueryStr = "";
    private String rtspBindIpAddress = null;
    /**
     * SDP connection and origin defaults. getAppInstance overwrites them once, first with the
     * application instance values and then with RTP properties of the same names.
     */
    private String rtspConnectionIpAddress = "0.0.0.0";
    private String rtspConnectionAddressType = "IP4";
    private String rtspOriginIpAddress = "127.0.0.1";
    private String rtspOriginAddressType = "IP4";
    private boolean rtspAlwaysUseSDPPorts = false;
    private long streamSessionId = -1;
    private long streamSessionVersion = -1;
    private String streamSessionIp = null;

    private boolean checkSSRC = true;
    private boolean checkIpAddr = false;
    private IUDPTransport udpTransport = null;
    private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
    /**
     * Default in milliseconds; createStream replaces it with the application instance value.
     */
    private int maxRTCPWaitTime = 10000;

    /**
     * MPEG-TS packet ids stay -1 until the setters assign them.
     */
    private int mpegtsVideoPID = -1;
    private int mpegtsAudioPID = -1;

    private boolean isRTSP = false;
    private int mode = MODE_UNKNOWN;
    private String transportMode = null;
    private long createTime = System.currentTimeMillis();
    /**
     * -1 means no NTP offset baseline has been recorded yet; getNormalizedNTPTimecode stores the
     * first offset it receives here.
     */
    private long ntpRTOffset = -1L;
    private List<String> repeaterStreams = new ArrayList<String>();
    private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    /**
     * Set by the first lockRepeaterStreams call and not cleared in this class, so later lock calls
     * acquire nothing.
     */
    private boolean repeaterStreamsLocked = false;
    private boolean appInstancePropsInited = false;
    /**
     * Milliseconds after which a live media-caster stream counts as ready even without audio or
     * video packets; 0 or less disables this shortcut. It can be overridden by the
     * streamReadyTimeout RTP property.
     */
    private int streamReadyTimeout = 10000;
    private String rtpMetadataProviderPath = null;
    private boolean isForceMPEGTSOut = false;
    private boolean isMPEGTSOut = false;
    private boolean isForceRTSPInterleaved = false;
    private boolean isMediaCasterAudio = true;
    private boolean isMediaCasterVideo = true;
    private String rtspSessionName = "WowzaMediaServer";
    private String rtspSessionDescription = null;
    private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
    private boolean sendSDESEvents = true;
    /**
     * Next interleaved channel number to hand out; getAutoAllocateInterleavePorts advances it by 2
     * on each call.
     */
    private int autoAllocateInterleavePorts = 0;
    private boolean isLive = false;
    /**
     * Reader over the stored file for VOD. It is opened in createStream when enableRTSPVOD is on
     * and the stream is not live, and it is closed and cleared in shutdown.
     */
    private IMediaReader mediaReader = null;
    private boolean enableRTSPVOD = true;
    private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
    /**
     * touchCount is raised by touch; isTimeout compares it against lastTimeoutCount and measures
     * elapsed time from lastTimeoutTimecode. All three fields are guarded by touchObj.
     */
    private long touchCount = 0;
    private Object touchObj = new Object();
    private long lastTimeoutCount = -1;
    private long lastTimeoutTimecode = -1;
    /**
     * Starts true. startStream clears it and pause sets it again.
     */
    private boolean isPaused = true;
    private boolean doResetPlayStream = false;
    /**
     * Becomes true after the first startStream. From then on, the one-time publish or play setup
     * is skipped, and later starts are treated as seeks or resumes.
     */
    private boolean isStreamStarted = false;
    /**
     * VOD timing in milliseconds. vodStartTimeTC is where the last seek landed, vodLastTimeTC
     * restarts at that value, and vodPlayLen holds a requested end point, where 0 means play to
     * the end.
     */
    private long vodStartTimeTC = 0;
    private long vodLastTimeTC = 0;
    private long vodPlayLen = 0;
    /**
     * Outgoing RTP destination, if any. When set, describe takes multicast addresses, ports and
     * the MPEG-TS choice from it, while startStream skips VOD positioning and idle does not pump
     * the player.
     */
    private RTPDestination rtpDestination = null;
    private String sdpLang = "en";
    
    public RTPStream(RTPContext context, String streamId)
    {
        this.context = context;
        this.streamId = streamId;
    }
    
    public RTPContext getRTPContext()
    {
        return context;
    }
    
    public Object getStreamLock()
    {
        return streamLock;
    }
    
    /**
     * Binds the track back to this stream before storing it. A track whose id is already present
     * replaces the earlier one.
     */
    public void addTrack(RTPTrack track)
    {
        synchronized(streamLock)
        {
            track.setStream(this);
            tracks.put(track.getTrackId(), track);
        }
        
    }
    
    public RTPTrack removeTrack(String trackId)
    {
        RTPTrack track=null;

        synchronized(streamLock)
        {
            track = tracks.remove(trackId);
        }

        return track;
    }

    /**
     * Same as addTrack but for the internal set used only when building metadata.
     */
    public void addTrackInternal(RTPTrack track)
    {
        synchronized(streamLock)
        {
            track.setStream(this);
            tracksInternal.put(track.getTrackId(), track);
        }
    }
    
    public RTPTrack removeTrackInternal(String trackId)
    {
        RTPTrack track=null;
        
        synchronized(streamLock)
        {
            track = tracksInternal.remove(trackId);
        }

        return track;
    }

    /**
     * Empties only the public track map; tracksInternal and the sequence map keep their entries.
     */
    public void clearTracks()
    {
        synchronized(streamLock)
        {
            tracks.clear();
        }
    }

    /**
     * Byte counts are dropped when no media stream exists, for example before createStream or
     * after shutdown.
     */
    public void incrementMediaInBytes(long len)
    {
        synchronized(streamLock)
        {
            if (stream != null)
                stream.incrementMediaInBytes(len);
        }
    }
    
    /**
     * Lenient lookup: a track matches when the requested id ends with the track's id, so a full
     * control URL ending in trackID=2 finds track trackID=2, or when the two ids are equal
     * ignoring case. The first match in HashMap order wins, and null is returned when nothing
     * matches.
     */
    public RTPTrack sloppyGetTrack(String trackId)
    {
        RTPTrack track=null;

        synchronized(streamLock)
        {
            for(RTPTrack curTrack : this.tracks.values())
            {
                if (trackId.endsWith(curTrack.getTrackId()))
                {
                    track=curTrack;
                }
                else if (trackId.equalsIgnoreCase(curTrack.getTrackId()))
                {
                    track=curTrack;
                }


                if (track != null)
                    break;
            }
        }
       
        return track;
    }
    
    public RTPTrack getTrack(String trackId)
    {
        RTPTrack track=null;
        
        synchronized(streamLock)
        {
            track = tracks.get(trackId);
        }
        
        return track;
    }
    
    public void addTrackId(String seq,String trackId)
    {
        synchronized(streamLock)
        {
            seqToTrackId.put(seq, trackId);
        }
    }
    
    public String getTrackId(String seq)
    {
        String trackId=null;
        
        synchronized(streamLock)
        {
            trackId = seqToTrackId.get(seq);
        }
        
        return trackId;
    }

    /**
     * Returns a copy of the track ids, so callers can iterate without holding streamLock.
     */
    public List<String> getTrackNames()
    {
        List<String> trackNameList = new ArrayList<String>();
        synchronized(streamLock)
        {
            trackNameList.addAll(this.tracks.keySet());
        }
        return trackNameList;
    }
    
    public RTPSession getSession()
    {
        return session;
    }

    public void setSession(RTPSession session)
    {
        this.session = session;
    }
    
    public String getStreamId()
    {
        return streamId;
    }
    
    public IMediaStream getStream()
    {
        IMediaStream liveStream = null;
        synchronized(streamLock)
        {
            liveStream=this.stream;
        }
       
        return liveStream;
    }
    
    /**
     * Returns the first audio track in HashMap order, or null. getVideoTrack and getStreamTrack
     * below work the same way for video and whole-stream tracks.
     */
    public RTPTrack getAudioTrack()
    {
        RTPTrack track=null;

        synchronized(streamLock)
        {
            for(RTPTrack curTrack : this.tracks.values())
            {
                if (curTrack.isAudio())
                {
                    track=curTrack;
                    break;
                }
            }
        }
       
        return track;
    }
    
    public RTPTrack getVideoTrack()
    {
        RTPTrack track=null;

        synchronized(streamLock)
        {
            for(RTPTrack curTrack : this.tracks.values())
            {
                if (curTrack.isVideo())
                {
                    track=curTrack;
                    break;
                }
            }
        }
       
        return track;
    }

    public RTPTrack getStreamTrack()
    {
        RTPTrack track=null;

        synchronized(streamLock)
        {
            for(RTPTrack curTrack : this.tracks.values())
            {
                if (curTrack.isStreamTrack())
                {
                    track=curTrack;
                    break;
                }
            }
        }
       
        return track;
    }
    
    public void addStreamInfo(String name,String value)
    {
        synchronized(streamLock)
        {
            this.streamInfo.put(name,value);
        }
    }

    public String getStreamInfo(String name)
    {
        String item=null;
        synchronized(streamLock)
        {
            item = this.streamInfo.get(name);
        }
        return item;
    }

    public void addStreamAttribute(String name,String value)
    {
        synchronized(streamLock)
        {
            this.streamAttributes.put(name,value);
        }
    }

    /**
     * Delegates to the RTP session, so setSession must have been called first.
     */
    public IVHost getVHost()
    {
        return session.getVHost();
    }
    
    public String getHost()
    {
        return host;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }

    public boolean streamExists()
    {
        return stream != null;
    }
    
    /**
     * Decides whether a media-caster source is ready for clients. With no media caster type
     * configured, or for a VOD stream, the answer is yes at once. For a live stream, the named
     * stream must exist, and it counts as ready either after streamReadyTimeout ms or once it
     * reports ready and a media packet of every enabled kind is cached.
     */
    public boolean isPublishStreamReady()
    {
        boolean streamReady=false;
        
        String mediaCasterType = getMediaCasterType();
        
        if (mediaCasterType == null)
            streamReady=true;
        else
        {
        	IApplicationInstance appInstance = getAppInstance();
            if (appInstance != null)
            {
            	boolean isLive = isLive();
            	if(!isLive)
            		streamReady=true;
            	else
            	{
	                IMediaStream theStream = null;
	                if (isLive)
	                {
		                // A live stream that does not exist in the instance yet is never ready.
		                theStream = appInstance.getStreams().getStream(getStreamName());
		                if (theStream == null)
		                    return streamReady;
	                }
	                else
	                {
	                	if(this.mediaReader == null)
	                		return streamReady;
	                }

	                // Example: with the default 10000 ms, a stream that has run for 10500 ms is
	                // ready whatever packets have arrived.
	                if (streamReadyTimeout > 0)
	                {
	                    if (theStream.getElapsedTime().getTime() > streamReadyTimeout)
	                        streamReady=true;
	                }
	                
	                if (!streamReady && theStream.isPublishStreamReady(isMediaCasterAudio, isMediaCasterVideo))
	                {
	                	// Slot 0 is the last audio media packet and slot 1 the last video media
	                	// packet; a kind disabled through isMediaCasterAudio or isMediaCasterVideo
	                	// is not required.
	                	AMFPacket[] packets = getLastPacketsByType(theStream);
	                    AMFPacket testPacketAudio = packets[0];
	                    AMFPacket testPacketVideo = packets[1];
	                	
	                    streamReady=true;                
	                    if (isMediaCasterAudio && testPacketAudio == null)
	                        streamReady=false;
	                    if (isMediaCasterVideo && testPacketVideo == null)
	                        streamReady=false;
	                }
            	}
            }
        }
            
        return streamReady;
    }

    /**
     * Acquires one media-caster stream item per name in streamList so the sources stay open while
     * this stream uses them. Only the first call does any work, because repeaterStreamsLocked
     * stays set afterwards.
     */
    public void lockRepeaterStreams(List<String> streamList)
    {
        synchronized(repeaterStreams)
        {
            if (repeaterStreamsLocked == false)
            {
                repeaterStreamsLocked=true;

                IApplicationInstance appInstance;
                MediaCasterStreamMap mediaCasterStreams;
                WMSReadWriteLock mediaCasterStreamLock;
                String mediaCasterType = getMediaCasterType();

                if (mediaCasterType != null)
                {
                    appInstance = getAppInstance();
                    IVHost vhost = appInstance.getVHost();
                    mediaCasterStreams = appInstance.getMediaCasterStreams();
                    MediaCasterItem mediaCasterDef=vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
                    
                    if (mediaCasterDef == null)
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn("HTTPStreamerSessionBase.lockRepeaterStreams: MediaCaster type not found: "+mediaCasterType);
                    else
                    {
                        // Each flag is read from the media caster definition first, and the
                        // application instance's media caster properties then override it.
                        boolean isLiveRepeater = mediaCasterDef.getProperties().getPropertyBoolean("isLiveRepeater", false);

                        this.isMediaCasterAudio = mediaCasterDef.getProperties().getPropertyBoolean("isMediaCasterAudio", this.isMediaCasterAudio);
                        this.isMediaCasterAudio = appInstance.getMediaCasterProperties().getPropertyBoolean("isMediaCasterAudio", this.isMediaCasterAudio);
                        this.isMediaCasterVideo = mediaCasterDef.getProperties().getPropertyBoolean("isMediaCasterVideo", this.isMediaCasterVideo);
                        this.isMediaCasterVideo = appInstance.getMediaCasterProperties().getPropertyBoolean("isMediaCasterVideo", this.isMediaCasterVideo);

                        mediaCasterStreamLock=mediaCasterStreams.getLock();
                        // All acquisitions happen under the media caster map's write lock, which
                        // the finally block releases even when an acquire throws.
                        mediaCasterStreamLock.writeLock().lock();
                        try
                        {
                        	MediaCasterStreamItem streamItem = null;
                        	for(String streamName : streamList)
                        	{
                        		// For live repeaters, each name is mapped through the media caster
                        		// naming utility and becomes this stream's name; with several
                        		// names, the last mapped name remains.
                        		if(isLiveRepeater)
                        		{
                            		streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
                            		setStreamName(streamName);
                        		}
                        		// acquire may return null. Only non-null items are kept, and
                        		// unlockRepeaterStreams releases exactly those.
                        		streamItem = mediaCasterStreams.acquire(streamName, mediaCasterDef);
                        		if(streamItem != null)
                        			this.repeaterStreamItems.add(streamItem);
                        	}
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error("RTPStream.lockRepeaterStreams: " + e.toString());
                        }
                        finally
                        {
                            mediaCasterStreamLock.writeLock().unlock();
                        }

                        // Logs the names as given in streamList, not the mapped names, and runs
                        // after the write lock is released.
                        for(String streamName : streamList)
                        	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info("RTPStream.lockRepeaterStreams: repeaterLock: "+streamName);
                    }
                }
            }
        }
    }

    /**
     * Releases every item acquired by lockRepeaterStreams under the media caster map's write lock.
     * It does nothing unless at least one item was acquired.
     */
    public void unlockRepeaterStreams()
    {
        synchronized(repeaterStreams)
        {
            if (repeaterStreamsLocked && this.repeaterStreamItems.size() > 0)
            {
                IApplicationInstance appInstance = getAppInstance();
                if(appInstance != null)
                {
                    String mediaCasterId = "";
                    List<String> outputStreamList = new ArrayList<String>();
                    
                    MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
                    WMSReadWriteLock mediaCasterStreamLock=mediaCasterStreams.getLock();
                    mediaCasterStreamLock.writeLock().lock();
                    try
                    {
                        for(MediaCasterStreamItem repeaterItem : this.repeaterStreamItems)
                        {
                            if(repeaterItem == null)
                            	continue;
                            repeaterItem.release();
                        	// The media caster id of each released item is collected so the log
                        	// lines can be written after the lock is dropped.
                        	mediaCasterId = repeaterItem.getMediaCasterId();
                        	outputStreamList.add(mediaCasterId);
                        }
						
            		}
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error("RTPStream.unlockRepeaterStreams: " + e.toString());
                    }
                    finally
                    {
                        mediaCasterStreamLock.writeLock().unlock();
                    }
                    
                    for(String streamName : outputStreamList)
                    	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info("RTPStream.unlockRepeaterStreams: repeaterUnLock: "+streamName);

                }
                
            }
        }
    }

    /**
     * Resolves the media caster type from the stream type definition, using this stream's type or
     * else the instance default. The instance's stream properties override the definition's value,
     * and null means the stream is not fed by a media caster.
     */
    public String getMediaCasterType()
    {
        String mediaCasterType = null;

        IApplicationInstance appInstance = getAppInstance();
        if (appInstance != null)
        {
            String streamType = getStreamType();
            if (streamType == null)
                streamType = appInstance.getStreamType();
            StreamItem streamDef=appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamDef != null)
            {
                mediaCasterType = streamDef.getProperties().getPropertyStr("mediaCasterType", mediaCasterType);
                mediaCasterType = appInstance.getStreamProperties().getPropertyStr("mediaCasterType", mediaCasterType);
            }
        }
        return mediaCasterType;
    }
    
    /**
     * Creates a reader for the file extension, initializes it with the instance's storage path and
     * stream name, and opens it only when doOpen is true. Errors are logged, and whatever reader
     * was created so far is still returned.
     */
    private IMediaReader getMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean doOpen)
	{
		IMediaReader reader = null;
		
		try
		{
			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);

			if (reader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				reader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				
				if(doOpen)
					reader.open(streamStoragePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.getMediaReader: " + e.toString());
		}

		return reader;
	}
    
    /**
     * Creates the server-side media stream once. It returns true only when this call created the
     * stream, and it returns false when a stream already exists, no application instance is found,
     * or creation throws.
     */
    public boolean createStream(RTPRequestStatus status)
    {
        boolean isOK=false;

        try
        {
            synchronized(streamLock)
            {
                if (stream == null)
                {
                    IApplicationInstance appInstance = getAppInstance();
					
                    if (appInstance != null)
                    {
                    	// The sync method and RTCP wait time come from the application instance
                    	// each time a stream is created, replacing any earlier setter values.
                    	this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
                        this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

                        MediaStreamMap streams=appInstance.getStreams();
                        int streamIndex=streams.getNextStreamIndex();
                        String streamTypeStr = this.getStreamType();
                        if (streamTypeStr == null)
                            streamTypeStr = appInstance.getStreamType();
                        // Every stream that is not in publish mode, including mode unknown, is
                        // created with type rtpout, whatever stream type is configured.
                        if (!this.isModePublish())
                            streamTypeStr = "rtpout";
                        stream=streams.getStreamClientless(streamIndex, streamTypeStr);
                        if (stream != null)
                        {
                            stream.setRTPStream(this);
                            // The internal RTP player shares streamLock, so packet output and this
                            // object's state changes do not interleave.
                            RTPPlayer player = getInternalRTPPlayer();
                            if (player != null)
                            	player.setLock(streamLock);

                            appInstance.getModFunctions();
                            
							WMSLoggerFactory.putGlobalLogValue("x-vhost",appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue("x-app",appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue("x-appinst",appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, "stream", "create", 200, "streamType:"+streamTypeStr+" streamIndex:"+streamIndex);

				        	// Opens the VOD reader right away, so describe, getDuration and
				        	// seeking have a file to work with.
				        	if(enableRTSPVOD && !this.isLive())
				        	{
				        		mediaReader = getMediaReader(appInstance, stream, this.getStreamName(), this.getStreamExt(), true);
				        	}
                            
                            isOK=true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.createStream: " + e.toString());
            e.printStackTrace();
        }
        
        return isOK;
    }
    
    /**
     * Tears down in a fixed order: repeater items, then tracks, then the VOD reader, then the
     * media stream with its log and notify events, and finally the UDP transport. Any exception is
     * logged and not rethrown.
     */
    public void shutdown(RTPRequestStatus status)
    {
        // Repeater items are released before streamLock is taken, under the repeaterStreams
        // monitor.
        this.unlockRepeaterStreams();

        try
        {
            synchronized(streamLock)
            {
                // Each track is shut down in its own try block, so one failing track does not stop
                // the others or the stream teardown.
                for(RTPTrack track : tracks.values() )
                {
                    try{track.shutdown(status);} catch (Exception e) { WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.shutdown: " + e.toString()); }
                }
                
                this.tracks.clear();
                
                if(mediaReader != null)
                {
                	mediaReader.close();
                	mediaReader = null;
                }

                if (stream != null)
                {
                	IApplicationInstance appInstance = this.getAppInstance();
                    
                    if(appInstance != null)
                    {
						WMSLoggerFactory.putGlobalLogValue("x-vhost",appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue("x-app",appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue("x-appinst",appInstance.getName());
                    }
					
                	if(stream.isPlay())
                		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "stop", 200, stream.getName());
                	else
                		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "unpublish", 200, stream.getName());

                    // After close, a published stream goes through publish and then
                    // stopPublishing, while a played stream is removed from the instance's play
                    // streams instead.
                    stream.close();

                    if (stream.isPlay() == false)
                    {
                        stream.publish();
                        stream.stopPublishing();
                    }
                    else if (appInstance != null)
                        appInstance.removePlayStreamByName(stream);
                    // The stop event fires at most once per play: the send flag is cleared before
                    // notifyActionStop, and startStream sets it again when play begins.
                    if (stream.isPlay())
                    {
                        if (stream.isSendPlayStopLogEvent())
                        {
                            stream.setSendPlayStopLogEvent(false);
                            stream.notifyActionStop();
                        }
                    }
                    else
                        stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                    
                    if (appInstance != null)
                        appInstance.getStreams().removeStream(stream.getSrc());
                }
                
                this.stream=null;
                
                // The transport is unbound and dropped, so a later getUDPTransport builds a new
                // one.
                if (this.udpTransport != null)
                    this.udpTransport.unbindAll();
                this.udpTransport=null;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.shutdown: " + e.toString());
        }
    }
    
    /**
     * Finds the application instance by application and instance name on the session's virtual
     * host. On the first successful lookup, it also copies RTP and RTSP settings into this object,
     * and it returns null if the application is missing or the lookup fails.
     */
    public IApplicationInstance getAppInstance()
    {
        IApplicationInstance appInstance = null;
        
        IVHost vhost=getVHost();
        
        if (appName == null || appInstanceName == null)
            return appInstance;


        // The virtual host's application write lock is held only for the lookup and is released in
        // finally even when the lookup throws.
        WMSReadWriteLock applicationsLock=vhost.getApplicationLock();
        applicationsLock.writeLock().lock();
        try 
        {
            IApplication app = vhost.getApplication(appName);
            if (app != null)
            {
                appInstance=app.getAppInstance(appInstanceName);
            }
            else
            {
                WMSLoggerFactory.getLogger(RTPStream.class).warn("Application folder ([install-location]/applications/"+appName+") is missing");
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPStream.class).error("RTPStream.getAppInstance: " + e.toString());
        }
        finally
        {
            applicationsLock.writeLock().unlock();
        }

        // Settings are applied once, on the first lookup that finds an instance. The flag is
        // checked again under streamLock, so two concurrent first calls do not both apply them.
        if (appInstance != null && this.appInstancePropsInited == false)
        {
            try
            { 
                synchronized(streamLock)
                {
                    if (this.appInstancePropsInited == false)
                    {
                        WMSProperties rtpProps = appInstance.getRTPProperties();

                        // Instance values are applied first, and RTP properties of the same names
                        // then override them; for example, an rtspOriginIpAddress RTP property
                        // wins over the instance's origin address.
                        this.setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
                        this.setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
                        this.setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
                        this.setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
                        this.setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

                        this.setRTSPBindIpAddress(rtpProps.getPropertyStr("rtspBindIpAddress", this.getRTSPBindIpAddress()));
                        this.setRTSPConnectionIpAddress(rtpProps.getPropertyStr("rtspConnectionIpAddress",this.getRTSPConnectionIpAddress()));
                        this.setRTSPConnectionAddressType(rtpProps.getPropertyStr("rtspConnectionAddressType",this.getRTSPConnectionAddressType()));
                        this.setRTSPOriginIpAddress(rtpProps.getPropertyStr("rtspOriginIpAddress",this.getRTSPOriginIpAddress()));
                        this.setRTSPOriginAddressType(rtpProps.getPropertyStr("rtspOriginAddressType",this.getRTSPOriginAddressType()));
                        // Plain fields are overridden directly from RTP properties, with their
                        // current values, mostly the field defaults, used when a property is
                        // absent.
                        this.streamReadyTimeout = rtpProps.getPropertyInt("streamReadyTimeout",streamReadyTimeout);
                        this.rtpMetadataProviderPath = rtpProps.getPropertyStr("rtpMetadataProvider",this.rtpMetadataProviderPath);
                        this.isForceMPEGTSOut = rtpProps.getPropertyBoolean("forceMPEGTSOut",this.isForceMPEGTSOut);
                        this.isForceRTSPInterleaved = rtpProps.getPropertyBoolean("forceRTSPInterleaved",this.isForceRTSPInterleaved);
                        this.rtspSessionName = rtpProps.getPropertyStr("rtspSessionName",this.rtspSessionName);
                        this.rtspSessionDescription = rtpProps.getPropertyStr("rtspSessionDescription",this.rtspSessionDescription);
                        this.sendSDESEvents = rtpProps.getPropertyBoolean("sendSDESEvents", this.sendSDESEvents);
                        this.enableRTSPVOD = rtpProps.getPropertyBoolean("enableRTSPVOD",this.enableRTSPVOD);
                        this.rtspAlwaysUseSDPPorts = rtpProps.getPropertyBoolean("rtspAlwaysUseSDPPorts",this.rtspAlwaysUseSDPPorts);
                        this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
                        this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());

                        // isLive is set here from the stream type definition, which is why
                        // createStream, startStream and describe call getAppInstance before they
                        // consult isLive.
                        String streamType = this.getStreamType();
                        if (streamType == null)
                            streamType = appInstance.getStreamType();
                        StreamItem streamDef=vhost.getStreamTypes().getStreamDef(streamType);
                        if (streamDef != null)
                        {
                            WMSProperties streamProps = streamDef.getProperties();
                            // isLive changes only when the definition contains the isLive key;
                            // otherwise the current value, false by default, stays.
                            if (streamProps.containsKey("isLive") == true)
                            {
                                this.isLive = streamProps.getPropertyBoolean("isLive", this.isLive);
                            }
                        }

                        this.appInstancePropsInited = true;
                    }
                }
            }
        	catch (Exception e)
			{
        		WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.doRecord: "+e.toString());
        		e.printStackTrace();
			}
        }
        
        return appInstance;
    }

    public boolean isPaused()
    {
        boolean doPause = false;
        synchronized(streamLock)
        {
            doPause=this.isPaused;
        }
        return doPause;
    }

    /**
     * Converts the reader's length from milliseconds to seconds, e.g. 125500 gives 125.5. It
     * returns -1.0 when there is no reader or the length is not positive.
     */
    public double getDuration()
    {
        double duration = -1.0D;
        synchronized(streamLock)
        {
            if (mediaReader != null)
            {
            	long len = mediaReader.getDuration();
            	if(len > 0)
            		duration = (double)len / 1000.0D;
            }
        }
        return duration;
    }

    /**
     * Flag raised by startStream on every repeat start other than a resume; it is cleared only
     * through setResetPlayStream.
     */
    public boolean isResetPlayStream()
    {
        boolean isResetPlayStream = false;
        synchronized(streamLock)
        {
            isResetPlayStream = this.doResetPlayStream;
        }
        return isResetPlayStream;
    }

    public void setResetPlayStream(boolean resetPlayStream)
    {
        synchronized(streamLock)
        {
            this.doResetPlayStream=resetPlayStream;
        }
    }
    
    /**
     * Unwraps the RTP player only when the stream's player is a MediaStreamRTPPlay; otherwise it
     * returns null. It reads this.stream directly, so a stream must already exist.
     */
    private RTPPlayer getInternalRTPPlayer()
    {
    	RTPPlayer rtpPlayer = null;
        IMediaStreamPlay streamPlay = this.stream.getPlayer();
        if (streamPlay != null)
        {
            if (streamPlay instanceof MediaStreamRTPPlay)
            {
                MediaStreamRTPPlay mediaStreamRTPPlay = (MediaStreamRTPPlay)streamPlay;
                rtpPlayer = mediaStreamRTPPlay.getInternalPlayer();
            }
        }
        return rtpPlayer;
    }
    
    /**
     * Shared body of play and record. It fixes the mode, handles the requested range or a resume,
     * sets VOD read position and RTP-Info for plain play, performs the one-time publish or play
     * setup, logs and notifies, then starts every track. The returned result carries the effective
     * range and RTP-Info.
     */
    private RTPStreamPlayResult startStream(RTPRequestStatus status, int playMode, double startSeconds, double endSeconds)
    {
    	RTPStreamPlayResult playResult = new RTPStreamPlayResult();
        playResult.setRangeStart(startSeconds);
        playResult.setRangeStop(endSeconds);

        // Without a created stream, the result holds only the requested range, and nothing else
        // changes.
        if(this.stream == null)
            return playResult;
        
        try
        {
            synchronized(streamLock)
            {
            	// Only the first call sets the mode, so a later record on a played stream still
            	// runs as play.
            	if(mode == MODE_UNKNOWN)
                	mode = playMode;

                // A negative start on a VOD stream is treated as a resume from the paused point
                // rather than a reposition.
                boolean doResume = false;
                if(startSeconds < 0 && !this.isLive())
                	doResume = true;

                this.isPaused = false;
                // Any start after the first, other than a resume, raises doResetPlayStream so the
                // play stream gets reset.
                if(this.isStreamStarted && !doResume)
                    this.doResetPlayStream = true;

            	IApplicationInstance appInstance = getAppInstance();
	            MediaStreamMap streams = appInstance.getStreams();
                
	            RTPSession session = this.getSession();
                // Without a start time, the result reports the range remembered on the RTP
                // session; with a start time, that range is stored on the session for later calls.
                if(startSeconds < 0)
                {
                    playResult.setRangeStart(session.getRTSPPlayRangeStart());
                    playResult.setRangeStop(session.getRTSPPlayRangeStop());
                }
                else
                {
                    session.setRTSPPlayRangeStart(startSeconds);
                    session.setRTSPPlayRangeStop(endSeconds);
                }

	            boolean isRecord = false;
	            boolean isAppend = this.stream.isAppend();
	            String overrideMediaLength = null;

	            // VOD positioning and RTP-Info are produced only in play mode with no outgoing RTP
	            // destination.
	            if((mode == MODE_PLAY) && (this.rtpDestination == null))
	            {
	            	// A fresh VOD play clears any earlier end point and start time before
	            	// positioning the reader.
	            	if(!this.isLive() && !doResume)
	            	{
		            	vodPlayLen = 0;
						vodStartTimeTC = 0;
						
	                	IMediaReader mediaReader = getMediaReader();
	                	if(mediaReader != null)
	                	{
	                		if(startSeconds >= 0)
	                		{
	    						// Seconds become milliseconds by rounding, e.g. 12.3456 s becomes
	    						// 12346 ms.
	    						long startMS = Math.round(startSeconds * 1000.0D);
	    						long endMS = Math.round(endSeconds * 1000.0D);
	    						// An end point counts only when it differs from the file's
	    						// duration by more than 2 ms. With a 60000 ms file, an end of 30.0
	    						// s sets vodPlayLen to 30000, while 60.001 s (60001 ms) leaves it
	    						// at 0.
	    						if(endMS > 0L && Math.abs(mediaReader.getDuration() - endMS) > 2L)
	    						{
	    							vodPlayLen = endMS;
	    						}
	    						
								if(startMS > 0L)
								{
		    						// If the seek finds nothing, the reader rewinds and playback
		    						// starts from the beginning.
		    						PlaylistSeekResult seekResult = mediaReader.seek(startMS, 3);
									if(seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long resultTimecode = 0;
										playMode = 1;
										switch(playMode)
										{
											case 1:
											{
												// Prefers the seek's video position when it is
												// valid, so playback starts at the video seek point,
												// and falls back to the general position otherwise.
												if(seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
												{
													resultTimecode = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													resultTimecode = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											}
											case 3:
											{
												resultTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											case 4:
											{
												resultTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
										}

										// Records where the seek actually landed, which can be
										// earlier than startMS; later starts report this value
										// through notifyActionSeek.
										vodStartTimeTC = resultTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
	                		}
	                		else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
	                	}

						// The last-sent timecode restarts at the new start point.
						vodLastTimeTC = vodStartTimeTC;
	            	}
	            	
	            	
	            	// Sequence numbers default to 1 and are taken from the internal RTP player
	            	// when one exists, so RTP-Info matches the next packets that player sends.
	            	int videoSequence = 1;
	            	int audioSequence = 1;

	            	RTPPlayer player = getInternalRTPPlayer();
	            	if(player != null)
	            	{
	            		videoSequence = player.getNextVideoSequence();
	            		audioSequence = player.getNextAudioSequence();
	            	}

	            	String rtpInfo = null;
	            	if(doResume)
	            	{
	            		long resumeTimecode = -1L;
	            		
	            	    List<AMFPacket> results = null;
	            	    // A resume peeks ahead in windows of 1000, 2000 and so on up to 8000 ms
	            	    // until it finds the first audio or video packet; that packet's absolute
	            	    // timecode becomes the resume point.
	            	    for(int ii = 0; ii < 8; ii++)
	            	    {
	                	    results = player.peekVODPackets(this, 1000 + (ii*1000));
	                	    for(AMFPacket curPacket : results)
	                	    {
	                	    	int curType = curPacket.getType();
	                	    	if(curType == IVHost.CONTENTTYPE_AUDIO || curType == IVHost.CONTENTTYPE_VIDEO)
	                	    	{
	                	    		resumeTimecode = curPacket.getAbsTimecode();
	                	    		break;
	                	    	}
	                	    }
	                	    
	                	    if(resumeTimecode >= 0)
	                	    	break;
	            	    }

	            	    // reset the start time
						if(resumeTimecode >= 0)
						{
							// The reported range and RTP-Info restart at that packet, e.g.
							// timecode 42500 gives a range start of 42.5, and VOD throttling is
							// reset to the same point; if no packet was found, rtpInfo stays null.
							playResult.setRangeStart((double)resumeTimecode/1000.0D);
	            	        rtpInfo = formatRTPInfo(resumeTimecode, videoSequence, audioSequence);
	            	        player.resetVODThrottling(resumeTimecode);
						}
	            	}
	            	else
	            		rtpInfo = this.getRTPInfo(startSeconds, videoSequence, audioSequence);
	            	

	        		playResult.setRTPInfo(rtpInfo);
	            }

	            // The media stream's own monitor is taken here while streamLock is already held.
	            synchronized(this.stream)
	            {
	                // The publish or play setup runs only on the first start; later calls skip it
	                // and only log and notify.
	                if (!this.isStreamStarted)
	                {
	                    // Publish setup copies name, extension and query string onto the stream,
	                    // tells the stream map, and then starts publishing, with record left
	                    // false.
	                    if (this.isModePublish())
	                    {
	                        this.stream.setOpen(true);
	                        this.stream.setRecord(isRecord);
	                        this.stream.setAppend(isAppend);
	                        this.stream.setName(streamName);
	                        this.stream.setExt(streamExt);
	                        this.stream.setQueryStr(streamQueryStr);
	                        streams.notifyPlayPublish(this.stream);
	                        this.stream.startPublishing();
	                    }
	                    else
	                    {
	                        // Play setup names the stream from offset 0 with no end, marks it
	                        // playing, then resets the player, interrupts any running play and
	                        // starts play again.
	                        this.stream.setOpen(true);
	                        this.stream.setPlay(true);
	                        this.stream.setName(streamName, overrideMediaLength, streamExt, streamQueryStr, 0.0, -1.0, 1);
	                        this.stream.setIsPlaying(true);
	                        IMediaStreamPlay streamPlay = this.stream.getPlayer();
	                        if (streamPlay != null)
	                        {
	                            streamPlay.reset(true);
	                            streamPlay.interruptPlay();
	                            streamPlay.startPlay();
	                        }
	                    }
	                }

                    // These global values tag the log lines below with the virtual host,
                    // application and instance.
                    WMSLoggerFactory.putGlobalLogValue("x-vhost",appInstance.getVHost().getName());
                    WMSLoggerFactory.putGlobalLogValue("x-app",appInstance.getApplication().getName());
                    WMSLoggerFactory.putGlobalLogValue("x-appinst",appInstance.getName());

                    if (this.isModePublish())
                    {
                        this.getSession().updateLoggingValues();
    					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "publish", 200, streamName);
                        if (isRecord == true)
        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "record", 200, streamName);
                        this.getSession().clearLoggingValues();
                        this.stream.notifyActionPublish(streamName, isRecord, isAppend);
                    }
                    else
                    {
                        // playMode is reused here as a flag. 1 means a repeat start on a VOD
                        // stream and is logged and notified as a seek to vodStartTimeTC, while 0
                        // covers a first play or any live start.
                        playMode = 0;
                        if(this.isStreamStarted && !this.isLive())
                            playMode=1;
                        this.getSession().updateLoggingValues();
                        if(doResume)
        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "unpause", 200, streamName);
                        else if (playMode == 1)
        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "seek", 200, streamName);
                        else
        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 200, streamName);
                        this.getSession().clearLoggingValues();
                        this.stream.setSendPlayStopLogEvent(true);

                        if (this.session != null)
                        {
                            // The RTP session is registered with the instance only on the first
                            // start.
                            if(!this.isStreamStarted)
                                appInstance.registerPlayRTPSession(this.session);
                        }

                        if (playMode == 1)
                            this.stream.notifyActionSeek(this.vodStartTimeTC);
                        else
                            this.stream.notifyActionPlay(this.streamName, 0.0, -1.0, 1);
                    }
	            }

	            // With at most one track on the first start, sync switches to the system clock,
	            // overriding the method set in createStream.
	            if(tracks.size() <= 1 && !this.isStreamStarted)
	                this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
	            
	            // Tracks play or record according to mode, and the loop stops at the first track
	            // that leaves status not good; isStreamStarted is set true even then.
	            for(RTPTrack track : tracks.values())
	            {
	                if(mode == MODE_PLAY)
	                    track.play(status,this.isStreamStarted);
	                else
	                    track.record(status,this.isStreamStarted);
	                
	                if(!status.isGood())
	                    break;
	            }
	            
	            this.isStreamStarted = true;
            }
        }
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.doRecord: "+e.toString());
    		e.printStackTrace();
		}
    
        return playResult;
    }
    
    /**
     * Bounds of -1 mean no explicit range; startStream then reports the range stored on the RTP
     * session.
     */
    public RTPStreamPlayResult record(RTPRequestStatus status)
    {
    	return record(status,-1.0D,-1.0D);
    }
    
    public RTPStreamPlayResult record(RTPRequestStatus status, double startSeconds, double endSeconds)
    {
    	return startStream(status, MODE_PUBLISH, startSeconds, endSeconds);
    }
    
    public RTPStreamPlayResult play(RTPRequestStatus status)
    {
    	return play(status, -1.0D, -1.0D);
    }

    public RTPStreamPlayResult play(RTPRequestStatus status, double startSeconds, double endSeconds)
    {
    	return startStream(status, MODE_PLAY, startSeconds, endSeconds);
    }
    
    /**
     * Attaches or detaches every track to the given session while streamLock is held.
     */
    public void attachToWMSSession(RtmpSessionInfo session)
    {
        synchronized(streamLock)
        {
            for(RTPTrack track : tracks.values() )
            {
                track.attachToWMSSession(session);
            }
        }
    }
    
    public void detachFromWMSSession(RtmpSessionInfo session)
    {
        synchronized(streamLock)
        {
            for(RTPTrack track : tracks.values() )
            {
                track.detachFromWMSSession(session);
            }
        }
    }

    
    /**
     * Marks the stream paused and logs it before pausing each track, stopping at the first bad
     * status; the paused flag stays set even then.
     */
    public void pause(RTPRequestStatus status)
    {
        try
        {
            synchronized(streamLock)
            {
                this.isPaused = true;

                IMediaStream stream = this.getStream();
                if(stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "pause", 200, streamName);

                for(RTPTrack track : tracks.values())
                {
                	track.pause(status);
                    if(!status.isGood())
                        break;
                }
            }
        }
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.doRecord: "+e.toString());
    		e.printStackTrace();
		}
    }

    /**
     * Announces each track and stops at the first bad status; unlike the other track loops, this
     * one does not take streamLock.
     */
    public void announce(RTPRequestStatus status)
    {
        for(RTPTrack track : tracks.values() )
        {
            track.announce(status);
            
            if (!status.isGood())
                break;
        }
    }

    public boolean isResyncAudioVideoOnSR()
    {
        return resyncAudioVideoOnSR;
    }

    public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
    {
        this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
    }
    
    /**
     * Builds an onMetaData AMF data list that describes each track and the session info, and
     * returns it serialized. It returns null if building throws.
     */
    public byte[] getMetadataPacket()
    {
        byte[] metadataBytes = null;
        try
        {
            AMFDataMixedArray metaData = new AMFDataMixedArray();

            IMediaStream stream = getStream();
            // These defaults apply only when no media stream exists yet; otherwise the published
            // codec ids are used.
            int audioCodecId = 0x0a; // AAC
            int videoCodecId = 7; // AVC
            if (stream != null)
            {
                audioCodecId = stream.getPublishAudioCodecId();
                videoCodecId = stream.getPublishVideoCodecId();
            }
            
            AMFDataArray amfTrackInfo = new AMFDataArray();

            Iterator<RTPTrack> tracksIter = null;
            // tracksInternal wins whenever it is not empty, and the public tracks are used only
            // otherwise.
            if (this.tracksInternal.size() > 0)
            	tracksIter = this.tracksInternal.values().iterator();
            else
            	tracksIter = this.tracks.values().iterator();

            while(tracksIter.hasNext())
            {
                RTPTrack track = tracksIter.next();
                AMFDataObj amfTrack = new AMFDataObj();
                amfTrack.put("timescale", new AMFDataItem(track.getTimescale()));
                amfTrack.put("language", new AMFDataItem("eng"));
                
                AMFDataArray amfSampleDescription = new AMFDataArray();
                AMFDataObj amfSample = new AMFDataObj();
                amfSample.put("sampletype", new AMFDataItem(track.getSampleType()));
                amfSampleDescription.add(amfSample);
                amfTrack.put("sampledescription", amfSampleDescription);
                
                byte[] config = track.getCodecConfig();
                // For audio, channel count and sample rate start from the track's values, and the
                // track timescale serves as the sample rate.
                if (track.isAudio())
                {
                    int channels = track.getChannelCount();
                    int sampleRate = track.getTimescale();
                    amfTrack.put("type", "audio");
                    if (config != null)
                    {
                        amfTrack.put("config", BufferUtils.encodeHexString(config));
                        // With AAC (codec id 10), the config is decoded, and its channels and
                        // sample rate replace the track's values when decoding succeeds; the
                        // config itself is always exposed as a hex string.
                        if(audioCodecId == 10)
                        {
                            AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);
                            if(frame != null)
                            {
                                amfTrack.put("description", frame.toString());
                                channels = frame.getChannels();
                                sampleRate = frame.getSampleRate();
                            }
                        }
                    }
                    
                    // Audio codec ids map to short names, and ids not listed fall back to mp4a.
                    String audiocodecid="mp4a";
                    switch(audioCodecId)
                    {
                        case 10:
                            audiocodecid = "mp4a";
                            break;
                        case 2:
                            audiocodecid = ".mp3";
                            break;
                        case 15:
                            audiocodecid = ".mp3";
                            break;
                        case 8:
                            audiocodecid = "g711u";
                            break;
                        case 7:
                            audiocodecid = "g711a";
                            break;
                        case 1:
                            audiocodecid = "pcmswf";
                            break;
                        case 6:
                            audiocodecid = "asao";
                            break;
                        case 5: // NellyMoser 8Khz
                            audiocodecid = "asao8";
                            break;
                        case 4: // NellyMoser 16Khz
                            audiocodecid = "asao16";
                            break;
                        case 11:
                            audiocodecid = "speex";
                            break;
                        case 0:
                            audiocodecid = "pcmbe";
                            break;
                        case 3:
                            audiocodecid = "pcmle";
                            break;
                        case 9:
                            audiocodecid = "vorbis";
                            break;
                        default:
                            break;
                    }
                    // These keys sit at the top level, not per track, so with several audio tracks
                    // the last one iterated wins.
                    metaData.put("audiochannels",new AMFDataItem(channels));
                    metaData.put("audiosamplerate",new AMFDataItem(sampleRate));
                    metaData.put("audiocodecid",new AMFDataItem(audiocodecid));
                }
                if (track.isVideo())
                {
                    int width = track.getWidth();
                    int height = track.getHeight();
                    amfTrack.put("type", "video");
                    if (config != null)
                    {
                        // For a video config, the profile-level-id and sprop-parameter-sets
                        // strings are stored per track, and the decoded description is added when
                        // decoding succeeds.
                        H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 0, config.length);
                        if (parts != null)
                        {
                            String profileLevel = parts.getProfileLevelIdStr();
                            String paramSets = parts.getSpropParameterSetsStr();
                            amfTrack.put("profile-level-id", profileLevel);
                            amfTrack.put("sprop-parameter-sets",paramSets);
                        }
                        H264CodecConfigInfo info = H264Utils.decodeAVCC(config);
                        if (info != null)
                        {
                            amfTrack.put("description", info.toString());
                            // Decoded dimensions replace the track's only when both track values
                            // are 0 or less.
                            if (width <= 0 && height <= 0)
                            {
                                width=info.width;
                                height=info.height;
                            }
                        }
                    }
                    // Video codec ids map to short names, and unlisted ids fall back to avc1;
                    // videocodecid is also top level, so the last video track wins.
                    String videocodecid="avc1";
                    switch(videoCodecId)
                    {
                        case 7:
                            videocodecid="avc1";
                            break;
                        case 2:
                            videocodecid="spark";
                            break;
                        case 4:
                            videocodecid="vp6";
                            break;
                        case 5:
                            videocodecid="vp6a";
                            break;
                        case 3:
                            videocodecid="screen";
                            break;
                        case 6:
                            videocodecid="screen2";
                            break;
                        case 8:
                            videocodecid="vp8";
                            break;
                        default:
                            break;
                    }
                    metaData.put("videocodecid",new AMFDataItem(videocodecid));
                    // Width and height are written only when both are positive.
                    if (width > 0 && height > 0)
                    {
                        metaData.put("width", new AMFDataItem(width));
                        metaData.put("height", new AMFDataItem(height));
                    }
                }
                amfTrackInfo.add(amfTrack);
            }
            metaData.put("trackinfo",amfTrackInfo);
            
            AMFDataObj amfStreamInfo = new AMFDataObj();

            // Session info and attributes are copied with null values skipped, and the attributes
            // are nested under the key attributes inside rtpsessioninfo.
            for(String nameStr : this.streamInfo.keySet())
            {
                String valueStr = this.streamInfo.get(nameStr);
                if (valueStr == null)
                    continue;
                amfStreamInfo.put(nameStr, new AMFDataItem(valueStr));
            }
            
            AMFDataObj amfAttributes = new AMFDataObj();
            for(String nameStr : this.streamAttributes.keySet())
            {
                String valueStr = this.streamAttributes.get(nameStr);
                if (valueStr == null)
                    continue;
                amfAttributes.put(nameStr, new AMFDataItem(valueStr));
            }
            
            amfStreamInfo.put("attributes", amfAttributes);
            
            metaData.put("rtpsessioninfo", amfStreamInfo);
            
            // Packs the name onMetaData followed by the metadata array; sendMetadata sends these
            // bytes as one data packet.
            AMFDataList metaDataList = new AMFDataList();
            metaDataList.add(new AMFDataItem("onMetaData"));
            metaDataList.add(metaData);
            
            metadataBytes = metaDataList.serialize();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.getMetadataPacket: " + e.toString());
            e.printStackTrace();
        }
        return metadataBytes;
    }
    
    /**
     * Instantiates the class named by the rtpMetadataProvider RTP property through its no-argument
     * constructor, creating a fresh instance on every call. getAppInstance runs first in the
     * condition, which also loads that property path on first use, and null is returned when no
     * path is set, no instance is found, or loading fails.
     */
    private IRTPMetadataProvider getMetadataProvider()
    {
        IRTPMetadataProvider metadataProvider = null;
        
        if (this.getAppInstance() != null && this.rtpMetadataProviderPath != null)
        {
            try
            {
                Class<?> clazz=Class.forName(this.rtpMetadataProviderPath);
                if (clazz != null)
                {
                    metadataProvider=(IRTPMetadataProvider)clazz.newInstance();
                    if (metadataProvider == null)
                    {
                        WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.getMetadataProvider: RTP Metadata provider could not be instantiated: "+this.rtpMetadataProviderPath);
                    }
                }
                else
                {
                    WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPDePacketizerBase.getMetadataProvider: RTP Metadata provider could not be found: "+this.rtpMetadataProviderPath);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(RTPStream.class).error("RTPDePacketizerBase.getMetadataProvider: "+e.toString());
            }
        }
        
        return metadataProvider;
    }

    /**
     * Sends one metadata data packet on the media stream at the given timecode. A configured
     * provider supplies the bytes, and the built-in getMetadataPacket is used otherwise; errors,
     * including a missing stream, are logged and not rethrown.
     */
    private void sendMetadata(long timecode)
    {
        try
        {
            IRTPMetadataProvider metadataProvider = getMetadataProvider();
            byte[] metadataBytes=null;
            
            if (metadataProvider != null)
            {
                metadataBytes=metadataProvider.getMetadataPacket(this);
            }
            else
            {
                metadataBytes=getMetadataPacket();
            }
        
            if (metadataBytes != null)
            {
                // The header fields are set before startDataPacket, and the payload is added after
                // it, in that order.
                stream.setDataType(18);
                stream.setDataTC(timecode, true);
                stream.setDataSize(metadataBytes.length);
                stream.startDataPacket();
                stream.addDataData(metadataBytes, 0, metadataBytes.length);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPStream.sendMetadata: " + e.toString());
            e.printStackTrace();
        }
    }
    
    public void resetSentMetadataFlag()
    {
        synchronized(streamLock)
        {
            this.sentMetadata=false;
        }
    }
    
    /**
     * Sends metadata once until resetSentMetadataFlag. The flag is set even when no bytes were
     * produced or sending failed, because sendMetadata catches its own errors.
     */
    public void checkSendMetadata(long timecode)
    {
        synchronized(streamLock)
        {
            if (!this.sentMetadata)
            {
                sendMetadata(timecode);
                this.sentMetadata=true;
            }
        }
    }

    /**
     * Asks every public track to take its codec config from its track info; tracksInternal is not
     * touched.
     */
    public void extractCodecConfigFromTrackInfo()
    {
        for(RTPTrack rtpTrack : this.tracks.values())
        {
            rtpTrack.extractCodecConfigFromTrackInfo();
        }
    }

    public String getStreamType()
    {
        return streamType;
    }

    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppInstanceName()
    {
        return appInstanceName;
    }
    
    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName=appInstanceName;
    }
    
    public String getStreamExt()
    {
        return streamExt;
    }
    
    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

    public String getStreamName()
    {
        return streamName;
    }
    
    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }
    
    public String getStreamNameLogging()
    {
        return streamNameLogging;
    }

    public void setStreamNameLogging(String streamNameLogging)
    {
        this.streamNameLogging = streamNameLogging;
    }

    public long getStreamSessionId()
    {
        return streamSessionId;
    }

    public void setStreamSessionId(long streamSessionId)
    {
        this.streamSessionId = streamSessionId;
    }

    public long getStreamSessionVersion()
    {
        return streamSessionVersion;
    }

    public void setStreamSessionVersion(long streamSessionVersion)
    {
        this.streamSessionVersion = streamSessionVersion;
    }

    public String getStreamSessionIp()
    {
        return streamSessionIp;
    }

    public void setStreamSessionIp(String streamSessionIp)
    {
        this.streamSessionIp = streamSessionIp;
    }
    
    public boolean isCheckSSRC()
    {
        return checkSSRC;
    }
    
    public void setCheckSSRC(boolean checkSSRC)
    {
        this.checkSSRC = checkSSRC;
    }

    public boolean isCheckIpAddr()
    {
        return checkIpAddr;
    }

    public void setCheckIpAddr(boolean checkIpAddr)
    {
        this.checkIpAddr = checkIpAddr;
    }

    /**
     * Creates the UDP transport lazily and caches it. Once it exists, later calls return it
     * whatever isMulticast they pass, until shutdown clears it.
     */
    public IUDPTransport getUDPTransport(boolean isMulticast)
    {
        if (this.udpTransport == null)
        {
            String udpTransportBaseClass=null;
            
            IMediaStream stream=getStream();
            if (stream != null)
            {
                WMSProperties streamProps = stream.getProperties();
                // The class name comes from the stream's properties, using
                // multicastTransportBaseClass or udpTransportBaseClass depending on isMulticast;
                // without a stream, the built-in transports are used.
                udpTransportBaseClass = streamProps.getPropertyStr(isMulticast ? "multicastTransportBaseClass" : "udpTransportBaseClass",udpTransportBaseClass);
            }
            
            if (udpTransportBaseClass != null)
            {
                try
                {
                    Class<?> clazz=Class.forName(udpTransportBaseClass);
                    if (clazz != null)
                    {
                        this.udpTransport=(IUDPTransport)clazz.newInstance();
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(RTPStream.class).error("RTPStream.getUDPTransport: Transport base class could not be instantiated["+udpTransportBaseClass+"]: "+e.toString());
                }
                
                if (this.udpTransport == null)
                    WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.getUDPTransport: Transport base class could not be instantiated: "+udpTransportBaseClass);
            }
            
            // If no class is named, or loading or instantiating it fails, the built-in multicast
            // or MINA-based UDP transport is used instead.
            if (this.udpTransport == null)
            {
            	if(isMulticast)
            		this.udpTransport=new RTPMulticastTransport();
            	else
            		this.udpTransport=new RTPUDPTransportMina();

            }
            
            if (this.udpTransport != null)
            {
                // The transport's log lines are tagged with the application instance context when
                // an instance is found.
                IApplicationInstance appInstance = getAppInstance();
                if (appInstance != null)
                	this.udpTransport.setLoggingContextStr(appInstance.getContextStr());
            }
        }
        return udpTransport;
    }

    public int getAVSyncMethod()
    {
        return this.avSyncMethod;
    }

    public void setAVSyncMethod(int value)
    {
    	this.avSyncMethod=value;
    }
    
    /**
     * True for the system clock and RTP timecode strategies, the two that do not depend on sender
     * reports.
     */
    public boolean isAVSyncNonSR()
    {
        return (this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
    }

    
    public int getMaxRTCPWaitTime()
    {
        return this.maxRTCPWaitTime;
    }
    
    public void setMaxRTCPWaitTime(int value)
    {
    	this.maxRTCPWaitTime=value;
    }
    
    /**
     * Returns a copy taken under streamLock, so callers can read or change it freely;
     * getStreamAttributes below does the same.
     */
    public Map<String, String> getStreamInfo()
    {
        Map<String, String> map = new HashMap<String, String>();
        synchronized(streamLock)
        {
            map.putAll(this.streamInfo);
        }
        
        return map;
    }

    public Map<String, String> getStreamAttributes()
    {
        Map<String, String> map = new HashMap<String, String>();
        synchronized(streamLock)
        {
            map.putAll(this.streamAttributes);
        }
        
        return map;
    }

    /**
     * Case-insensitive prefix match, e.g. SystemClock and systemclock-extra both give
     * AVSYNCMETHODS_SYSTEMCLOCK; anything else gives AVSYNCMETHODS_UNKNOWN.
     */
    public static int avSyncNameToId(String avSync)
    {
        int id=AVSYNCMETHODS_UNKNOWN;
        
        if (avSync.toLowerCase().startsWith("senderreport"))
            id=AVSYNCMETHODS_SENDERREPORT;
        else if (avSync.toLowerCase().startsWith("systemclock"))
            id=AVSYNCMETHODS_SYSTEMCLOCK;
        else if (avSync.toLowerCase().startsWith("rtptimecode"))
            id=AVSYNCMETHODS_RTPTIMECODE;
        return id;
    }

    public int getMPEGTSVideoPID()
    {
        return mpegtsVideoPID;
    }

    public void setMPEGTSVideoPID(int mpegtsVideoPID)
    {
        this.mpegtsVideoPID = mpegtsVideoPID;
    }

    public int getMPEGTSAudioPID()
    {
        return mpegtsAudioPID;
    }

    public void setMPEGTSAudioPID(int mpegtsAudioPID)
    {
        this.mpegtsAudioPID = mpegtsAudioPID;
    }

    public boolean isRTSP()
    {
        return isRTSP;
    }

    public void setRTSP(boolean isRTSP)
    {
        this.isRTSP=isRTSP;
    }
    
    public String getStreamQueryStr()
    {
        return streamQueryStr;
    }

    public void setStreamQueryStr(String streamQueryStr)
    {
        this.streamQueryStr = streamQueryStr;
    }
    
    public boolean isModePublish()
    {
        return this.mode == MODE_PUBLISH;
    }

    public boolean isModePlay()
    {
        return this.mode == MODE_PLAY;
    }

    public boolean isModeUknown()
    {
        return this.mode == MODE_UNKNOWN;
    }

    public String getOutHost()
    {
        return outHost;
    }

    public void setOutHost(String outHost)
    {
        this.outHost = outHost;
    }
    
    /**
     * Called periodically. It either closes an RTSP session that has timed out or, for play
     * streams, pushes the next batch of playback through the stream player.
     */
    public void idle(IoSession session, RtmpResponseMessage resp)
    {
        try
        {
            synchronized(streamLock)
            {
        		int timeout = 0;

                // The timeout check runs only with an IoSession and a positive rtspSessionTimeout;
                // isTimeout reports true only after that many ms pass without touch being called.
                if(session != null && (timeout=this.getRTSPSessionTimeout()) > 0 && this.isTimeout(System.currentTimeMillis(), timeout))
                {
                    String streamName = "";
                    IApplicationInstance appInstance = getAppInstance();
                    if (appInstance != null)
                        streamName += appInstance.getContextStr() + ":";
                    IMediaStream stream = this.getStream();
                    if (stream != null)
                    	streamName += stream.getName();
                        
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn("RTPStream.idle["+getSession().getSessionId()+":"+streamName+"]: Close RTSP/RTP session. Session timeout: "+timeout);
                    // A failure to close the session is logged, and teardown goes on to the
                    // tunnel.
                    try{session.close();} catch (Exception e) { WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error("RTPStream.idle: Close session error: "+e.toString()); }
                    
                    RTPSession rtpSession = getSession();
                    if(rtpSession != null)
                    {
                    	// When the RTSP session runs through a tunnel, the POST sessions of that
                    	// tunnel are closed as well.
                    	String rtspTunnelingSession = rtpSession.getRTSPTunnelingSessionId();
                    	if(rtspTunnelingSession != null)
                    	{
                    		RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSession);
                    		if(tunnelingSession != null)
                    			tunnelingSession.closeAllPOSTSessions();
                    	}
                    }
                }
                else if (!this.isModePublish())
                {
                    // Only play-side streams that are marked playing are driven here; publish
                    // streams are left alone.
                    IMediaStream stream = this.getStream();
                	if(stream != null && stream.isPlaying())
                	{
                		IMediaStreamPlay streamPlayer = stream.getPlayer();
                		if(streamPlayer != null)
                		{
                			if(this.rtpDestination == null) // don't start if output RTP stream
                			{
            	                // The eight-slot timecodes array is handed to the player, and its
            	                // contents are not read here; a null response gives the player a
            	                // null output stream.
            	                long timecodes[] = new long[8];
            	                streamPlayer.play(resp==null ? null : resp.getOutputStream(), null, null, null, timecodes);
                			}
                		}
                	}
                }            
            }
        }
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.idle: "+e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * Scans the stream's cached play packets from newest to oldest and returns four slots: last
     * audio, last video, the audio config in effect at that audio's time, and the video config at
     * that video's time. Slots stay null when there is no match, e.g. an audio-only stream leaves
     * slots 1 and 3 null.
     */
    public AMFPacket[] getLastPacketsByType(IMediaStream stream)
    {
        AMFPacket[] retPackets = new AMFPacket[4];
        
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();

        AMFPacket lastPacketAudio = null;
        AMFPacket lastPacketVideo = null;
        AMFPacket lastAudioConfigPacket = null;
        AMFPacket lastVideoConfigPacket = null;

        // get cached packets and find the last audio and video packets
        List<AMFPacket> cachedPackets = stream.getPlayPackets();
        if (cachedPackets != null && cachedPackets.size() > 0) 
    	{
        	int secondByte = -1;
            
        	AMFPacket curPacket = null;
        	for(int ii = cachedPackets.size()-1; ii >= 0; ii--)
            {
        		curPacket = cachedPackets.get(ii);
        		
            	int curType = curPacket.getType();
            	if(curType == IVHost.CONTENTTYPE_AUDIO)
            	{
            		if(lastPacketAudio == null)
        			{
            			// Packets shorter than 2 bytes are skipped because their second byte is
            			// needed.
            			if (curPacket.getSize() >= 2)
            			{
            				secondByte = curPacket.getSecondByte();
            				// For AAC (10) and AVC (7), only packets whose second byte is 1 count
            				// as media, so codec config packets are not taken; the reader variant
            				// below recognizes those by second byte 0. Packets of any other codec
            				// are accepted as they are.
            				if(audioCodecId != 10 || secondByte == 1)
                			{
            					lastPacketAudio = curPacket;
            					lastAudioConfigPacket = stream.getAudioCodecConfigPacket(curPacket.getAbsTimecode());
                			}
            			}
        			}
            	}
            	else if(curType == IVHost.CONTENTTYPE_VIDEO)
            	{
            		if(lastPacketVideo == null)
            		{
            			if (curPacket.getSize() >= 2)
            			{
                			secondByte = curPacket.getSecondByte();
            				if(videoCodecId != 7 || secondByte == 1)
                			{
            					lastPacketVideo = curPacket;
            					lastVideoConfigPacket = stream.getVideoCodecConfigPacket(curPacket.getAbsTimecode());
                			}
            			}
            		}
            	}
            	
            	// The scan stops as soon as both kinds are found; otherwise it runs to the oldest
            	// cached packet.
            	if(lastPacketVideo != null && lastPacketAudio != null)
            		break;
            }		            			
    	}
        
        retPackets[0] = lastPacketAudio;
        retPackets[1] = lastPacketVideo;
        retPackets[2] = lastAudioConfigPacket;
        retPackets[3] = lastVideoConfigPacket;
        
        return retPackets;
    }
    
    /**
     * Reads packets forward from the reader's current position in growing time windows until both
     * an audio and a video media packet are seen. It then restores the reader position, so the
     * scan leaves the read position where it was.
     */
    public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
    {
        AMFPacket[] retPackets = new AMFPacket[4];

        AMFPacket lastPacketAudio = null;
        AMFPacket lastPacketVideo = null;
        AMFPacket lastAudioConfigPacket = null;
        AMFPacket lastVideoConfigPacket = null;
        
        PlaylistCursor cursor = new PlaylistCursor();

        long[] outTimes = new long[8];
        PlaylistWriteControl writeControl = cursor.getWriteControl();
        PlaylistReaderWriteResults results = cursor.getWriteResults();

        List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
        // A negative start time means 0; otherwise seconds become ms, e.g. 2.5 gives 2500.
        long startMS = startTime < 0 ? 0 : Math.round(startTime * 1000.0D);
        long samplePeriodMS = 1000;
        long maxTriesMS = 12000L;
        
        long startTriesMS = samplePeriodMS;

        IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
        // The first window ends 1000 ms after the start, and each retry adds 1000 ms up to 12000
        // ms. With start 0 the limits are 1000, 2000 and so on up to 12000, so there are at most
        // twelve reads, and a file without audio or without video uses all of them.
        long triesMS = startMS + startTriesMS;
        
        do
        {
    		amfPackets.clear();
    		writeControl.setMaxTC(triesMS);
			mediaReader.writePackets(amfPackets, cursor, writeControl, results, outTimes, null);

			int secondByte = -1;
   
            for(int ii = 0; ii < amfPackets.size(); ii++)
            {
        		AMFPacket curPacket = amfPackets.get(ii);
        		
            	int curType = curPacket.getType();
            	if(curType == IVHost.CONTENTTYPE_AUDIO)
            	{
            		if(lastPacketAudio == null)
        			{
            			if (curPacket.getSize() >= 2)
            			{
            				secondByte = curPacket.getSecondByte();

            				// Here the codec is read from each packet rather than from a stream,
            				// since a reader has no published codec ids.
            				int audioCodec = FLVUtils.getAudioCodec(curPacket);
            				
            				if(audioCodec != 10 || secondByte == 1)
                			{
            					lastPacketAudio = curPacket;
                			}
            				else if(secondByte == 0)
            				{
            					// An AAC packet with second byte 0 is kept as the audio config.
            					// Config packets are only taken while no media packet of that kind
            					// has been found, and a later one replaces an earlier one; video
            					// below works the same way for AVC.
            					lastAudioConfigPacket = curPacket;
            				}
            			}
        			}
            	}
            	else if(curType == IVHost.CONTENTTYPE_VIDEO)
            	{
            		if(lastPacketVideo == null)
            		{
            			if (curPacket.getSize() >= 2)
            			{
                			secondByte = curPacket.getSecondByte();
                			
            				int videoCodec = FLVUtils.getVideoCodec(curPacket);

            				if(videoCodec != 7 || secondByte == 1)
                			{
            					lastPacketVideo = curPacket;
                			}
            				else if(secondByte == 0)
            				{
            					lastVideoConfigPacket = curPacket;
            				}
            			}
            		}
            	}
            	
            	if(lastPacketVideo != null && lastPacketAudio != null)
            		break;
            }
            
            if(lastPacketVideo != null && lastPacketAudio != null)
            	break;
            
            // try again
    		startTriesMS += samplePeriodMS;
    		// Widens the window by one sample period before the next read.
    		triesMS = startMS + startTriesMS;
        } while(triesMS <= (startMS + maxTriesMS));
        
        // Restores the position saved before the scan, so describe and getRTPInfo do not move VOD
        // playback.
        mediaReader.setStreamPosition(streamPosition);
        
        retPackets[0] = lastPacketAudio;
        retPackets[1] = lastPacketVideo;
        retPackets[2] = lastAudioConfigPacket;
        retPackets[3] = lastVideoConfigPacket;
        
        return retPackets;
    }

    
    /**
     * Describe without forcing: MPEG-TS output then follows the forceMPEGTSOut setting, unless an
     * RTP destination decides it.
     */
    public String describe(RTPSession session, RTPRequestStatus status)
    {
    	return describe(session, 0, status);
    }
    
    /**
     * Expands context placeholders in the configured session name: virtual host, its config home,
     * application, instance and stream name; a null name stays null. getSessionDescription below
     * does the same for the description.
     */
    private String getSessionName(IApplicationInstance appInstance)
    {
        String sessionName = this.rtspSessionName;
        if (sessionName != null)
        {
            Map<String,String> props=new HashMap<String,String>();
            props.put("com.lanteza.wms.context.VHost", appInstance.getVHost().getName());
            props.put("com.lanteza.wms.context.VHostConfigHome", appInstance.getVHost().getHomePath());
            props.put("com.lanteza.wms.context.Application", appInstance.getApplication().getName());
            props.put("com.lanteza.wms.context.ApplicationInstance", appInstance.getName());
            props.put("com.lanteza.wms.context.StreamName", this.getStreamName());
            sessionName=SystemUtils.expandEnvironmentVariables(sessionName, props);
        }
        return sessionName;
    }
    
    private String getSessionDescription(IApplicationInstance appInstance)
    {
        String sessionDesc = this.rtspSessionDescription;
        if (sessionDesc != null)
        {
            Map<String,String> props=new HashMap<String,String>();
            props.put("com.lanteza.wms.context.VHost", appInstance.getVHost().getName());
            props.put("com.lanteza.wms.context.VHostConfigHome", appInstance.getVHost().getHomePath());
            props.put("com.lanteza.wms.context.Application", appInstance.getApplication().getName());
            props.put("com.lanteza.wms.context.ApplicationInstance", appInstance.getName());
            props.put("com.lanteza.wms.context.StreamName", this.getStreamName());
            sessionDesc=SystemUtils.expandEnvironmentVariables(sessionDesc, props);
        }
        return sessionDesc;
    }

    /**
     * When MPEG-TS output is on, replaces all tracks with one mpegts-transport track whose
     * packetizer is fed the last audio and video packets and their configs. It does nothing when
     * MPEG-TS output is off.
     */
    public void switchSetupToMPEGTS()
    {
		IApplicationInstance appInstance = this.getAppInstance();
		if(appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
            IMediaStream stream = null;
            IMediaReader reader = null;

	        if(isMPEGTSOut)
	        {
	            // Tracks are cleared before the source check, so a missing live stream or reader
	            // leaves the stream with no tracks.
	            this.clearTracks();
	            
	            boolean isLive = this.isLive();
	            if(isLive)
	            {
	                stream = appInstance.getStreams().getStream(getStreamName());
	                if(stream == null)
	                	return;
	            }
	            else
	            {
	            	reader = this.mediaReader;
	            	if(reader == null)
	            		return;
	            }
	            
	            
	            AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(reader, -1);
	            AMFPacket lastPacketAudio = lastPackets[0];
	            AMFPacket lastPacketVideo = lastPackets[1];
	            AMFPacket lastAudioConfigPacket = lastPackets[2];
	            AMFPacket lastVideoConfigPacket = lastPackets[3];

	            
	        	// Uses the same stream packetizer lookup, id 0, that describe uses for MPEG-TS; a
	        	// missing or uncreatable packetizer is only logged.
	        	int sdpTypeId = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, sdpTypeId);
			
				if(packetizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn("RTPPlayer.describe: No stream packetizer: "+sdpTypeId);
            	}
				else
            	{
            		IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, this.getSession());
            		if(packetizer == null)
            		{
            			WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.describe: Cannot create stream packetizer: "+sdpTypeId);
            		}
            		else
            		{
            			String trackId = "mpegts-transport";

		        		RTPTrack track = new RTPTrack(trackId);
	            		this.addTrack(track);

		        		track.setTrackType(0);
	                	packetizer.extractStreamInfo(track,lastPacketAudio,lastAudioConfigPacket);
	                	packetizer.extractStreamInfo(track,lastPacketVideo,lastVideoConfigPacket);

		        		// The packetizer's describe info supplies the track timescale; for VOD,
		        		// the stream argument passed here is null.
		        		RTPDescribeInfo descInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, -1);
                    	int timescale = descInfo.getTimescale();
                                
            			track.setRTPPacketizer(packetizer);
	                    track.setTimescale(timescale);
            		}
            	}
	        }
		}
    }
    
    /**
     * Builds the SDP answer for an RTSP DESCRIBE and, as a side effect, adds an RTPTrack with a
     * packetizer for each media section it writes. It returns null when nothing was written,
     * setting status 403 when no application instance is found and 404 when the live stream or VOD
     * reader is missing.
     */
    public String describe(RTPSession session, int forceMPEGOut, RTPRequestStatus status)
    {
    	StringBuffer sdp = new StringBuffer();
        
        IApplicationInstance appInstance = this.getAppInstance();
        if (appInstance == null)
            RTSPStatics.setStatus(status, 403);
        else
        {
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			boolean isMulticast = false;
			String sdpConnectionAddr = this.rtspConnectionIpAddress;
			String sdpConnectionAddrType = this.rtspConnectionAddressType;
			String audioIpAddr = null;
			String videoIpAddr = null;
			int ttl=-1;
			int audioPort=0, videoPort=0, streamPort=0;
			// A multicast RTP destination supplies the connection address, per-media addresses,
			// TTL and any positive ports; otherwise the ports in the m= lines stay 0.
			if (rtpDestination != null)
			{
			    if (rtpDestination.isMulticast())
			    {
			        isMulticast=true;
			        sdpConnectionAddrType=rtpDestination.getHostType();
			        sdpConnectionAddr=rtpDestination.getHost();
			        audioIpAddr=rtpDestination.getAudioHost();
			        videoIpAddr=rtpDestination.getVideoHost();
			        ttl=rtpDestination.getTTL();
			        
			        if (rtpDestination.getAudioPort() > 0)
			            audioPort=rtpDestination.getAudioPort();
			        if (rtpDestination.getVideoPort() > 0)
			            videoPort=rtpDestination.getVideoPort();
			        if (rtpDestination.getStreamPort() > 0)
			            streamPort=rtpDestination.getStreamPort();
			    }
                // Any destination, multicast or not, decides MPEG-TS output itself and overrides
                // the forceMPEGOut argument.
                forceMPEGOut = rtpDestination.isStream() ? 1 : -1;
			}
			
            // forceMPEGOut above 0 turns MPEG-TS on, below 0 turns it off, and 0 uses the
            // forceMPEGTSOut setting.
            if (forceMPEGOut > 0)
                this.isMPEGTSOut = true;
            else if (forceMPEGOut < 0)
                this.isMPEGTSOut = false;
            else 
                this.isMPEGTSOut = this.isForceMPEGTSOut;
            
            boolean isLive = this.isLive();
            IMediaStream stream = null;
            IMediaReader reader = null;
            if(isLive)
            {
	            stream = appInstance.getStreams().getStream(getStreamName());
	            if(stream == null)
	            {
	                RTSPStatics.setStatus(status, 404);
	                return sdp.length() == 0 ? null : sdp.toString();            	
	            }
            }
            else
            {
            	reader = this.mediaReader;
            	if(reader == null)
            	{
	                RTSPStatics.setStatus(status, 404);
	                return sdp.length() == 0 ? null : sdp.toString();
            	}
            }

            String transportProtocol = "RTP/AVP";

            String ttlStr="";
            // The TTL is added to connection lines only for multicast with a positive TTL, e.g.
            // ttl 16 gives /16.
            if (isMulticast && ttl > 0)
                ttlStr="/"+ttl;
            
            // Live streams advertise an open range from now, while VOD advertises 0 to the file
            // length in seconds; e.g. a 95250 ms file gives 0- 95.25.
            String playRange = "now-";
            if (!isLive)
            {
            	double durationSeconds = (double)reader.getDuration()/1000.0D;
                playRange="0- "+durationSeconds;
            }
            
            String sessionId = session.getSessionId();
            String sessionName = getSessionName(appInstance);
            String sessionDesc = getSessionDescription(appInstance);
            
            sdp.append("v=0\r\n");
            // The RTSP session id serves as both the origin session id and its version.
            sdp.append("o=- " + sessionId + " " + sessionId + " IN " + this.rtspOriginAddressType + " " + this.rtspOriginIpAddress +  "\r\n");
            sdp.append("s=" + sessionName + "\r\n");
            if (sessionDesc != null)
                sdp.append("i=" + sessionDesc + "\r\n");
           
            if (sdpConnectionAddr != null)
                sdp.append("c=IN " + sdpConnectionAddrType + " " + sdpConnectionAddr + ttlStr + "\r\n");
            sdp.append("t=0 0\r\n");
            sdp.append("a=sdplang:"+sdpLang+"\r\n");
            sdp.append("a=range:npt=" + playRange + "\r\n");
            sdp.append("a=control:*\r\n");
            // Stream-level extra lines follow the session-wide control attribute, in the order
            // they were added.
            if (this.rtspSessionExtraLines.size() > 0)
            {
                for(RTSPExtraLine rlp : this.rtspSessionExtraLines)
                {
                    if (rlp.location != SDPLOCATION_STREAM)
                        continue;
                    sdp.append(rlp.line+"\r\n");
                }
            }
            int audioCodecId = -1;
            int videoCodecId = -1;
            
            // The last packets decide which media sections appear: a codec id stays -1, and its
            // section is skipped, when no packet of that kind was found.
            AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(reader, -1);
            AMFPacket lastPacketAudio = lastPackets[0];
            AMFPacket lastPacketVideo = lastPackets[1];
            AMFPacket lastAudioConfigPacket = lastPackets[2];
            AMFPacket lastVideoConfigPacket = lastPackets[3];

            if (lastPacketAudio != null)
                audioCodecId = FLVUtils.getAudioCodec(lastPacketAudio);
            if (lastPacketVideo != null)
                videoCodecId = FLVUtils.getVideoCodec(lastPacketVideo);

            
            // Track ids count from 1, audio before video, so with both present audio is trackID=1
            // and video trackID=2.
            int trackId=1;
            int timescale=-1;
            IRTPPacketizer mpegtsPacketizer = null;
            // In MPEG-TS mode, a single mpegts-transport track carries both media kinds and is
            // announced as one m=video section on streamPort; the per-media sections below are
            // then skipped.
            if (this.isMPEGTSOut)
            {
            	int sdpTypeId = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, sdpTypeId);
			
				if(packetizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn("RTPPlayer.describe: No stream packetizer: "+sdpTypeId);
            	}
				else
            	{
            		mpegtsPacketizer = packetizerItem.getInstance(appInstance, session);
            		if(mpegtsPacketizer == null)
            		{
            			WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.describe: Cannot create stream packetizer: "+sdpTypeId);
            		}
            		else
            		{
            			String sdpTrackId = "mpegts-transport";
            			RTPTrack track = new RTPTrack(sdpTrackId);
	            		this.addTrack(track);

	                	track.setTrackType(0);
	                	mpegtsPacketizer.extractStreamInfo(track,lastPacketAudio,lastAudioConfigPacket);
	                	mpegtsPacketizer.extractStreamInfo(track,lastPacketVideo,lastVideoConfigPacket);

	                    RTPDescribeInfo descInfo = mpegtsPacketizer.getDescribeInfo(track,stream,null,null,0,timescale);
                    	timescale = descInfo.getTimescale();
                                
            			track.setRTPPacketizer(mpegtsPacketizer);
	                    track.setTimescale(timescale);
	                    
	                    // RTP wrapping of the track follows the destination whenever one is set.
	                    if (rtpDestination != null)
	                        track.setRTPWrapped(rtpDestination.isRTPWrapped());

	                    String sdpType = descInfo.getSDPTypeId();
                        sdp.append("m=video "+streamPort+" " + transportProtocol + " "+sdpType+"\r\n");
                        sdp.append(descInfo.getSDPStr());
                        if (this.rtspSessionExtraLines.size() > 0)
                        {
                            for(RTSPExtraLine rlp : this.rtspSessionExtraLines)
                            {
                                if (rlp.location != SDPLOCATION_VIDEO)
                                    continue;
                                sdp.append(rlp.line+"\r\n");
                            }
                        }
                        sdp.append("a=control:"+sdpTrackId+"\r\n");
            		}
            	}
            }

            // Looks up the audio packetizer by FLV codec id; a missing or uncreatable packetizer
            // is only logged, and the audio section is left out.
            if (!this.isMPEGTSOut && audioCodecId != -1)
            {
            	RTPPacketizerItem packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, audioCodecId);
            	
            	if(packetizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn("RTPPlayer.describe: No audio packetizer["+audioCodecId+"]: "+FLVUtils.audioCodecToString(audioCodecId));
            	}
				else
            	{
            		IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
            		if(packetizer == null)
            		{
            			WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.describe: Cannot create audio packetizer["+audioCodecId+"]: "+FLVUtils.audioCodecToString(audioCodecId));
            		}
            		else
            		{
            			String sdpTrackId = "trackID=" + (trackId++);
            			
            			RTPTrack track = new RTPTrack(sdpTrackId);
	            		this.addTrack(track);

	                	track.setTrackType(IVHost.CONTENTTYPE_AUDIO);
	                	packetizer.extractStreamInfo(track,lastPacketAudio,lastAudioConfigPacket);
	                	
	                    RTPDescribeInfo descInfo = packetizer.getDescribeInfo(track,stream,lastPacketAudio,lastAudioConfigPacket,0,timescale);
	                    
                  		track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
	                    // The track's timescale and channel count come from the packetizer's
	                    // describe info, not from the packets directly.
	                    track.setTimescale(descInfo.getTimescale());
	                    track.setChannelCount(descInfo.getChannels());
	                    
	                    if (rtpDestination != null)
	                        track.setRTPWrapped(rtpDestination.isRTPWrapped());
	                    if (mpegtsPacketizer == null)
	                    {
	                        String sdpType = descInfo.getSDPTypeId();
	                        // Writes the m=audio line with the payload type from the describe
	                        // info, then a per-media connection line when a multicast audio
	                        // address was given.
	                        sdp.append("m=audio "+audioPort+" " + transportProtocol + " "+sdpType+"\r\n");
	                        if (audioIpAddr != null)
	                            sdp.append("c=IN " + sdpConnectionAddrType + " " + audioIpAddr + ttlStr + "\r\n");
	                        sdp.append(descInfo.getSDPStr());
	                        if (this.rtspSessionExtraLines.size() > 0)
	                        {
	                            for(RTSPExtraLine rlp : this.rtspSessionExtraLines)
	                            {
	                                if (rlp.location != SDPLOCATION_AUDIO)
	                                    continue;
	                                sdp.append(rlp.line+"\r\n");
	                            }
	                        }
	                        sdp.append("a=control:"+sdpTrackId+"\r\n");
	                    }
            		}
            	}
            }
            if (!this.isMPEGTSOut && videoCodecId != -1)
            {
            	// The video section follows the same steps as audio, with the video packetizer
            	// chosen by FLV video codec id.
            	RTPPacketizerItem packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, videoCodecId);
            	
            	if(packetizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn("RTPPlayer.describe: No video packetizer["+videoCodecId+"]: "+FLVUtils.videoCodecToString(videoCodecId));
            	}
				else
            	{
            		IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
            		if(packetizer == null)
            		{
            			WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.describe: Cannot create video packetizer["+videoCodecId+"]: "+FLVUtils.videoCodecToString(videoCodecId));
            		}
            		else
            		{
            			String sdpTrackId = "trackID=" + (trackId++);
            			
            			RTPTrack track = new RTPTrack(sdpTrackId);
	            		this.addTrack(track);

	                	track.setTrackType(IVHost.CONTENTTYPE_VIDEO);
	                	packetizer.extractStreamInfo(track,lastPacketVideo,lastVideoConfigPacket);
	                	
                    	int sdpLocation = 0;
	                    // Video describe info is requested with SDP location 0, and the same
	                    // timescale hint as audio.
	                    RTPDescribeInfo descInfo = packetizer.getDescribeInfo(track,stream,lastPacketVideo,lastVideoConfigPacket,sdpLocation,timescale);
                    	
	                    track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
	                    track.setTimescale(descInfo.getTimescale());
	                    
                        if (rtpDestination != null)
	                        track.setRTPWrapped(rtpDestination.isRTPWrapped());
                        
	                    if (mpegtsPacketizer == null)
	                    {
	                        String sdpType = descInfo.getSDPTypeId();
	                        sdp.append("m=video "+videoPort+" "  + transportProtocol + " " + sdpType+"\r\n");
	                        if (videoIpAddr != null)
	                            sdp.append("c=IN " + sdpConnectionAddrType + " " + videoIpAddr + ttlStr + "\r\n");
	                        sdp.append(descInfo.getSDPStr());
	                        if (this.rtspSessionExtraLines.size() > 0)
	                        {
	                            for(RTSPExtraLine rlp : this.rtspSessionExtraLines)
	                            {
	                                if (rlp.location != SDPLOCATION_VIDEO)
	                                    continue;
	                                sdp.append(rlp.line+"\r\n");
	                            }
	                        }
	                        sdp.append("a=control:"+sdpTrackId+"\r\n");
	                    }
            		}
            	}
            }
        }
        
        
        // An empty buffer becomes null, which is how the early 403 and 404 exits report failure.
        return sdp.length() == 0 ? null : sdp.toString();
    }
    
    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public String getTransportMode()
    {
        return transportMode;
    }

    public void setTransportMode(String transportMode)
    {
        this.transportMode = transportMode;
    }

    /**
     * Maps an offset onto this stream's creation time and converts it to NTP. The first offset
     * seen becomes the baseline: with createTime 1000000 and a first offset of 500, that call maps
     * to 1000000, and a later offset of 1700 maps to 1001200 before conversion.
     */
    public long getNormalizedNTPTimecode(long ntpRTOffset)
    {
        long ntpTC=0;

        synchronized(streamLock)
        {
            if (this.ntpRTOffset == -1L)
                this.ntpRTOffset=ntpRTOffset;

            ntpRTOffset=createTime+(ntpRTOffset-this.ntpRTOffset);
        }
        ntpTC=SystemUtils.toNTPTime(ntpRTOffset);
        return ntpTC;
    }
    
    public boolean isForceRTSPInterleaved()
    {
        return isForceRTSPInterleaved;
    }

    public void setForceRTSPInterleaved(boolean isForceRTSPInterleaved)
    {
        this.isForceRTSPInterleaved = isForceRTSPInterleaved;
    }
    
    /**
     * Builds the RTP-Info value from the last audio or video packet: for VOD it is found forward
     * from startTime, and for live it is the newest cached packet. It returns null when a
     * whole-stream track exists, the stream or reader is missing, or no packet is found.
     */
    public String getRTPInfo(double startTime, int videoSequence, int audioSequence)
    {
        String rtpInfo = null;
        
    	long timecode = -1L;
        
    	try
    	{
			if(this.getStreamTrack() == null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if(appInstance != null)
				{
			    	boolean isLive = this.isLive();
			    	IMediaStream stream = null;
			    	IMediaReader reader = null;
		            if(isLive)
		            {
			            stream = appInstance.getStreams().getStream(getStreamName());
			            if(stream == null)
		            		return rtpInfo;
		            }
		            else
		            {
		            	reader = this.mediaReader;
		            	if(reader == null)
		            		return rtpInfo;
		            }
					
			        AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(reader, startTime);
			        AMFPacket lastPacketAudio = lastPackets[0];
			        AMFPacket lastPacketVideo = lastPackets[1];
		    	
		    		if (lastPacketAudio != null || lastPacketVideo != null)
			        {
			    		// When both kinds are found, the audio timecode wins because it is
			    		// assigned last.
			    		if(lastPacketVideo != null)
			    			timecode = lastPacketVideo.getAbsTimecode();
			    		
			    		if(lastPacketAudio != null)
			    			timecode = lastPacketAudio.getAbsTimecode();
			    		
			    		if(timecode >= 0)
			    		{
			                IMediaStream rtpInfoStream = this.getStream();
			                // For live audio, the RTP player is told the audio packet's sequence,
			                // so sending starts at the packet the timecode came from.
			                if(isLive && rtpInfoStream != null)
			                {
				                if(lastPacketAudio != null)
				                {
				                    IMediaStreamPlay streamPlayer = rtpInfoStream.getPlayer();
				                    if(streamPlayer != null)
				                    {
				                        if (streamPlayer instanceof MediaStreamRTPPlay)
				                        {
				                            ((MediaStreamRTPPlay)streamPlayer).setRTPTargetPacketSeq(lastPacketAudio.getSeq());
				                        }
				                    }
				                }
			                }
			
			    			rtpInfo = formatRTPInfo(timecode, videoSequence, audioSequence);
			    		}
			        }
				}
			}
    	}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.getRTPInfo: "+e.toString());
		}
        
        return rtpInfo;
    }
    
    /**
     * Produces one url=<track id>;seq=<n>;rtptime=<t> entry per track, comma-separated in HashMap
     * order, and returns null when there are no tracks.
     */
    public String formatRTPInfo(long timecode, int videoSequence, int audioSequence)
    {
        String rtpInfo = null;
    	for(String trackName : this.tracks.keySet())
    	{
    		RTPTrack track = this.tracks.get(trackName);
    		if(track == null)
    			continue;
    		
    		// Video tracks use the video sequence, and every other track, including an MPEG-TS
    		// track, uses the audio sequence.
    		int sequence = track.isVideo() ? videoSequence : audioSequence;
			int timescale = track.getTimescale();
    		
        	// Converts milliseconds to the track clock, e.g. 5000 ms at timescale 90000 gives
        	// 450000, and at 44100 gives 220500.
        	long rtpTimecode = timecode * (long)timescale / 1000L;
			// Wraps into the 32-bit RTP timestamp range, e.g. 50000000 ms at 90000 gives
			// 4500000000, which becomes 205032704.
			rtpTimecode = rtpTimecode % 0x100000000L; // keep the rtptimecode in bounds

			if(rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += ",";
			
			rtpInfo += "url=" + trackName + ";seq=" + sequence + ";rtptime=" + rtpTimecode;
	    }
        
        return rtpInfo;
    }
    
    public String getRTSPSessionName()
    {
        return rtspSessionName;
    }

    public void setRTSPSessionName(String rtspSessionName)
    {
        this.rtspSessionName = rtspSessionName;
    }

    public String getRTSPSessionDescription()
    {
        return rtspSessionDescription;
    }

    public void setRTSPSessionDescription(String rtspSessionDescription)
    {
        this.rtspSessionDescription = rtspSessionDescription;
    }

    public boolean isSendSDESEvents()
    {
        boolean sendSdesEvts=false;
        synchronized(streamLock)
        {
            sendSdesEvts=this.sendSDESEvents;
        }
        return sendSdesEvts;
    }

    public void setSendSDESEvents(boolean sendSdesEvts)
    {
        synchronized(streamLock)
        {
            this.sendSDESEvents = sendSdesEvts;
        }
    }

    public boolean isMPEGTSOut()
    {
        boolean isMpegTsOut=false;
        synchronized(streamLock)
        {
            isMpegTsOut=this.isMPEGTSOut;
        }
        return isMpegTsOut;
    }

    public void setMPEGTSOut(boolean isMpegTsOut)
    {
        synchronized(streamLock)
        {
            this.isMPEGTSOut = isMpegTsOut;
        }
    }

    /**
     * Chooses one option from a comma-separated RTSP Transport header. Options are keyed by their
     * first two semicolon fields, and a fixed preference list is tried for the current mode; a
     * header with no comma is returned unchanged. Example: for
     * RTP/AVP/UDP;unicast;client_port=5000-5001,RTP/AVP/TCP;unicast;interleaved=0-1 without
     * MPEG-TS, the TCP option is returned because TCP is tried first.
     */
    public String transportFindBestMatch(String transportLine)
    {
        String retHeader = transportLine;
        
        if (transportLine.indexOf(",") >= 0)
        {
            try
            {
                Map<String,String> transportMap=new HashMap<String,String>();
                
                List<String> orderedList=new ArrayList<String>();
                String[] parts=transportLine.split("[,]");
                for(int ii=0; ii < parts.length; ii++)
                {
                    String curPart=parts[ii].trim();
                    if (curPart.length() > 0)
                    {
                        orderedList.add(curPart);
                        
                        try
                        {
                            String[] headerParts=curPart.split("[;]");
                            // Options with fewer than two fields cannot be matched by key but stay
                            // in orderedList for the fallback, and a later option with the same
                            // key replaces an earlier one.
                            if (headerParts.length >= 2)
                                transportMap.put(headerParts[0]+";"+headerParts[1], curPart);
                        }
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTPTrack.transportFindBestMatch[1]: "+transportLine+": "+e.toString());
                        }
                    }
                }
                
                boolean isMpegTs = this.isMPEGTSOut();
                
                boolean isMulticast = false;
                if (this.rtpDestination != null)
                	isMulticast = this.rtpDestination.isMulticast();
                
                // Unicast is assumed unless a multicast RTP destination is set.
                String type=isMulticast ? "multicast" : "unicast";
                
                retHeader=null;
                // MPEG-TS tries the AVP profile over TCP then UDP, then H2221 over TCP then UDP,
                // then bare MP2T over TCP then UDP; failing all of these, it takes any MP2T key
                // containing the cast type.
                if (isMpegTs)
                {
                    retHeader=transportMap.get("MP2T/AVP/TCP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("MP2T/AVP/UDP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("MP2T/H2221/TCP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("MP2T/H2221/UDP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("MP2T/TCP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("MP2T/UDP;"+type);
    
                    if (retHeader == null)
                    {
                        for(String key : transportMap.keySet())
                        {
                            if (key.startsWith("MP2T") && key.indexOf(type) >= 0)
                            {
                                retHeader=transportMap.get(key);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Plain RTP tries the AVP profile over TCP then UDP, then bare RTP over TCP
                    // then UDP; failing these, it takes any RTP key containing the cast type.
                    retHeader=transportMap.get("RTP/AVP/TCP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("RTP/AVP/UDP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("RTP/TCP;"+type);
                    if (retHeader == null)
                        retHeader=transportMap.get("RTP/UDP;"+type);
    
                    if (retHeader == null)
                    {
                        for(String key : transportMap.keySet())
                        {
                            if (key.startsWith("RTP") && key.indexOf(type) >= 0)
                            {
                                retHeader=transportMap.get(key);
                                break;
                            }
                        }
                    }
                }
                
                // With no preferred match, the first non-empty option is used, in header order.
                if (retHeader == null)
                {
                    if (orderedList.size() > 0)
                        retHeader=orderedList.get(0);
                    else
                        retHeader=transportLine;
                }
                
                WMSLoggerFactory.getLogger(RTSPCore.class).debug("RTSPBestMatch: "+retHeader);
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTPTrack.transportFindBestMatch[2]: "+transportLine+": "+e.toString());
            }
        }
        
        return retHeader;
    }

    /**
     * Hands out interleaved channel numbers in pairs: successive calls return 0, 2, 4 and so on,
     * each caller owning that number and the next one.
     */
    public int getAutoAllocateInterleavePorts()
    {
        int ports=0;
        
        synchronized(streamLock)
        {
            ports=this.autoAllocateInterleavePorts;
            this.autoAllocateInterleavePorts += 2;
        }
        
        return ports;
    }


    public boolean isLive()
    {
        return isLive;
    }


    public void setLive(boolean isLive)
    {
        this.isLive = isLive;
    }

    public IMediaReader getMediaReader()
    {
        return this.mediaReader;
    }
    
    public int getRTSPSessionTimeout()
    {
        return rtspSessionTimeout;
    }

    public void setRTSPSessionTimeout(int rtspSessionTimeout)
    {
        this.rtspSessionTimeout = rtspSessionTimeout;
    }

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

    /**
     * Reports a timeout only when touch has not been called since the previous check and more than
     * timeout ms have passed since the counter was last seen to change. Example with timeout
     * 90000: checks at 0 and 50000 with no touch give false, a check at 90001 gives true, and a
     * touch in between restarts the clock at the next check.
     */
    public boolean isTimeout(long curTimecode, int timeout)
    {
        boolean isTimedOut=false;

        synchronized(touchObj)
        {
            if (lastTimeoutCount < 0 || touchCount != lastTimeoutCount)
            {
                lastTimeoutCount=touchCount;
                this.lastTimeoutTimecode=curTimecode;
            }
            else
            {
                isTimedOut = (curTimecode-this.lastTimeoutTimecode) > timeout;
            }
        }
        
        return isTimedOut;
    }
    
    /**
     * Marks activity; the next isTimeout call sees the changed count and restarts its clock.
     */
    public void touch()
    {
        synchronized(this.touchObj)
        {
            touchCount++;
        }
    }

    public String getRTSPBindIpAddress()
    {
        return rtspBindIpAddress;
    }

    /**
     * An empty bind address is stored as null, so an empty configured value reads back as null.
     */
    public void setRTSPBindIpAddress(String rtspBindIpAddress)
    {
        if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
            rtspBindIpAddress=null;

        this.rtspBindIpAddress = rtspBindIpAddress;
    }

    public String getRTSPConnectionIpAddress()
    {
        return rtspConnectionIpAddress;
    }

    public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
    {
        this.rtspConnectionIpAddress = rtspConnectionIpAddress;
    }

    public String getRTSPConnectionAddressType()
    {
        return rtspConnectionAddressType;
    }

    public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
    {
        this.rtspConnectionAddressType = rtspConnectionAddressType;
    }

    public String getRTSPOriginIpAddress()
    {
        return rtspOriginIpAddress;
    }

    public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
    {
        this.rtspOriginIpAddress = rtspOriginIpAddress;
    }

    public String getRTSPOriginAddressType()
    {
        return rtspOriginAddressType;
    }

    public void setRTSPOriginAddressType(String rtspOriginAddressType)
    {
        this.rtspOriginAddressType = rtspOriginAddressType;
    }
    
    /**
     * The VOD timing accessors below all take streamLock, because startStream and the player read
     * and write these fields from different threads.
     */
    public long getVODStartTimeTC()
    {
        long vodRC = -1L;
        synchronized(streamLock)
        {
            vodRC = this.vodStartTimeTC;
        }
        return vodRC;
    }

    public void setVODStartTimeTC(long startTimeTC)
    {
        synchronized(streamLock)
        {
            this.vodStartTimeTC = startTimeTC;
        }
    }

    public long getVODLastTimeTC()
    {
        long vodRC = -1L;
        synchronized(streamLock)
        {
            vodRC = this.vodLastTimeTC;
        }
        return vodRC;
    }

    public void setVODLastTimeTC(long lastTimeTC)
    {
        synchronized(streamLock)
        {
            this.vodLastTimeTC = lastTimeTC;
        }
    }

    public long getVODPlayLen()
    {
        long vodLen = -1L;
        synchronized(streamLock)
        {
            vodLen = this.vodPlayLen;
        }
        return vodLen;
    }

    public void setVODPlayLen(long playLen)
    {
        synchronized(streamLock)
        {
            this.vodPlayLen = playLen;
        }
    }

    public boolean isStreamStarted()
    {
        boolean doStreamStarted = false;
        synchronized(streamLock)
        {
            doStreamStarted = this.isStreamStarted;
        }
        return doStreamStarted;
    }
    
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean rtspAlwaysUseSDPPorts;
		synchronized(streamLock)
		{
			rtspAlwaysUseSDPPorts=this.rtspAlwaysUseSDPPorts;
		}
		return rtspAlwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts=rtspAlwaysUseSDPPorts;
		}
	}
    
	/**
	 * One extra SDP line plus the section it belongs to; describe appends the lines whose location
	 * matches each section, each followed by CRLF.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int location = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int location, String line)
		{
			this.location = location;
			this.line = line;
		}
	}

	/**
	 * Lines are kept in call order, so lines for the same section appear in the SDP in the order
	 * they were added.
	 */
	public void putRTSPSessionExtraLine(int location, String line)
	{
	    synchronized(streamLock)
	    {
	        rtspSessionExtraLines.add(new RTSPExtraLine(location, line));
	    }
	}
	
	public void clearRTSPSessionExtraLines()
	{
	    synchronized(streamLock)
	    {
	        this.rtspSessionExtraLines.clear();
	    }
	}
	
	/**
	 * Returns a copy of the list taken under streamLock; the line objects themselves are shared.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
	    List<RTSPExtraLine> lineList=new ArrayList<RTSPExtraLine>();
	    synchronized(streamLock)
	    {
	    	lineList.addAll(this.rtspSessionExtraLines);
	    }
	    return lineList;
	}
	
	/**
	 * Read under streamLock, matching setRTPDestination, so describe, startStream and idle see a
	 * consistent destination.
	 */
	public RTPDestination getRTPDestination()
	{
        synchronized(streamLock)
        {
            return rtpDestination;
        }
	}
	
	public void setRTPDestination(RTPDestination rtpDest)
	{
        synchronized(streamLock)
        {
        	this.rtpDestination = rtpDest;
        }
	}
	
	public String getSDPLang()
	{
        synchronized(streamLock)
        {
            return sdpLang;
        }
	}
	
	public void setSDPLang(String lang)
	{
        synchronized(streamLock)
        {
        	sdpLang = lang;
        }
	}
}
