/*
 * Models one media track of an RTP stream: it reads the Transport negotiation, binds a UDP port
 * pair or records interleaved channel numbers, and routes incoming RTP and RTCP to a depacketizer
 * chosen during setup. Calls are expected in the order setup, then record to start the
 * depacketizer, then shutdown to stop it and release the ports. Until record runs, both message
 * handlers drop every packet. Codec configuration is built from the SDP attributes kept in
 * trackInfo, through announce. For playback the track only carries a packetizer set from outside,
 * and play answers 415 when none is set.
 */
package com.lanteza.wms.rtp.model;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

public class RTPTrack
{
	/**
	 * Matches the interleaved channel pair in a Transport header, e.g. interleaved=0-1; group 1 is
	 * the RTP channel and the optional group 3 is the RTCP channel.
	 */
	private static final Pattern INTERLEAVED = Pattern.compile("interleaved=([0-9]+)(-([0-9]+))?");
	/**
	 * Has the same shape for client_port; only group 1, the client's RTP port, is used, as the
	 * send destination.
	 */
	private static final Pattern CLIENT_PORT = Pattern.compile("client_port=([0-9]+)(-([0-9]+))?");

	private String trackId = null;
	private int trackType = -1;
	private RTPStream stream = null;
	private int timescale = 90000;
	private int channelCount = 1;
	private int width = -1;
	private int height = -1;
	private String sampleType = null;
	private byte[] codecConfig = null;
	/**
	 * Holds SDP format attributes by name in insertion order; every access locks the map itself.
	 */
	private Map<String, String> trackInfo = new LinkedHashMap<String, String>();
	/**
	 * A value of -1 means no port or channel is assigned yet; setup and setupUDP fill these, and
	 * isRTCP tests the RTCP one.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	private boolean isInterleaved = false;
	/**
	 * Set once setup receives a Transport header; shutdown uses it to decide whether to return the
	 * port pair to the pool.
	 */
	private boolean isNegotiated = false;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	private SocketAddress rtpDestinationAddress = null;
	private String transportResponse = null;
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Guarded by this. record sets it and shutdown clears it, so the handlers forward packets only
	 * between those two calls.
	 */
	private boolean dePacketizerStarted = false;
	private IRTPPacketizer rtpPacketizer = null;
	private boolean rtpWrapped = true;

	/**
	 * Receives RTP from a bound UDP port or an interleaved channel and copies the bytes, so the
	 * depacketizer gets its own array starting at offset 0.
	 */
	private IRTPMessageHandler rtpMessageHandler = new IRTPMessageHandler()
	{
		public void handleMessage(SocketAddress from, byte[] buf, int off, int len)
		{
			IRTPDePacketizer target = startedDePacketizer();
			if (target == null)
				return;
			byte[] copy = new byte[len];
			System.arraycopy(buf, off, copy, 0, len);
			// Refreshes the stream's activity and counts media bytes before handing the packet
			// off; the RTCP handler below refreshes activity but adds no byte count.
			stream.touch();
			stream.incrementMediaInBytes(len);
			target.handleRTPPacket(from, RTPTrack.this, copy, 0, len);
		}
	};

	private IRTPMessageHandler rtcpMessageHandler = new IRTPMessageHandler()
	{
		public void handleMessage(SocketAddress from, byte[] buf, int off, int len)
		{
			IRTPDePacketizer target = startedDePacketizer();
			if (target == null)
				return;
			byte[] copy = new byte[len];
			System.arraycopy(buf, off, copy, 0, len);
			stream.touch();
			target.handleRTCPPacket(from, RTPTrack.this, copy, 0, len);
		}
	};

	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
	}

	/**
	 * A synchronized read, so handler threads see the changes made by record and shutdown; it
	 * returns null while the depacketizer is not running.
	 */
	private synchronized IRTPDePacketizer startedDePacketizer()
	{
		return dePacketizerStarted ? dePacketizer : null;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isAudio()
	{
		return trackType == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return trackType == IVHost.CONTENTTYPE_VIDEO;
	}

	public boolean isStreamTrack()
	{
		return trackType == 0;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public String getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		this.sampleType = sampleType;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 * True when any codec configuration is present, whether it was set directly or extracted from
	 * trackInfo.
	 */
	public boolean isCodecConfig()
	{
		return codecConfig != null;
	}

	public void addTrackInfo(String name, String value)
	{
		synchronized (trackInfo)
		{
			trackInfo.put(name, value);
		}
	}

	public String getTrackInfo(String name)
	{
		synchronized (trackInfo)
		{
			return trackInfo.get(name);
		}
	}

	public Collection<String> getTrackInfoKeys()
	{
		synchronized (trackInfo)
		{
			// Returns a copy, so callers can iterate over it without holding the lock.
			return new ArrayList<String>(trackInfo.keySet());
		}
	}

	/**
	 * Builds codecConfig from SDP attributes according to sampleType, compared case-insensitively;
	 * codecConfig stays unchanged when the attributes are missing or incomplete.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		if (sampleType == null)
			return;
		try
		{
			String type = sampleType.toLowerCase();
			if (type.equals("h264"))
			{
				String paramSets = getTrackInfo("sprop-parameter-sets");
				if (paramSets == null)
					return;
				byte[] sps = null;
				List<byte[]> ppss = new ArrayList<byte[]>();
				// sprop-parameter-sets is a comma-separated list of base64 NAL units. The low five
				// header bits give the NAL type: 7 is a sequence parameter set and 8 a picture
				// parameter set. A later SPS replaces an earlier one, while every PPS is kept.
				for (String paramSet : paramSets.split(","))
				{
					// Skips empty entries, such as the one a trailing comma leaves.
					if (paramSet.trim().length() == 0)
						continue;
					byte[] nalu = Base64.decode(paramSet.trim());
					if ((nalu[0] & 0x1F) == 7)
						sps = nalu;
					else if ((nalu[0] & 0x1F) == 8)
						ppss.add(nalu);
				}
				String profileLevelId = getTrackInfo("profile-level-id");
				// Needs both an SPS and at least one PPS; profile-level-id is optional and is
				// decoded from hex.
				if (sps != null && ppss.size() > 0)
					codecConfig = RTPUtils.formatH264CodecConfig(sps, ppss, profileLevelId == null ? null : BufferUtils.decodeHexString(profileLevelId));
			}
			else if (type.equals("mpeg4-generic") || type.equals("mp4a-latm"))
			{
				String config = getTrackInfo("config");
				// Only mpeg4-generic reads its hex config attribute here; mp4a-latm leaves
				// codecConfig unchanged.
				if (config != null && type.equals("mpeg4-generic"))
					codecConfig = BufferUtils.decodeHexString(config);
			}
		}
		catch (Exception e)
		{
			// Any exception, for example from an empty decoded NAL unit, is logged and leaves
			// codecConfig as it was.
			WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.extractCodecConfigFromTrackInfo[" + trackId + "]: " + e.toString());
		}
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public void setInterleaved(boolean isInterleaved)
	{
		this.isInterleaved = isInterleaved;
	}

	public boolean isRTCP()
	{
		return rtcpInPortNum >= 0;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public SocketAddress getRTPDestinationAddress()
	{
		return rtpDestinationAddress;
	}

	public String getTransportResponse()
	{
		return transportResponse;
	}

	/**
	 * Returns true until setup has been given a Transport header.
	 */
	public boolean isWaitForFirstEnd()
	{
		return !isNegotiated;
	}

	/**
	 * An interleaved= parameter selects channels on the control connection. Otherwise, unless the
	 * track is already marked interleaved, UDP ports are bound; a null header means no negotiation
	 * and goes down the UDP path. Failures are reported through status.
	 */
	public void setup(RTPRequestStatus status, String transportHeader)
	{
		isNegotiated = transportHeader != null;
		Matcher interleaved = transportHeader == null ? null : INTERLEAVED.matcher(transportHeader);
		if (interleaved != null && interleaved.find())
		{
			isInterleaved = true;
			rtpInPortNum = Integer.parseInt(interleaved.group(1));
			// Without an explicit RTCP channel it uses the next one, e.g. interleaved=4 gives 4
			// and 5.
			rtcpInPortNum = interleaved.group(3) == null ? rtpInPortNum + 1 : Integer.parseInt(interleaved.group(3));
			// The header is echoed back unchanged as the response.
			transportResponse = transportHeader;
		}
		else if (!isInterleaved)
		{
			// On UDP failure status already holds 500, and no depacketizer is looked up.
			if (!setupUDP(status, transportHeader))
				return;
		}
		// A depacketizer is needed only for incoming media, that is publish or unknown mode. The
		// lookup runs under the lock and only while none is set, so setup can run again without
		// replacing it.
		if (stream.isModePublish() || stream.isModeUknown())
		{
			synchronized (this)
			{
				if (dePacketizer == null)
					dePacketizer = stream.getVHost().getRTPDePacketizerList().getDePacketizer(stream.getRTPContext(), this);
			}
			if (dePacketizer == null)
			{
				WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.setup[" + trackId + "]: no depacketizer for: " + sampleType);
				// Answers 415 when no depacketizer matches the sample type; any ports already
				// bound stay bound.
				status.setResponseCode(415);
				status.setResponseMessage("Unsupported Media Type");
			}
		}
	}

	/**
	 * Binds the RTP/RTCP pair. Ports known from the SDP are used when there is no header or the
	 * stream forces SDP ports. Otherwise up to ten pairs are taken from the context's pool, and
	 * each pair that fails to bind is released before the next try.
	 */
	private boolean setupUDP(RTPRequestStatus status, String transportHeader)
	{
		RTPContext rtpContext = stream.getRTPContext();
		boolean isMulticast = transportHeader != null && transportHeader.indexOf("multicast") >= 0;
		IUDPTransport transport = stream.getUDPTransport(isMulticast);
		// Only a non-play stream takes in RTP, so play tracks bind the RTP port without a handler;
		// RTCP always gets one.
		boolean isPublish = !stream.isModePlay();
		String bindIp = stream.getRTSPBindIpAddress();
		boolean bound = false;
		if (rtpInPortNum >= 0 && (transportHeader == null || stream.isRTSPAlwaysUseSDPPorts()))
			bound = bindPorts(transport, bindIp, isMulticast, isPublish);
		else
		{
			for (int i = 0; i < 10 && !bound; i++)
			{
				int port = rtpContext.acquireUDPPortPair();
				// A negative value means the pool has no pair to give.
				if (port < 0)
					break;
				rtpInPortNum = port;
				rtcpInPortNum = port + 1;
				bound = bindPorts(transport, bindIp, isMulticast, isPublish);
				if (!bound)
					rtpContext.releaseUDPPortPair(port);
			}
		}
		if (!bound)
		{
			status.setResponseCode(500);
			status.setResponseMessage("Internal Server Error");
			return false;
		}
		if (transportHeader != null)
		{
			Matcher clientPort = CLIENT_PORT.matcher(transportHeader);
			RTPSession session = stream.getSession();
			// The destination is the session's IP with the client's RTP port; it stays null
			// without a client_port match or a session IP.
			if (clientPort.find() && session != null && session.getIp() != null)
				rtpDestinationAddress = new InetSocketAddress(session.getIp(), Integer.parseInt(clientPort.group(1)));
			// Appends the bound pair, e.g. a header with client_port=5000-5001 bound on 6970 gets
			// ;server_port=6970-6971.
			transportResponse = transportHeader + ";server_port=" + rtpInPortNum + "-" + rtcpInPortNum;
		}
		return true;
	}

	/**
	 * Binds RTP and then RTCP, and undoes the RTP bind if RTCP fails, so a failed call leaves
	 * neither port bound; the RTPPort objects are created only on success.
	 */
	private boolean bindPorts(IUDPTransport transport, String bindIp, boolean isMulticast, boolean isPublish)
	{
		if (!transport.bind(bindIp, rtpInPortNum, isPublish ? rtpMessageHandler : null))
			return false;
		if (!transport.bind(bindIp, rtcpInPortNum, rtcpMessageHandler))
		{
			transport.unbind(rtpInPortNum);
			return false;
		}
		rtpPort = new RTPPort(transport, rtpInPortNum, isMulticast);
		rtcpPort = new RTPPort(transport, rtcpInPortNum, isMulticast);
		return true;
	}

	/**
	 * Derives codecConfig from trackInfo only when none was set before.
	 */
	public void announce(RTPRequestStatus status)
	{
		if (codecConfig == null)
			extractCodecConfigFromTrackInfo();
	}

	/**
	 * Starts the depacketizer at most once. The flag is flipped under the lock and startup is
	 * called outside it, so two concurrent calls cannot both start it. Does nothing when setup
	 * found no depacketizer.
	 */
	public void record(RTPRequestStatus status, boolean alreadyStarted)
	{
		synchronized (this)
		{
			if (dePacketizer == null || dePacketizerStarted)
				return;
			dePacketizerStarted = true;
		}
		dePacketizer.startup(this);
	}

	public void play(RTPRequestStatus status, boolean alreadyStarted)
	{
		if (rtpPacketizer == null)
		{
			status.setResponseCode(415);
			status.setResponseMessage("Unsupported Media Type");
		}
	}

	public void pause(RTPRequestStatus status)
	{
	}

	/**
	 * Stops the depacketizer only if record started it, then unbinds both ports. The pair goes
	 * back to the pool when setup had a Transport header or the stream does not force SDP ports.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		IRTPDePacketizer target = null;
		synchronized (this)
		{
			target = dePacketizerStarted ? dePacketizer : null;
			dePacketizerStarted = false;
		}
		if (target != null)
			target.shutdown(this);
		if (rtpPort != null)
		{
			// Finds the transport by the multicast flag stored in rtpPort, the same choice
			// setupUDP made.
			IUDPTransport transport = stream.getUDPTransport(rtpPort.isMulticast());
			transport.unbind(rtpInPortNum);
			transport.unbind(rtcpInPortNum);
			if (isNegotiated || !stream.isRTSPAlwaysUseSDPPorts())
				stream.getRTPContext().releaseUDPPortPair(rtpInPortNum);
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Interleaved tracks register their handlers under the session's channel numbers, so packets
	 * carried on the control connection reach the same handlers as UDP packets. Tracks that are
	 * not interleaved or have no channel are skipped.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (!isInterleaved || rtpInPortNum < 0)
			return;
		sessionInfo.setRTPInterleaveHandler(rtpInPortNum, rtpMessageHandler);
		sessionInfo.setRTPInterleaveHandler(rtcpInPortNum, rtcpMessageHandler);
	}

	/**
	 * Clears both channel registrations made by attachToWMSSession.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (!isInterleaved || rtpInPortNum < 0)
			return;
		sessionInfo.setRTPInterleaveHandler(rtpInPortNum, null);
		sessionInfo.setRTPInterleaveHandler(rtcpInPortNum, null);
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
}
