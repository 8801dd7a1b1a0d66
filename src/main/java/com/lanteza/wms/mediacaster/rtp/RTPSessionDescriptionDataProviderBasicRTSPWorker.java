/*
 * Acts as an RTSP client that fetches a remote stream's session description, sets up each of its
 * tracks and starts playback. doConnect opens the TCP connection and onOpen sends DESCRIBE.
 * Replies arrive through onMessage, which splits the bytes into RTSP responses (or, when
 * forceInterleaved is on, also into '$'-framed RTP/RTCP packets) and matches each response by CSeq
 * to the request stored in `requests`. The SDP body of the DESCRIBE reply is split into per-track
 * RTSPTrack records, and one SETUP is sent per track in turn. After the last SETUP reply,
 * buildSDPData writes the rewritten SDP into sdpData. sessionStart then sends PLAY and maps
 * interleaved channels to track handlers, doIdle sends OPTIONS keep-alives, and close sends
 * TEARDOWN and releases UDP port pairs; cseq, requests and track state are guarded by the object's
 * monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds the whole client state for one RTSP source URL: the connection, the CSeq counter,
 * outstanding requests, parsed tracks and the reassembly buffers for incoming bytes.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker 
{

	/**
	 * Minimum size of the reassembly buffer that decodeMessage allocates; a first chunk larger
	 * than this gets a buffer of exactly its own length.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Pairs an RTP or RTCP message handler with a flag, so that only the first interleaved packet
	 * seen on each channel is logged.
	 */
	class TrackHolder
	{
		boolean firstMessage=true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler=handler;
		}
	}

	/**
	 * One section of the SDP: either the session-level "header" part or one media track. lines
	 * keeps its SDP lines in order, and transport holds the Transport header from the SETUP reply.
	 * The DESCRIBE handler fills destination, isMulticast, ttl and the ports directly from the
	 * SDP; a later parseTransport can overwrite them with values from the reply.
	 */
	class RTSPTrack
	{
		public String trackId=null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		/**
		 * Set by the first getter call that parses. Parsing happens once only, so transport must
		 * already hold the SETUP reply by the time any parsing getter is first called.
		 */
		private boolean isParsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;		
		private String destination = null;
		private String mode = null;
		private boolean isMulticast = false;
		private int ttl=-1;
		
		/**
		 * Splits the Transport header on ';' and reads each key, accepting either '=' or ':' as
		 * the separator. For example "RTP/AVP;unicast;client_port=5000-5001" sets clientPort 5000
		 * and clientCPort 5001. Unknown keys are ignored, and any exception is logged rather than
		 * thrown.
		 */
		private void parseTransport()
		{
			
			try
			{
				if (transport != null)
				{
					String[] params = transport.split("[;]");
					for(int i=0; i<params.length; i++)
					{
						String param=params[i].trim();
						// Only ever sets isMulticast to true, so a multicast flag already taken
						// from the SDP c= line is kept even if the reply omits the token.
						if (param.equalsIgnoreCase("multicast"))
							isMulticast=true;
						else if (param.startsWith("ssrc"))
						{
							int s1=param.indexOf("=");
							if (s1 < 0)
								s1=param.indexOf(":");
							if (s1 >= 0)
							{
								ssrcStr=param.substring(s1+1);
								// ssrcStr keeps the raw text, while ssrc holds the hex bytes read
								// as a long. If decoding returns null, ssrc stays 0, which
								// buildSDPData treats as no SSRC.
								byte[] ssrcArray = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcArray != null)
									ssrc=BufferUtils.byteArrayToLong(ssrcArray, 0, ssrcArray.length);
							}
						}
						else if (param.startsWith("destination"))
						{
							int s1=param.indexOf("=");
							if (s1 < 0)
								s1=param.indexOf(":");
							if (s1 >= 0)
							{
								destination=param.substring(s1+1);
							}							
						}
						else if (param.startsWith("mode"))
						{
							int s1=param.indexOf("=");
							if (s1 < 0)
								s1=param.indexOf(":");
							if (s1 >= 0)
							{
								mode=param.substring(s1+1);
							}							
						}
						else if (param.startsWith("client_port"))
						{
							int s1=param.indexOf("=");
							if (s1 < 0)
								s1=param.indexOf(":");
							if (s1 >= 0)
							{
								String portStr = param.substring(s1+1);
								// A value without a '-' range leaves both ports unchanged.
								int s2=portStr.indexOf("-");
								if (s2 >= 0)
								{
									String portStr1 = portStr.substring(0,s2);
									String portStr2 = portStr.substring(s2+1);
									try
									{
										// Both numbers are parsed in one try block; if only the
										// second fails, clientPort takes the new value and
										// clientCPort keeps its old one.
										clientPort=Integer.parseInt(portStr1);
										clientCPort=Integer.parseInt(portStr2);
									}
									catch(Exception e) {}
								}
							}							
						}
						else if (param.startsWith("interleaved"))
						{
							// Interleaved channel numbers are stored in the same clientPort and
							// clientCPort fields, so "interleaved=2-3" yields 2 and 3. The a=proto
							// line in buildSDPData reads them from there.
							int s1=param.indexOf("=");
							if (s1 < 0)
								s1=param.indexOf(":");
							if (s1 >= 0)
							{
								String portStr = param.substring(s1+1);
								int s2=portStr.indexOf("-");
								if (s2 >= 0)
								{
									String portStr1 = portStr.substring(0,s2);
									String portStr2 = portStr.substring(s2+1);
									try
									{
										clientPort=Integer.parseInt(portStr1);
										clientCPort=Integer.parseInt(portStr2);
									}
									catch(Exception e) {}
								}
							}							
						}						
					}
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTSPTrack.parseTransport: "+e.toString());
			}
			// Set even after a failure, so a malformed header is not parsed again on every getter
			// call.
			isParsed=true;
		}
		
		/**
		 * Does not trigger parsing; it returns null until some other getter has parsed the
		 * transport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * This getter and the ones after it parse lazily on first use. getTTL is the exception and
		 * returns only the value taken from the SDP.
		 */
		public long getSSRC()
		{
			if (!isParsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!isParsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!isParsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!isParsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!isParsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!isParsed)
				parseTransport();
			return isMulticast;
		}
		
		public int getTTL()
		{
			return ttl;
		}
	}

    /**
     * The constructor lowercases these command names and stores them in rtspCommands.
     */
    public static final String[] RTSP_COMMANDS = new String[] {
		"DESCRIBE",
		"SETUP",
		"TEARDOWN",
		"PLAY",
		"PAUSE",
		"OPTIONS",
		"ANNOUNCE",
		"RECORD",
		"REDIRECT",
		"GET_PARAMETER",
		"SET_PARAMETER"
	};

    // Global
	private IApplicationInstance appInstance = null;
	/**
	 * Rewritten SDP handed to callers through getSDPData. It stays null until the last SETUP reply
	 * triggers buildSDPData, and sessionStart refuses to send PLAY while it is null.
	 */
	private String sdpData=null;
    /**
     * Body of the DESCRIBE reply with its line endings normalized to '\n'; parsing reads it to
     * build tracks and trackMap.
     */
    private String sdpDataTmp=null;
    /**
     * Source URL set by doConnect. It is the target of DESCRIBE, OPTIONS and TEARDOWN, and the
     * base for SETUP targets when no content base is used.
     */
    private String rtspURL=null;
    
    // connection
    private RTPSessionDescriptionDataProviderBasicRTSPConnection rtspConnection = null;
    private IoSession session = null;
    private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
    
    // messages
    private int cseq=1;
    /**
     * Sent requests keyed by CSeq, so each response can be matched to the request that produced
     * it. When a reply is matched, lower CSeqs just below it are removed.
     */
    private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> requests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
    /**
     * Control values of the tracks to set up, in SDP order; trackPosition is the index of the next
     * one to receive a SETUP.
     */
    private List<String> tracks = new ArrayList<String>();
    private Map<String, RTSPTrack> trackMap = new HashMap<String, RTSPTrack>();
    private int trackPosition=0;
    private String sessionId = null;
    /**
     * Session timeout taken from the server's Session header together with sessionId. buildSDPData
     * halves it to get the keep-alive interval.
     */
    private int sessionTimeout=0;
    /**
     * Keep-alive interval in milliseconds, used when the server gave no session timeout; 0 turns
     * keep-alives off in that case.
     */
    private int rtspValidationFrequency = 15000;
    /**
     * When true, a=control lines of media sections whose type contains neither "audio" nor "video"
     * are skipped, so those tracks never get a SETUP.
     */
    private boolean rtspFilterUnknownTracks = false;

    private String rtspBindIpAddress=null;
    private int rtspBlockSize = 0;
    /**
     * Base ports of the UDP pairs acquired for unicast SETUPs. close releases each one back to the
     * RTP context.
     */
    private List<Integer> portPairs = new ArrayList<Integer>();
    private Set<String> rtspCommands = new HashSet<String>(); 
    private RTPSessionDescriptionDataProviderBasic rtpBasicDataProvider = null;
    /**
     * Time of the last keep-alive. At -1, doIdle stays inactive until buildSDPData sets it.
     */
    private long lastPingTime=-1;
    /**
     * Milliseconds between OPTIONS keep-alives; buildSDPData replaces the default.
     */
    private int pingFrequency = 30000;

    /**
     * User-info part of the URL, in the form "user" or "user:password". It is used only to answer
     * a 401 challenge.
     */
    private String userInfo=null;

	private boolean forceInterleaved = false;
	private boolean rtspUseContentBase = true;
	/**
	 * Bytes of an incomplete interleaved frame or RTSP message, kept for the next call to
	 * decodeMessageInterleaved.
	 */
	private RtmpLeftover leftover=null;
	
	/**
	 * Each interleaved SETUP claims channels 2n and 2n+1, then increments n.
	 */
	private int interleaveIndex=0;
	private RTPSession rtpSession=null;
	/**
	 * Maps an interleaved channel number to the handler that receives its payload; sessionStart
	 * fills it from the track port numbers.
	 */
	private Map<Integer, TrackHolder> interleavePortMap = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets collected while the monitor is held. onMessage delivers them to their handlers after
	 * releasing it.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * Content-Base header from the DESCRIBE reply. When rtspUseContentBase is on, it is used as
	 * the prefix for SETUP and as the PLAY target.
	 */
	private String contentBase = null;

	/**
	 * msgRunning, msgLock and msgList together let exactly one thread at a time drain incoming
	 * buffers, in the order they arrived.
	 */
	private boolean msgRunning = false;
	private Object msgLock = new Object();
	private List<ByteBuffer> msgList = new ArrayList<ByteBuffer>();

	
	/**
	 * Reads the media caster properties; each setting keeps its field default when the property or
	 * the whole properties object is absent.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic rtpBasicDataProvider, IApplicationInstance appInstance)
	{
		this.rtpBasicDataProvider = rtpBasicDataProvider;
		this.appInstance = appInstance;
    	rtspConnection=RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		// Receives the socket callbacks and forwards them to onOpen, onMessage and onClose on this
		// worker.
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		WMSProperties mediaCasterProperties = appInstance.getMediaCasterProperties();
		if (mediaCasterProperties != null)
		{
			rtspValidationFrequency = mediaCasterProperties.getPropertyInt("rtspValidationFrequency", rtspValidationFrequency);
			rtspBindIpAddress = mediaCasterProperties.getPropertyStr("rtspBindIpAddress", rtspBindIpAddress);
			rtspBlockSize = mediaCasterProperties.getPropertyInt("rtspBlockSize", rtspBlockSize);
			forceInterleaved = mediaCasterProperties.getPropertyBoolean("forceInterleaved", forceInterleaved);
			rtspUseContentBase = mediaCasterProperties.getPropertyBoolean("rtspUseContentBase", rtspUseContentBase);
			rtspFilterUnknownTracks = mediaCasterProperties.getPropertyBoolean("rtspFilterUnknownTracks",rtspFilterUnknownTracks);
		}
		for(int i=0; i<RTSP_COMMANDS.length; i++)
			this.rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Sends an OPTIONS keep-alive, adding the Session header once one is known. The request is
	 * registered in requests like any other, so its reply is matched by CSeq and prunes older
	 * entries.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest msgObj = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			msgObj.setCommand("OPTIONS");
			msgObj.setTarget(this.rtspURL);
			msgObj.setCSeq(this.cseq);
			if (sessionId != null)
			{
				msgObj.addHeader("Session", sessionId);
			}
			// The request is stored under the current CSeq before the counter advances, so its
			// reply can be found.
			requests.put(new Integer(this.cseq), msgObj);
			this.cseq++;
			
			// The provider's hook receives every outgoing request before it is serialized and
			// written.
			rtpBasicDataProvider.rtspMessageHook(msgObj);
			byte[] msgByteArray = msgObj.getMessage();
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send(open): command:"+msgObj.getCommand());
			session.write(ByteBuffer.wrap(msgByteArray));			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.sendPing: "+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Runs when the socket opens. It sends DESCRIBE with Accept application/sdp to obtain the SDP,
	 * then registers the session under rtspURL even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		// Called opening the socket
		try
		{
			synchronized(this)
			{
		    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgObj = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				msgObj.setCommand("DESCRIBE");
				msgObj.setTarget(this.rtspURL);
				msgObj.setCSeq(this.cseq);
				msgObj.addHeader("Accept", "application/sdp");
				requests.put(new Integer(this.cseq), msgObj);
				this.cseq++;
				
				rtpBasicDataProvider.rtspMessageHook(msgObj);
				byte[] msgByteArray = msgObj.getMessage();
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send(open): command:"+msgObj.getCommand());
				session.write(ByteBuffer.wrap(msgByteArray));
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.onOpen: "+e.toString());
			e.printStackTrace();
		}
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(rtspURL, session);
	}
	
	/**
	 * Clearing session stops doIdle, close and sessionStart from writing to a closed connection.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session=null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.onClose");
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(rtspURL, session);
	}
	
	/**
	 * Only one thread processes messages at a time. If thread A takes buffer 1 while thread B
	 * delivers buffer 2, B only enqueues and returns, and A picks up buffer 2 after finishing
	 * buffer 1. Order is therefore kept without holding a lock during processing.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer curMsg = null;
		synchronized (msgLock)
		{
			msgList.add(message);
			if (!msgRunning)
			{
				curMsg = msgList.remove(0);
				msgRunning = true;
			}
		}
		if (curMsg == null)
			return;

		while (true)
		{
        	if (forceInterleaved)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, curMsg);
				}
				// Handlers run outside the monitor, after decoding has queued them; they receive a
				// null session.
				for (final PenndingInterleaveMessage pim : pendingInterleaveMessages)
				{
					pim.handler.handleMessage(null, pim.buffer, pim.offset, pim.len);
				}
				pendingInterleaveMessages.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, curMsg);
				}
			}

			// The emptiness check and clearing msgRunning happen under one lock, so a buffer added
			// concurrently is either picked up here or starts a new drainer.
			synchronized (msgLock)
			{
				if (msgList.size() > 0)
				{
					curMsg = msgList.remove(0);
				}
				else
				{
					msgRunning = false;
					break;
				}
			}
		}
	}

	/**
	 * Splits a TCP stream that carries both RTSP responses and interleaved frames. A frame is '$',
	 * a channel byte, a two-byte big-endian length and the payload. For example '$',0x00,0x01,0x2C
	 * is channel 0 with length 256+44=300, so 304 bytes must be present. A partial frame or
	 * message at the end is kept in leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		// Reads the backing array from index 0 up to limit, ignoring the buffer's current
		// position.
		byte[] msgArray=message.array();
		int msgLen=message.limit();
		int msgPtr=0;

		// Prepends the leftover tail from the previous call so that a frame split across reads is
		// rebuilt in one array.
		if (leftover != null)
		{
			RtmpLeftover curLeftover=leftover;
			leftover = null;
			byte[] newMsgArray = new byte[msgLen+curLeftover.len];
			System.arraycopy(curLeftover.buffer, curLeftover.offset, newMsgArray, 0, curLeftover.len);
			System.arraycopy(msgArray, 0, newMsgArray, curLeftover.len, msgLen);
			msgArray=newMsgArray;
			msgLen=msgArray.length;
		}

		while(true)
		{
			
			if (msgArray[msgPtr] == '$')
			{
				// Fewer than four bytes means the length is not yet readable, so the rest is kept
				// as leftover.
				if (msgLen-msgPtr < 4)
					break;

				int packetLen=(msgArray[msgPtr+2]&0xFF)<<8;
				packetLen|=(msgArray[msgPtr+3]&0xFF);

				if (msgLen-msgPtr < (4 + packetLen))
					break;

				int port = (msgArray[msgPtr+1]&0xFF);
				// Frames on channels that have no mapped handler are skipped, but their bytes are
				// still consumed.
				TrackHolder trackHolder = interleavePortMap.get(new Integer(port));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
					// The pending entry points into msgArray rather than copying the payload;
					// onMessage delivers it right after this method returns.
					pim.buffer=msgArray;
					pim.offset=msgPtr+4;
					pim.len=packetLen;
					pim.handler=trackHolder.handler;
					pendingInterleaveMessages.add(pim);
					
					if (trackHolder.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("firstPacket: TCP:$"+port);
						trackHolder.firstMessage=false;
					}
				}
				msgPtr += (4 + packetLen);
			}
			else
			{
				
	        	// A null result means the RTSP header is incomplete. headerInfo[0] plus
	        	// headerInfo[1] is taken as the full message length, and a message shorter than
	        	// that waits for more bytes.
	        	int[] headerInfo=RTSPRequestMessage.quickParseHeader(msgArray, msgPtr, (msgLen-msgPtr));
				if (headerInfo == null)
					break;
				
				if (msgLen-msgPtr < headerInfo[0]+headerInfo[1])
					break;
	
				processMessage(session, msgArray, msgPtr, headerInfo[0]+headerInfo[1]);
				msgPtr += (headerInfo[0]+headerInfo[1]);
			}

        	if (msgPtr >= msgLen)
        		break;
		}

		// Copies the unconsumed tail into a fresh array so the next call can prepend it.
		if (msgPtr < msgLen)
		{
			byte[] remainder = new byte[msgLen-msgPtr];
			System.arraycopy(msgArray, msgPtr, remainder, 0, msgLen-msgPtr);
			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer=remainder;
			newLeftover.offset=0;
			newLeftover.len=remainder.length;
			leftover = newLeftover;
		}
	}


	/**
	 * Appends each chunk to msgBuffer and parses from msgPosition. For example, a first 1500-byte
	 * chunk holding one 1200-byte response leaves position 1200 and extent 1500 in a 2048-byte
	 * buffer. The next 900-byte chunk needs 2400 bytes, so the buffer grows, and 1200 bytes are
	 * parsed from position 1200. The buffer is freed only once every byte has been consumed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message != null)
			{
		    	int len=message.remaining();
		    	
		    	if (msgBuffer == null)
		    	{
		    		msgPosition=0;
		    		msgExtent=0;
		    		msgBuffer = new byte[Math.max(MSGBUFFER_SIZE, len)];
		    	}

		    	// Grows the buffer to exactly the needed size, keeping consumed bytes in front of
		    	// msgPosition.
		    	if (msgExtent+len > msgBuffer.length)
		    	{
		    		byte[] tmp = new byte[msgExtent+len];
		    		System.arraycopy(msgBuffer, 0, tmp, 0, msgExtent);
		    		msgBuffer=tmp;
		    	}
	    		
	    		message.get(msgBuffer, msgExtent, len);
	    		msgExtent+=len;

	    		int msgLen = processMessage(session, msgBuffer, msgPosition, msgExtent-msgPosition);
	    		// processMessage returns only the bytes of complete responses, so a partial
	    		// response stays at msgPosition for the next chunk.
	    		msgPosition += msgLen;
	    		if (msgPosition == msgExtent)
	    		{
		    		msgPosition=0;
		    		msgExtent=0;
		    		msgBuffer=null;
	    		}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.onMessage: "+e.toString());
        }
	}

    private byte[] msgBuffer=null;
    private int msgExtent=0;
    private int msgPosition=0;
   
    /**
     * Here msgExtent is the number of bytes available from msgPosition, not an end index. The
     * method first parses every complete response present, then processes each in order, and
     * returns the total bytes parsed. A parse error stops parsing, but responses already parsed
     * are still processed.
     */
    private int processMessage(IoSession session, byte[] msgBuffer, int msgPosition, int msgExtent)
    {
    	int msgLen=0;
    	List<RTPSessionDescriptionDataProviderBasicRTSPResponse> messages = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while(true)
			{
		    	int responseLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(msgBuffer, msgPosition, msgExtent);
				// A length of 0 means no complete message was recognized, and a length past the
				// available bytes means the body is still arriving.
				if (responseLen == 0 || (responseLen > msgExtent))
					break;
				RTPSessionDescriptionDataProviderBasicRTSPResponse msgObj = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				msgObj.parseMessage(msgBuffer, msgPosition, responseLen);
				messages.add(msgObj);
				msgPosition += responseLen;
				msgExtent -= responseLen;
				msgLen += responseLen;
				if (msgExtent == 0)
					break;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processMessage: "+e.toString());
        }
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse msgObj : messages)
			{
				processResponse(session, msgObj);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processMessage: "+e.toString());
        }
		
		return msgLen;
    }

    
    /**
     * A GET_PARAMETER from the server is answered at once with 200 OK and the same CSeq. Any other
     * message is treated as a reply and passed on with the request matching its CSeq.
     */
    private void processResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse msgObj)
    {
    	try
    	{
	    	int replyCSeq = msgObj.getCSeq();
	    	// A negative CSeq comes back for a message that had no usable CSeq header, so it is
	    	// dropped.
	    	if (replyCSeq < 0)
	    	{
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: CSeq less than zero");
	    		return;
	    	}
	    	
	    	String command = msgObj.getProtocol();

        	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	        if (logger.isDebugEnabled())
	        {
	        	logger.debug("*** RTSPMessageReceive ***\n"+msgObj.toString());
	        }
	        
	    	// Detects a server-initiated GET_PARAMETER by the command the parser stores in the
	    	// protocol field.
	    	if (command.equalsIgnoreCase("GET_PARAMETER"))
	    	{
				if (this.sessionId == null)
				{
					String msgSessionId = msgObj.getSessionId();
					if (msgSessionId != null)
					{
						this.sessionId=msgSessionId;
						this.sessionTimeout = msgObj.getSessionTimeout();
					}
				}
		    	// The reply reuses request fields to form a status line: getResponse as the first
		    	// token, then "200", then "OK".
		    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    		msgRep.setCommand(msgObj.getResponse());
	    		msgRep.setTarget("200");
	    		msgRep.setProtocol("OK");
	    		if (this.sessionId != null)
	    		{
	    			msgRep.addHeader("Session", this.sessionId);
	    		}
				msgRep.setCSeq(msgObj.getCSeq());
				rtpBasicDataProvider.rtspMessageHook(msgRep);

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: pingResponse:"+msgRep.getCommand()+" "+msgRep.getTarget()+" "+msgRep.getProtocol()+" CSeq:"+msgObj.getCSeq()+" Session:"+this.sessionId);
				session.write(ByteBuffer.wrap(msgRep.getMessage()));
	    	}
	    	else
	    	{
				RTPSessionDescriptionDataProviderBasicRTSPRequest msgReq = requests.get(new Integer(replyCSeq));
				if (msgReq != null)
				{
					processResponse(session, msgReq, msgObj);
					
					// After the matched request is handled, stored requests with consecutive lower
					// CSeqs are removed. For example, with 3, 4 and 5 pending, a reply to 5
					// removes 4 and 3, and the walk stops at the first missing number. The matched
					// entry stays, and its handled flag blocks reprocessing.
					replyCSeq--;
					while(true)
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = requests.remove(new Integer(replyCSeq));
						if (req == null)
							break;
						replyCSeq--;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: request missing: CSeq: "+replyCSeq);
				}
	    	}
    	}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: "+e.toString());
    	}
    }
    
    /**
     * Acts on the reply to one stored request. The handled flag makes a repeated reply for the
     * same CSeq a no-op, and the first Session header seen on any reply fixes sessionId.
     */
    private void processResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest msgReq, RTPSessionDescriptionDataProviderBasicRTSPResponse msgObj)
    {
    	try
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug(
					"RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: command:"+msgReq.getCommand()
					+" response:"+msgObj.getHeader("uri")
					+" status:"+msgObj.getStatus()
					+" handled:"+msgReq.isHandled()
					);
			if (!msgReq.isHandled())
			{
				int statusCode = msgObj.getStatus();
				
				if (this.sessionId == null)
				{
					String msgSessionId = msgObj.getSessionId();
					if (msgSessionId != null)
					{
						this.sessionId=msgSessionId;
						this.sessionTimeout = msgObj.getSessionTimeout();
					}
				}
				
				RTPContext rtpContext=appInstance.getVHost().getRTPContext();
				
				// A 401 is answered at most once per request. The retried clone is flagged as an
				// auth response, so a second 401 for it is only logged.
				if (statusCode == 401)
				{
					if (msgReq.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: Authentication required["+statusCode+"]: Authorization failed.");
					}
					else if (userInfo != null)
					{
						// Splits user info at the first ':'; without a colon the whole value is
						// the username and the password is empty.
						String username=userInfo;
						String password="";
						int s=userInfo.indexOf(":");
						if (s >= 0)
						{
							password=userInfo.substring(s+1);
							username=userInfo.substring(0, s);
						}
						
						String basic=null;
						String digest=null;
						String unknown=null;
						// Sorts the WWW-Authenticate challenges by scheme. Digest is preferred
						// over Basic, and the last header of each kind wins.
						List<String> wwwAuthList = msgObj.getHeaderList("www-authenticate");
						for(String s1 : wwwAuthList)
						{
							if (s1.toLowerCase().startsWith("digest "))
								digest=s1;
							else if (s1.toLowerCase().startsWith("basic "))
								basic=s1;
							else
								unknown=s1;
						}
						
						if (digest != null)
						{
			                Map<String, String> mwwwAuthMap = AuthenticationUtils.parseAuthenticationValues(digest.substring("digest ".length()));
			                
							String realm=null;
							String nonce=null;
							String qop=null;
							String nc=null;
							String cnonce=null;
							String uri=null;						
							String response=null;
							
							try
							{
								// The digest uri is rebuilt from the source URL without its user
								// info, so credentials are not included. A uri value supplied in
								// the challenge replaces it.
								URI url = new URI(rtspURL);
								uri=(new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment())).toString();
							}
							catch(Exception e) {}
								
			                String method=msgReq.getCommand();
			                realm=mwwwAuthMap.get("realm");
			                nonce=mwwwAuthMap.get("nonce");
			                qop=mwwwAuthMap.get("qop");
			                // When the server offers qop, the client answers with "auth", nonce
			                // count 1 and a random 16-hex-digit cnonce.
			                if (qop != null)
			                {
			                	// the client picks qop auth, counts its first use of the nonce and makes its own nonce
			                	qop="auth";
			                	nc="00000001";
			                	cnonce=String.format("%016x", new SecureRandom().nextLong());
			                }
			                if (mwwwAuthMap.containsKey("uri"))
			                	uri = mwwwAuthMap.get("uri"); 
			                
			                response=MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
			
			                String authLine = "";
			                authLine+=(" username=\""+username+"\"");
			                authLine+=(" realm=\""+realm+"\"");
			                authLine+=(" nonce=\""+nonce+"\"");
			                authLine+=(" uri=\""+uri+"\"");
			                authLine+=(" response=\""+response+"\"");
			                if (nc != null)
			                	authLine+=(" nc=\""+nc+"\"");
			                if (qop != null)
			                	authLine+=(" qop=\""+qop+"\"");
			                if (cnonce != null)
			                	authLine+=(" cnonce=\""+cnonce+"\"");
			                
					    	// The retry is a clone of the original request under a new CSeq,
					    	// registered in requests so that its own reply is matched.
					    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = msgReq.clone();
							msgRep.setCSeq(this.cseq);
				    		msgRep.addHeader("Authorization", "Digest"+authLine);
				    		msgRep.setAuthResponse(true);
				    		
							requests.put(new Integer(this.cseq), msgRep);
							this.cseq++;
							rtpBasicDataProvider.rtspMessageHook(msgRep);
							
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:"+msgRep.getCommand());
							session.write(ByteBuffer.wrap(msgRep.getMessage()));
						}
						else if (basic != null)
						{
		                    // Basic credentials are the Base64 of the whole user-info string,
		                    // "user:password".
		                    AuthenticationUtils.parseAuthenticationValues(basic.substring("basic ".length()));
		                
		                String authLine = "";
		                authLine+=(" "+Base64.encodeBytes(userInfo.getBytes()));
		                 
				    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = msgReq.clone();
						msgRep.setCSeq(this.cseq);
			    		msgRep.addHeader("Authorization", "Basic"+authLine);
			    		msgRep.setAuthResponse(true);
			    		
						requests.put(new Integer(this.cseq), msgRep);
						this.cseq++;

						rtpBasicDataProvider.rtspMessageHook(msgRep);
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:"+msgRep.getCommand());
						session.write(ByteBuffer.wrap(msgRep.getMessage()));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: Authentication required["+statusCode+"]: Unknown authentication model: "+unknown);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: Authentication required["+statusCode+"]: Username password not available");
					}
				}
				else if (msgReq.getCommand().equals("DESCRIBE"))
				{
					if (statusCode != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: DESCRIBE: Status: "+statusCode);
					}
					else
					{
						String cb = msgObj.getHeader("content-base"); 
						if (cb != null)
							contentBase=cb;
						sdpDataTmp=msgObj.getBodyAsString();
						
						if (sdpDataTmp != null)
						{
				        	WMSLogger logger = WMSLoggerFactory.getLogger(null);
					        if (logger.isDebugEnabled())
					        {
					        	logger.debug(sdpDataTmp);
					        }
							
							// Rebuilds the track lists from scratch. The "header" pseudo-track
							// collects every line before the first m= line.
							this.tracks.clear();
							this.trackMap.clear();
							RTSPTrack curTrack = new RTSPTrack();
							curTrack.trackId="header";
							trackMap.put(curTrack.trackId, curTrack);

							sdpDataTmp = sdpDataTmp.replace("\r\n", "\n");
							sdpDataTmp = sdpDataTmp.replace("\r", "\n");
							String[] lines = sdpDataTmp.split("\n");
							
							// true until the first media (m=) line is seen
							boolean isheader=true;
							String globalDestination=null;
							boolean globalIsMulticast=false;
							int globalTtl=-1;
							String mediaType="";
						
							for(int i=0; i<lines.length; i++)
							{
								String line=lines[i].trim();
								
								// Starts a new track that inherits the session-level destination,
								// multicast flag and TTL. "m=video 5004 RTP/AVP 96" gives
								// mediaType "video", clientPort 5004 and clientCPort 5005; a port
								// of 0 or one that fails to parse leaves both at 0.
								if (line.startsWith("m="))
								{
									isheader=false;
									curTrack = new RTSPTrack();
									curTrack.destination=globalDestination;
									curTrack.isMulticast=globalIsMulticast;
									if (globalTtl > 0)
										curTrack.ttl=globalTtl;
									int clientPort=0;

									String[] parts = line.substring(2).split("[ ]");
									if (parts.length > 1)
									{
										try
										{
											mediaType=parts[0];
											parts = parts[1].split("/");
											clientPort=Integer.parseInt(parts[0]);
											if (clientPort > 0)
											{
												curTrack.clientPort=clientPort;
												curTrack.clientCPort=clientPort+1;
											}
										}
										catch(Exception e) {}
									}
								}
								else if (line.startsWith("c="))
								{
									String connInfo = line.substring(2).trim();
									if (connInfo.length() > 0)
									{
										String[] parts = connInfo.split("[ ]");
										if (parts.length >= 3)
										{
											String address=parts[2].trim();
											int s=address.indexOf("/");
											String destination = address;
											String ttlStr = null;
											if (s >= 0)
											{
												ttlStr = address.substring(s+1);
												destination = address.substring(0,s);
											}
											
											if (ttlStr != null)
											{
												int ttl=-1;
												try
												{
													ttl=Integer.parseInt(ttlStr);
												}
												catch(Exception e) {}
												// A TTL that is missing, not a plain number or not
												// positive is ignored, keeping -1 or the inherited
												// value.
												if (ttl > 0)
												{
													if (isheader)
														globalTtl=ttl;		
													else
														curTrack.ttl=ttl;
												}
											}
											
											boolean isMulticast = NetworkUtils.isAddressMulticast(destination);
											if (isheader)
											{
												globalDestination=destination;
												globalIsMulticast=isMulticast;
											}
											else
											{
												curTrack.destination=destination;
												curTrack.isMulticast=isMulticast;
											}
										}
									}
								}
								else if (line.startsWith("a=control"))
								{
									int s=line.indexOf(":");
									if (s >= 0)
									{
										String control=line.substring(s+1);
										if (isheader)
										{
											control=null;
										}
										else if (this.rtspFilterUnknownTracks)
										{
											if (mediaType.toLowerCase().indexOf("audio") < 0 && mediaType.toLowerCase().indexOf("video") < 0)
											{
												control=null;
											}
										}
										
										// Only a media section with a kept control value is
										// registered. A section without one is never set up, and
										// its lines are left out of buildSDPData.
										if (control != null)
										{
											tracks.add(control);
											curTrack.trackId=control;
											trackMap.put(curTrack.trackId, curTrack);
										}
									}
								}
								// Every line is kept, including m= and a=control lines, so
								// buildSDPData can write the section back out.
								curTrack.lines.add(line);
							}
							
				        	// Sends the SETUP for the first track; each SETUP reply then sends the
				        	// next one.
				        	if (tracks.size() > trackPosition)
				        	{
				        		String track = tracks.get(trackPosition);
				        		RTSPTrack tInfo = trackMap.get(track);
				        		trackPosition++;
				        		
				    	    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					        	msgRep.setCommand("SETUP");
				        		// An absolute control is used as the SETUP target as is. Otherwise
				        		// it is appended to the content base if enabled, or else inserted
				        		// after the URL path before any query. For example, a URL ending
				        		// in "live?x=1" with track "trackID=1" gives "live/trackID=1?x=1".
				        		if (track.indexOf("://") >= 0)
				        			msgRep.setTarget(track);
				        		else if (rtspUseContentBase && contentBase != null)
				        		{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: SETUP: "+contentBase+track);
				        			msgRep.setTarget(contentBase+track);
				        		}
				        		else
				        		{
									int start=this.rtspURL.indexOf("?");
									if (start >= 0)
										msgRep.setTarget(this.rtspURL.substring(0,start)+"/"+track+this.rtspURL.substring(start));
									else
										msgRep.setTarget(this.rtspURL+"/"+track);
				        		}
								if (this.sessionId != null)
								{
									msgRep.addHeader("Session", this.sessionId);
								}
								// Chooses the transport: TCP channels when forced interleaved, the
								// SDP destination and ports for multicast, and otherwise a new UDP
								// port pair from the RTP context.
								if (forceInterleaved)
								{
									// For the third track interleaveIndex is 2, giving
									// "interleaved=4-5".
									msgRep.addHeader("Transport", "RTP/AVP/TCP;unicast;interleaved="+(interleaveIndex*2+0)+"-"+(interleaveIndex*2+1));
									interleaveIndex++;
								}
								else if (tInfo.isMulticast)
								{
									msgRep.addHeader("Transport", "RTP/AVP/UDP;multicast;destination="+tInfo.destination
											+";client_port="+tInfo.clientPort+"-"+tInfo.clientCPort
											+(tInfo.ttl > 0 ? ";ttl="+tInfo.ttl : ""));
								}
								else
								{
									int portNum=rtpContext.acquireUDPPortPair();
									// The acquired base port is recorded so that close can release
									// the pair.
									portPairs.add(new Integer(portNum));
									msgRep.addHeader("Transport", "RTP/AVP/UDP;unicast;client_port="+portNum+"-"+(portNum+1));
								}
								
								if (this.rtspBlockSize > 0)
									msgRep.addHeader("Blocksize", (this.rtspBlockSize+""));
								msgRep.setCSeq(this.cseq);
								// The track id lets the SETUP reply find the right RTSPTrack.
								msgRep.setTrackId(track);
								
								requests.put(new Integer(this.cseq), msgRep);
								this.cseq++;
								
								rtpBasicDataProvider.rtspMessageHook(msgRep);
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:"+msgRep.getCommand());
								session.write(ByteBuffer.wrap(msgRep.getMessage()));
			        		}
						}
					}
				}
				else if (msgReq.getCommand().equals("SETUP"))
				{
					String trackId = msgReq.getTrackId();
					RTSPTrack t = trackMap.get(trackId);
					if (t != null)
					{
						t.transport=msgObj.getHeader("transport");
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: SETUP: TrackId not found: "+trackId);
					}
					
		        	// Repeats the SETUP construction of the DESCRIBE branch for the next track in
		        	// order.
		        	if (tracks.size() > trackPosition)
		        	{
		        		String track = tracks.get(trackPosition);
		        		RTSPTrack tInfo = trackMap.get(track);
		        		trackPosition++;
		        		
		    	    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			        	msgRep.setCommand("SETUP");
		        		if (track.indexOf("://") >= 0)
		        			msgRep.setTarget(track);
		        		else if (rtspUseContentBase && contentBase != null)
		        		{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: SETUP: "+contentBase+track);
		        			msgRep.setTarget(contentBase+track);
		        		}
		        		else
		        		{
							int start=this.rtspURL.indexOf("?");
							if (start >= 0)
								msgRep.setTarget(this.rtspURL.substring(0,start)+"/"+track+this.rtspURL.substring(start));
							else
								msgRep.setTarget(this.rtspURL+"/"+track);
		        		}
						if (this.sessionId != null)
						{
							msgRep.addHeader("Session", this.sessionId);
						}
						if (forceInterleaved)
						{
							msgRep.addHeader("Transport", "RTP/AVP/TCP;unicast;interleaved="+(interleaveIndex*2+0)+"-"+(interleaveIndex*2+1));
							interleaveIndex++;
						}
						else if (tInfo.isMulticast)
						{
							msgRep.addHeader("Transport", "RTP/AVP/UDP;multicast;destination="+tInfo.destination
									+";client_port="+tInfo.clientPort+"-"+tInfo.clientCPort
									+(tInfo.ttl > 0 ? ";ttl="+tInfo.ttl : ""));
						}
						else
						{
							int portNum = rtpContext.acquireUDPPortPair();
							portPairs.add(new Integer(portNum));
							msgRep.addHeader("Transport", "RTP/AVP/UDP;unicast;client_port="+portNum+"-"+(portNum+1));
						}
						if (this.rtspBlockSize > 0)
							msgRep.addHeader("Blocksize", (this.rtspBlockSize+""));

						msgRep.setCSeq(this.cseq);
						msgRep.setTrackId(track);
						
						requests.put(new Integer(this.cseq), msgRep);
						this.cseq++;
						rtpBasicDataProvider.rtspMessageHook(msgRep);
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:"+msgRep.getCommand());
						session.write(ByteBuffer.wrap(msgRep.getMessage()));
		        	}
		        	else
		        	{
		        		buildSDPData();
		        	}
				}
				else if (msgReq.getCommand().equals("PLAY"))
				{
					// In interleaved mode each RTP-Info entry becomes a synthetic RTCP sender
					// report. It pairs the server's rtptime with the current NTP time, so timing
					// is available before any real report arrives.
					if (forceInterleaved && this.rtpSession != null)
					{
						RTPStream rtspStream = this.rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							String rtpInfo = msgObj.getHeader("rtp-info"); 
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim();
								if (rtpInfo.length() > 0)
								{
									long nts=RTCPUtils.toNtpTime(System.currentTimeMillis());
									// Entries are comma separated, and each is a ';'-separated
									// list such as "url=.../trackID=1;seq=100;rtptime=90000".
									String[] rtpInfoList = rtpInfo.split("[,]");
									for(int i=0; i<rtpInfoList.length; i++)
									{
										String rtpInfoItem=rtpInfoList[i].trim();
										if (rtpInfoItem.length() > 0)
										{
											String url=null;
											long rtptime=-1;
											String[] rtpInfoValues = rtpInfoItem.split("[;]");
											for(int j=0; j<rtpInfoValues.length; j++)
											{
												String rtpInfoValue = rtpInfoValues[j].trim();
												if (rtpInfoValue.length() > 0)
												{
													String itemName=rtpInfoValue;
													String itemValue=null;
													int s=rtpInfoValue.indexOf("=");
													if (s >= 0)
													{
														itemName=rtpInfoValue.substring(0,s).trim();
														itemValue=rtpInfoValue.substring(s+1).trim();
													}
													
													if (itemName.equalsIgnoreCase("url"))
													{
														url=itemValue;
													}
													else if (itemName.equalsIgnoreCase("rtptime"))
													{
														try {rtptime=Long.parseLong(itemValue);} catch(Exception e) {}
													}
													else if (itemName.equalsIgnoreCase("seq"))
													{
														try {Long.parseLong(itemValue);} catch(Exception e) {}
													}
												}
											}

											if (url != null)
											{
												// An entry without both url and a non-negative
												// rtptime is skipped.
												if (rtptime >= 0)
												{
													// The track is looked up by the last path segment of
													// the url, for example "trackID=1".
													String trackName = url;
													int s2=url.lastIndexOf("/");
													if (s2 >= 0)
														trackName=url.substring(s2+1);
													RTPTrack track = rtspStream.getTrack(trackName);
													if (track != null)
													{
														byte[] sr=RTCPUtils.createSenderReport(track, nts, rtptime, 0,0);
														if (sr != null)
														{
															// Queued rather than delivered here because the
															// monitor is held; onMessage dispatches it after
															// decoding.
															PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
															pim.buffer=sr;
															pim.offset=0;
															pim.len=sr.length;
															pim.handler=track.getRTCPMessageHandler();
															pendingInterleaveMessages.add(pim);
															
															WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("senderReport[RTP-Info]: "+trackName);
															rtspStream.setResyncAudioVideoOnSR(false);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (msgReq.getCommand().equals("TEARDOWN"))
				{
					// A TEARDOWN reply ends the connection from this side.
					session.close();
				}
	
				// Marked only after processing completes without an exception.
				msgReq.setHandled(true);
			}
    	}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: "+e.toString());
    	}
    }

    /**
     * Writes the header lines without their c= lines, adds one c= line for rtspBindIpAddress if
     * set, then writes each set-up track. For each track the m= port is replaced by the negotiated
     * client port (0 when interleaved), and c=, a=ssrc and a=proto lines are added after it.
     * Finally it fixes the keep-alive interval.
     */
    private void buildSDPData()
    {
    	try
    	{
			String sdpData = "";
			
			RTSPTrack tHeader = trackMap.get("header");
			if (tHeader != null)
			{
				for(String line : tHeader.lines)
				{
					if (line.startsWith("c="))
						continue;
					sdpData += line+"\r\n";
				}
			}
			if (this.rtspBindIpAddress != null)
				sdpData += "c=IN IP4 "+this.rtspBindIpAddress+"\r\n";
			for(String track : this.tracks)
			{
				RTSPTrack t = trackMap.get(track);
				if (t != null)
				{
					for(String line : t.lines)
					{
						String ssrcStr=null;
						String proto=null;
						String conn=null;
						if (line.startsWith("m="))
						{
							String[] parts = line.substring(2).split("[ ]");
							// getClientPort parses the SETUP reply's Transport, so the server's
							// client_port or interleaved values override the SDP port. For example
							// "m=audio 0 RTP/AVP 97" with client_port=6970-6971 becomes "m=audio
							// 6970 RTP/AVP 97".
							int clientPort=t.getClientPort();
							if (forceInterleaved)
								clientPort=0;
							if (parts.length > 1)
								parts[1]=clientPort+"";
							line="m=";
							for(int i=0; i<parts.length; i++)
							{
								if (i>0)
									line+=" ";
								line+=parts[i];
							}
							
							long ssrc = t.getSSRC();
							// An SSRC of 0 means the reply had none or it did not decode, so no
							// a=ssrc line is written.
							if (ssrc > 0)
							{
								ssrcStr="a=ssrc:"+ssrc+" stream";
							}
							
							if (forceInterleaved)
							{
								proto="a=proto:RTP/AVP/TCP;interleaved="+t.getClientPort()+"-"+t.getClientCPort();
							}
							
							// The transport has already been parsed at this point, so the field
							// also reflects a multicast token from the SETUP reply.
							if (t.isMulticast)
							{
								conn="c=IN IP4 "+t.getDestination()+(t.getTTL() > 0 ? "/"+t.getTTL() : "");
							}
						}
						
		
						// The track's own c= lines are dropped; a multicast track gets its rebuilt
						// c= line right after its m= line.
						if (!line.startsWith("c="))
							sdpData += line+"\r\n";

						if (conn != null)
						{
							sdpData += conn+"\r\n";
						}
						if (ssrcStr != null)
						{
							sdpData += ssrcStr+"\r\n";
						}
						if (proto != null)
						{
							sdpData += proto+"\r\n";
						}
					}
				}
			}

        	WMSLogger logger = WMSLoggerFactory.getLogger(null);
	        if (logger.isDebugEnabled())
	        {
	        	logger.debug(sdpData);
	        }
			
			synchronized(this)
			{
				this.sdpData=sdpData;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.buildSDPData: sessionId:"+this.sessionId+" sessionTimeout:"+this.sessionTimeout);
				// The interval is half of sessionTimeout when the server gave one, otherwise
				// rtspValidationFrequency. Setting lastPingTime is what enables doIdle. If both
				// values are 0, no keep-alives are sent.
				if (this.sessionTimeout > 0 || this.rtspValidationFrequency > 0)
				{
					if (this.sessionTimeout > 0)
					{
						pingFrequency=this.sessionTimeout/2;
					}
					else if (this.rtspValidationFrequency > 0)
					{
						pingFrequency=this.rtspValidationFrequency;
					}
					this.lastPingTime=System.currentTimeMillis();
				}
			}
    	}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.buildSDPData: "+e.toString());
    	}
    }
    
    public synchronized void onIdle(IoSession session)
    {
    }
    
    /**
     * Sends an OPTIONS keep-alive once pingFrequency milliseconds have passed since the last one.
     * It does nothing while disconnected or before buildSDPData has run.
     */
    public synchronized void doIdle()
    {
		try
		{
			if (session != null && lastPingTime > 0)
			{
				long curTime = System.currentTimeMillis();
				if ((curTime - this.lastPingTime) >= pingFrequency )
				{
					lastPingTime=curTime;
					sendPing();
				}
			}
		}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.buildSDPData: "+e.toString());
    	}
    }

	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Releases every acquired UDP port pair, then, if still connected, sends TEARDOWN and waits
	 * for the write to finish before closing. The wait happens while the monitor is held.
	 */
	public synchronized void close()
	{
		rtpSession=null;
		this.interleavePortMap.clear();
		RTPContext rtpContext=appInstance.getVHost().getRTPContext();
		for(Integer portNum : portPairs)
		{
			rtpContext.releaseUDPPortPair(portNum);
		}
		portPairs.clear();
		
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    		msgRep.setCommand("TEARDOWN");
    		msgRep.setTarget(this.rtspURL);
    		if (this.sessionId != null)
    		{
    			msgRep.addHeader("Session", this.sessionId);
    		}
		
			msgRep.setCSeq(this.cseq);
			requests.put(new Integer(this.cseq), msgRep);
			this.cseq++;
			rtpBasicDataProvider.rtspMessageHook(msgRep);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:"+msgRep.getCommand());
			WriteFuture wf = session.write(ByteBuffer.wrap(msgRep.getMessage()));
	        // The session is closed here only when write returned a future to wait on.
	        if (wf != null)
	        {
		        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.close closeSession");
		        try {
		        	wf.join();
		        }
		        catch(Exception e) {
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.close session.join:"+e.toString());
		        }
		        try
		        {
		        	session.close();
		        }
		        catch(Exception e) {
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.close session.close:"+e.toString());
		        }
	        }
	        
		}
	}

	/**
	 * Parses the URL for host, port (554, the RTSP default, when none is given) and user info;
	 * path is built only for the log line. The timeout is converted from milliseconds to whole
	 * seconds, at least 1: 2500 rounds to 3 and 400 becomes 1.
	 */
	public synchronized boolean doConnect(String url, int connectionTimeout)
	{
		boolean result = false;
		this.rtspURL=url;
    	String hostname=null;
    	int port=554;
    	String path="/";
    	userInfo=null;
    	
		try
		{
			URI u = new URI(url);
			hostname=u.getHost();
			port = u.getPort() > 0 ? u.getPort() : 554;
			if (u.getPath() != null)
				path=u.getPath();
			if (u.getQuery() != null)
				path+="?"+u.getQuery();
			// Kept for answering a later 401 challenge; it is reset to null at the start of every
			// connect.
			if (u.getUserInfo() != null)
				userInfo=u.getUserInfo();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.doConnect: convert: "+e.toString());
		}		

		if (hostname != null)
		{
			int timeoutSec = (int)Math.round(((double)connectionTimeout/(double)1000));
			if (timeoutSec <= 0)
				timeoutSec = 1;
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.doConnect: hostname:"+hostname+" port:"+port+" timeout:"+timeoutSec+" rtspBindIpAddress:"+rtspBindIpAddress+" path:"+path);

			// The returned session becomes the one used for keep-alives, PLAY and TEARDOWN. The
			// handler's open callback then sends DESCRIBE.
			session = ((VHost)appInstance.getVHost()).getMediaCasterConnection().connect(handler, hostname, port, timeoutSec, rtspBindIpAddress);
	    	if (session != null)
	    		result=true;
		}
		
		return result;
	}

	/**
	 * Sends PLAY from the beginning of the stream (npt=0.000-), but only once connected and after
	 * the SDP has been built. In interleaved mode it then maps each track's RTP and RTCP input
	 * port numbers, taken as channel numbers, to that track's handlers.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.sessionStart: PLAY: "+rtspURL);
		    	RTPSessionDescriptionDataProviderBasicRTSPRequest msgRep = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    		msgRep.setCommand("PLAY");
	    		if (this.sessionId != null)
	    			msgRep.addHeader("Session", this.sessionId);
				if (rtspUseContentBase && contentBase != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: PLAY: "+contentBase);
					msgRep.setTarget(contentBase);
				}
				else
				{
					msgRep.setTarget(rtspURL);
				}
				msgRep.setCSeq(this.cseq);
	    		msgRep.addHeader("Range", "npt=0.000-");
	    		
				requests.put(new Integer(this.cseq), msgRep);
				this.cseq++;

				rtpBasicDataProvider.rtspMessageHook(msgRep);
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).debug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:"+msgRep.getCommand());
				session.write(ByteBuffer.wrap(msgRep.getMessage()));					    	

				// Set while the monitor is still held, so the PLAY reply, which is handled under
				// the same monitor, sees this session.
				this.rtpSession=rtpSession;
				
				if (forceInterleaved)
				{
					// Rebuilt from scratch so that channels from an earlier session don't stay
					// mapped.
					this.interleavePortMap.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for(String trackName : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackName);
								if (track != null)
								{
									// Negative port numbers are skipped, leaving that channel
									// unmapped, so its frames are dropped.
									if (track.getRTPInPortNum() >= 0)
										this.interleavePortMap.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										this.interleavePortMap.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								}								
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.sessionStart: "+e.toString());
    	}
	}

	/**
	 * A slice of a byte array plus the handler to receive it, queued while the monitor is held and
	 * delivered afterwards by onMessage.
	 */
	class PenndingInterleaveMessage
	{
		byte buffer[]=null;
		int offset=0;
		int len=0;
		IRTPMessageHandler handler=null;
	}
}
