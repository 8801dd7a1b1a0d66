/*
 * Pulls RTP session description data from a pluggable provider, builds a publishing RTP session
 * from it, and keeps that session alive. init reads properties, loads the provider by class name
 * and calls connect. connect sets tryConnect and queues one Reconnector on the vhost thread pool.
 * The Reconnector sleeps, calls getStreamInfo and openRTPSession, and loops until a session exists
 * or tryConnect is cleared. doWatchdog watches whether the last play packet's sequence number
 * advances, and if it stalls longer than streamTimeout it calls forceReset, which closes the
 * session and queues a new Reconnector. All mutable state is guarded by the inherited lock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster {

	/**
	 * Keeps at most one Reconnector queued or running: tryToConnect sets it and the Reconnector
	 * clears it when it exits on success, on tryConnect being false, or on an exception.
	 */
	private boolean isReconnectorRunning = false;

	private String streamName = null ;

	/**
	 * Set by connect and cleared by disconnect; the Reconnector loop and the session handler's
	 * onDisconnect check it, so no reconnection follows a disconnect.
	 */
	private boolean tryConnect = false;

	/**
	 * Non-null only once openRTPSession has created, set up and recorded a stream; the Reconnector
	 * reads it to decide whether an attempt succeeded.
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider rtpSessionDescriptionDataProvider = null;
	/**
	 * Given to the provider with every getSessionDescriptionData call, so the provider can trigger
	 * forceReset through onDisconnect.
	 */
	private IRTPSessionDescriptionSessionHandler rtpSessionDescriptionSessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class, replaced in init by the rtpSessionDescriptionDataProviderClass
	 * property.
	 */
	private String rtpSessionDescriptionDataProviderClass = "com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic";
	/**
	 * Cleared after the first invalid-port failure so retries do not repeat the warnings, and set
	 * again on a successful connect.
	 */
	private boolean portWarning = true;
	
	/**
	 * Counts Reconnector runs; it is used only to tag the start and done log lines.
	 */
	private int reconnectCount = 0;

	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.create["+this.hashCode()+"]");
	}

	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt) {
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.init["+this.hashCode()+"]");

		// Falls back to the inherited value when the property is absent; doWatchdog compares it
		// with a millisecond difference.
		streamTimeout = getProperties().getPropertyInt("streamTimeout", streamTimeout);

		rtpSessionDescriptionDataProviderClass = getProperties().getPropertyStr("rtpSessionDescriptionDataProviderClass", rtpSessionDescriptionDataProviderClass);
		// If loading fails the provider stays null, so getStreamInfo returns null and every
		// reconnect attempt fails until disconnect.
		instantiateRTPSessionDescriptionDataProvider();

		// Stored before connect because the Reconnector reads the field when it asks for stream
		// info.
		this.streamName = streamName;
		
		connect();
	}

	private void instantiateRTPSessionDescriptionDataProvider()
	{
		try{
			// A missing class, a class without a usable no-arg constructor, or a failing init all
			// end in the catch below and are only logged.
			Class c = Class.forName(rtpSessionDescriptionDataProviderClass);
			if(c != null) {
				synchronized(lock) {
					rtpSessionDescriptionDataProvider = (IRTPSessionDescriptionDataProvider)c.newInstance();
					rtpSessionDescriptionDataProvider.init(this);
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error("RTPMediaCaster.instantiateRTPSessionDescriptionDataProvider ("+rtpSessionDescriptionDataProviderClass+"): "+e.toString());
		}		
	}
	
	/**
	 * attemptIndex lets the provider vary its answer per retry; the Reconnector passes 0, 1, 2 and
	 * so on for each attempt in one run.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attemptIndex)
	{
		if(rtpSessionDescriptionDataProvider != null)
			return rtpSessionDescriptionDataProvider.getSessionDescriptionData(getAppInstance(), streamName, attemptIndex, rtpSessionDescriptionSessionHandler, this);
		else
			return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if(rtpSessionDescriptionDataProvider != null) {
			rtpSessionDescriptionDataProvider.sessionStart(rtpSession);
		}


	}

	/**
	 * Replaces any current session, reserves a session id, decodes the SDP text into an RTPStream,
	 * and checks incoming ports when they were not negotiated. It then publishes and records the
	 * stream. On any failure the reserved id is removed and rtpSession stays null.
	 */
	public void openRTPSession(RTPSessionDescriptionData rtpSessionDescriptionData)
	{
		synchronized(lock) {
			if(rtpSession != null)
				closeRTPSession();
			
			String sdpData = rtpSessionDescriptionData.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();			
			RTPSessions rtpSessions = rtpContext.getSessions();

			String sessionId = rtpSessions.getNextSessionId();
	
			// full context path: application/instance/stream
			String streamName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + this.streamName;
			
	        RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, streamName, sdpData);                

			// Every port is validated before any is acquired, so one bad port aborts the open
			// without reserving UDP port pairs.
			if(rtpSessionDescriptionData.isPortsNegotiated() == false) {
		        boolean portsValid = true;
		        List<String> trackNames = rtpStream.getTrackNames();
		        for(String name: trackNames) {
		        	RTPTrack track = rtpStream.getTrack(name);
		        	if(track == null)
		        		continue;
		        	
		        	int rtpInPortNum = track.getRTPInPortNum();
		        	int rtcpInPortNum = track.getRTCPInPortNum();
		        	boolean rtpInPortValid = true;
		        	boolean rtcpInPortValid = true;
		        	
		        	// A port number of zero or less counts as absent and stays valid; the RTCP
		        	// port is checked only for tracks flagged isRTCP.
		        	if(rtpInPortNum > 0)
		        		rtpInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
		        	if(track.isRTCP() && rtcpInPortNum > 0)
		        		rtcpInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
		        	
		        	if(rtpInPortValid == false) {
		        		if(portWarning)
		        			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn("RTPMediaCaster.openRTPSession["+streamName+"]: RTP Incoming port is not valid [rtp]: "+rtpInPortNum);
		        		portsValid = false;
		        	}
		        	if(rtcpInPortValid == false) {
		        		if(portWarning)
		        			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn("RTPMediaCaster.openRTPSession["+streamName+"]: RTP Incoming port is not valid [rtcp]: "+rtcpInPortNum);
		        		portsValid = false;
		        	}
		        }		        

		        // Leaving rtpSession null makes the Reconnector report a failure and retry after
		        // its delay.
		        if(portsValid == false) {
		        	portWarning = false;
		        	rtpSessions.removeSession(sessionId);
		        	return;
		        }
		        
		        for(String name: trackNames) {
		        	RTPTrack track = rtpStream.getTrack(name);
		        	if(track == null)
		        		continue;
		        	
		        	int rtpInPortNum = track.getRTPInPortNum();
		        	if(rtpInPortNum > 0) {
		        		rtpContext.acquireUDPPortPair(rtpInPortNum);
		        	}
		        }
			}

			RTPSession newSession = new RTPSession(sessionId);
		    
			rtpSessions.addSession(newSession);

			rtpStream.setMode(RTPStream.MODE_PUBLISH);
			
            newSession.addRTSPStream(rtpStream);
            newSession.setAppInstance(appInstance);

    		rtpStream.setAppName(appInstance.getApplication().getName());
    		rtpStream.setAppInstanceName(appInstance.getName());

            // The stream name is split into a two-element array against the stream item's
            // extension; the first element becomes the stream name and the second the extension.
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(this.streamName, mediaCasterStreamItem.getStreamExt());
            String resStreamName = streamNameParts[0];
            String resStreamExt = streamNameParts[1];

            rtpStream.setStreamName(resStreamName);
    		rtpStream.setStreamNameLogging(resStreamName);
            rtpStream.setStreamExt(resStreamExt);


    		rtpStream.setStreamType(mediaCasterDef.getStreamType());

			// Incoming packets are matched by source IP address but not by SSRC.
			rtpStream.setCheckSSRC(false);
    		rtpStream.setCheckIpAddr(true);

    		rtpSessions.notifySessionCreate(appInstance, newSession);

            RTPRequestStatus rtStat = new RTPRequestStatus();
            
            // announce may already create the stream, so createStream runs only when it did not;
            // the remaining setup needs the stream to exist.
            rtpStream.announce(rtStat);
            if(rtpStream.streamExists() == false)
            	rtpStream.createStream(rtStat);

            if(rtpStream.streamExists()) {
	            setStream(rtpStream.getStream());

	            List<String> trackNames = rtpStream.getTrackNames();
		        for(String name: trackNames) {
		        	RTPTrack track = rtpStream.getTrack(name);
		        	if(track == null)
		        		continue;

		        	// Each track is set up before record starts the stream; track names that
		        	// return no track are skipped.
		        	track.setup(rtStat, null);
		        }
		        
	            rtpStream.record(rtStat);       
	
	    		rtpStream.getMetadataPacket();
	            
	            // Assigned only after record, so the Reconnector counts only a fully started
	            // session as success.
	            rtpSession = newSession;
	            
	            onSessionStart(newSession);
            }
		        
	        // Covers the case where neither announce nor createStream produced a stream; the
	        // reserved session id is given back.
	        if(rtpSession == null)
	    		rtpSessions.removeSession(sessionId);
		}
	}

	/**
	 * Tells the provider of the stop even when rtpSession is null, passing null in that case. It
	 * shuts down the session, removes the live packetizer for the stream name and clears the
	 * stream. It then resets the stall-tracking fields so the watchdog starts fresh.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.closeRTPSession["+hashCode()+":"+appInstance.getContextStr()+":"+streamName+"]");
		
		synchronized(lock) {
			if(rtpSessionDescriptionDataProvider != null) {
				rtpSessionDescriptionDataProvider.sessionStop(rtpSession);
			}		
			
			if(rtpSession != null) {
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				rtpContext.shutdownRTPSession(rtpSession);
				IMediaStream stream = getStream();
				if(stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
					
				setStream(null);
			}
		
			rtpSession = null;
	
	        streamMissingTime = -1;
	        streamLastSeq = -1;
		}
	}
	
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		/**
		 * Resets only while tryConnect is true, so a provider disconnect after disconnect() does
		 * not revive the caster.
		 */
		public void onDisconnect() {
			synchronized(lock) {
				if(tryConnect)
					forceReset();
			}
		}		
	}
	
	/**
	 * Returns true at once; the connection happens later on the thread pool.
	 */
	public boolean connect()
	{
		synchronized(lock) {
			this.tryConnect = true;
			
			tryToConnect();
		}
		
		return true;
	}
	
	private void tryToConnect()
	{
		// Called from connect and forceReset while they already hold lock; Java monitors are
		// reentrant, so this nested lock does not block.
		synchronized(lock) {
			if(isReconnectorRunning == false) {
				isReconnectorRunning = true;
        		getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));            			
			}
		}		
	}

	public void registerPlayer(IMediaStreamPlay player) {
	}
	
	public void unregisterPlayer(IMediaStreamPlay player) {
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.sessionOpened: NEVER GET HERE");
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.sessionClosed: NEVER GET HERE");
	}
	
	public void disconnect()
	{
		synchronized(lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.disconnect["+hashCode()+":"+appInstance.getContextStr()+":"+streamName+"]");
			// Cleared before closing so a running Reconnector exits at its next check.
			this.tryConnect = false;
			
			closeRTPSession();
		}
	}

	/**
	 * Leaves tryConnect unchanged; if it is false, the new Reconnector stops after its first delay
	 * without connecting.
	 */
	public void forceReset()
	{
		synchronized(lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.resetConnection["+hashCode()+":"+appInstance.getContextStr()+":"+streamName+"]: ");
			
			closeRTPSession();
			
			tryToConnect();
		}
	}

	class Reconnector implements Runnable
	{
		private RTPMediaCaster rtpMediaCaster = null;

		public Reconnector(RTPMediaCaster rtpMediaCaster)
		{
			this.rtpMediaCaster = rtpMediaCaster;
		}


		public void run() {
			int reconnectCountTemp;
			synchronized(lock) {
				reconnectCount++;
				reconnectCountTemp = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.Reconnector["+rtpMediaCaster.hashCode()+":"+appInstance.getContextStr()+":"+streamName+"]: start: "+reconnectCountTemp);
			try {
				int attemptCounter = 0;

				// Timecodes are reset and the stream is marked not running before the first
				// attempt.
				resetStreamTimecodes();
				
				setStreamRunning(false);
				while(true) {
					long tryStart = System.currentTimeMillis();

					int reconnectDelay = getReconnectDelay(tryStart);
					// Floors the delay at 100 ms: a returned 0 becomes 100, so each attempt sleeps
					// at least that long.
					reconnectDelay = Math.max(reconnectDelay, 100);

					WMSLoggerFactory.getLogger(null).debug("RTPMediaCaster#Reconnector.run: reconnectDelay: "+reconnectDelay);
					
					if(reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					long connectStart = System.currentTimeMillis();
					setConnectLastAttempt(connectStart);

					resetStreamTimeout();

					synchronized(lock) {
		                // Checked under lock after the sleep, so a disconnect during the sleep
		                // ends the loop; clearing the flag lets a later connect start a new
		                // Reconnector.
		                if(rtpMediaCaster==null || tryConnect!=true) {
		                	isReconnectorRunning = false;
		                    break;
		                }

		                ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(rtpMediaCaster);

		                RTPSessionDescriptionData rtpSessionDescriptionData = getStreamInfo(streamName, attemptCounter);
		                if(rtpSessionDescriptionData != null && rtpSessionDescriptionData.isValid()) {
			                openRTPSession(rtpSessionDescriptionData);
		                }
		                
						// Incremented after every attempt, successful or not.
						attemptCounter++;

						// Success is judged by rtpSession rather than by openRTPSession's result,
						// so an open that failed on ports or stream creation loops again.
						if(rtpSession != null) {
			                setConnectLastSuccess(connectStart);
			                
							isReconnectorRunning = false;
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(rtpMediaCaster);
							
							portWarning = true;
							
							break;
						}
						else
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(rtpMediaCaster);

					}
                }
			}
			catch(Exception e) {
				// An interrupted sleep or any exception ends this run without retrying; the flag
				// is cleared below so a later tryToConnect can start another.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error("RTPMediaCaster.Reconnector: "+e.toString());
    			e.printStackTrace();
				synchronized(lock) {
					isReconnectorRunning = false;
				}
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.Reconnector["+rtpMediaCaster.hashCode()+":"+appInstance.getContextStr()+":"+streamName+"]: done: "+reconnectCountTemp);
		}		
	}

	/**
	 * Does nothing when there is no stream, and only warns when the stream lacks
	 * IMediaStreamTimecodeControl.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null) {
			if(stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug("RTPMediaCaster.resetStreamTimecodes: ");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn("RTPMediaCaster.resetStreamTimecodes: missing interface IMediaStreamTimecodeControl");
		}
	}

	
	public void shutdown(boolean allowRecordingToContinue)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.shutdown["+hashCode()+":"+appInstance.getContextStr()+":"+streamName+"]: "+streamName);
		// Behaves like disconnect whatever allowRecordingToContinue is.
		disconnect();
	}


	/**
	 * Always returns false. It records a reason code for each pass: 1 for no timeout configured, 5
	 * while reconnecting, 6 for no session, 4 for no stream, 100 when the stream flows and 101
	 * when it stalls. It stays 0 when the provider reports idle.
	 */
	public boolean doWatchdog()
	{
		boolean doIdle = false;
		synchronized(lock) {
	        if( rtpSessionDescriptionDataProvider != null) {
	        	// A true doIdle from the provider skips all timeout checks for this pass.
	        	doIdle = rtpSessionDescriptionDataProvider.doIdle(this);
	        }
		}		

    	if(validateMediaCaster()) {
	        boolean performStop = false;
	
	        long time = System.currentTimeMillis();
	        int streamTimeoutReason = 0;
	        if(doIdle == false) {
	        	if(streamTimeout <= 0) {
	        		streamTimeoutReason = 1;
	        	}
	        	else {
	        		synchronized(lock) {
	        			if(isReconnectorRunning) {
	        				streamTimeoutReason = 5;
	        			}
	        			else if(rtpSession == null) {
	        				streamTimeoutReason = 6;
	        			} 
	        			else {
	        				IMediaStream stream = getStream();
	        				if(stream == null) {
	        					streamTimeoutReason = 4;
	        				}
	        				else {
	        					streamTimeoutReason = 100;
	
	        					List<AMFPacket> playPackets = stream.getPlayPackets();
	        					boolean streamMissing = false;
	        					// A stall means no play packets, or a last packet whose sequence
	        					// number equals the one seen on the previous pass.
	        					if(playPackets.size()==0) {
	        						streamMissing = true;
	        					}
	        					else {
	        						long seqNum = playPackets.get(playPackets.size()-1).getSeq();
	        						if(seqNum != streamLastSeq)
	        							streamLastSeq = seqNum;
	        						else
	        							streamMissing = true;
	        					}
	        					
	        					if(streamMissing) {
	        						streamTimeoutReason = 101;
	        						
	        						// The first stalled pass only records the time, and a stop
	        						// needs the stall to outlast streamTimeout. For example, with
	        						// streamTimeout 12000 and a stall first seen at 1000, the stop
	        						// comes on the first pass after 13000.
	        						if(streamMissingTime == -1) {
	        							streamMissingTime = time;
	        						}
	        						else {
	        							if((time - streamMissingTime)>streamTimeout)
	        								performStop = true;
	        						}
	        					}
	        					else {
	        						streamMissingTime = -1;
	        					}
	        
	        
	        					if(performStop) {
	        						// The reset happens only when resetMediaCaster agrees;
	        						// forceReset closes the session, which also clears
	        						// streamMissingTime, and queues a new Reconnector.
	        						if(resetMediaCaster()) {
	        							setStreamRunning(false);
	        							setStreamTimeoutLastReset(time);
	        							forceReset();
	        						}
	        					}
	        					else if(streamMissing == false) {
	        						// Marked running only on a pass that saw a new packet.
	        						setStreamRunning(true);
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
	
	        // Recorded on every pass that validateMediaCaster accepts, including idle ones.
	        setStreamTimeoutReason(streamTimeoutReason);
	        setStreamTimeoutLastTime(time);
        }
        
        return false;
	}
}
