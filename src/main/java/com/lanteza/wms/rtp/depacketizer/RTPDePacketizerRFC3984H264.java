/*
 * Reassembles H.264 video carried in RTP packets into AVC video packets made of 4-byte big-endian
 * length prefixes followed by NAL unit bytes. handleRTPPacket reads each packet's 32-bit
 * timestamp. When the timestamp changes, the packet built so far is closed and passed to
 * sendPacket. sendPacket holds each packet back by one call so it can adjust that packet's
 * timecode and offset against the next one before the base class receives it. Payloads are
 * dispatched by NAL type: single units, STAP-A aggregates and FU-A fragments are appended to
 * workingPacket, and FU-A lengths are patched in by closeFragment once the unit ends. Sequence
 * gaps switch into waitForEnd mode, which drops packets until a marker bit closes the frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/* RTPDePacketizerRFC3984H264
*
* Receives RFC3984 H.264 RTP packets and assembles them into AVC video packets.
*
*/

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

    /**
     * Fed each packet in handleRTPPacket; its longValue is compared with lastSeq to detect gaps.
     */
    private RTPSequence						seq = new RTPSequence();
    /**
     * The packet being assembled for the current timestamp; it is null until openPacket creates it
     * and is set back to null after each flush or drop.
     */
    private RTPPacket						workingPacket = null;
    private byte[]							payloadDescription = null;
    private byte[]							avccData = null;
    private Object							payloadLock = new Object();
    /**
     * Timestamp of the last accepted packet, -1 before any; getAdjTimecode reads it.
     */
    private long 							lastTimecode = -1;
    /**
     * -1 means nothing has been accepted yet, so the first packet is never treated as a gap.
     */
    private long 							lastSeq = -1;
    /**
     * While true, every packet is discarded until one carries the RTP marker bit.
     */
    private boolean							waitForEnd = false;
    /**
     * Counts packets dropped in the current wait; only the debug log reads it.
     */
    private int 							waitForDropped = 0;
    private boolean							isSendReady = false;

	// local buffer to handle reassembled NALUs
	private int								fragmentSize = 0;
	/**
	 * Five-byte prefix of the FU-A unit in progress: four length bytes filled by closeFragment,
	 * then the rebuilt NAL header byte; fragmentSize is its running byte count.
	 */
	private byte[] 							fragmentBuffer = null;
	private RTCPEventHandlerGeneric 		rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong					timecode = new RolloverLong(32);
	private boolean							isCodecConfig = false;
	private long							lastSentTimecode = -1;
	/**
	 * Timestamp of the packet being assembled; a different timestamp triggers a flush.
	 */
	private long							lastFlushTimecode = -1;
	/**
	 * The one packet held back by sendPacket until the next packet arrives.
	 */
	private RTPPacket						saveSendPacket = null;
	/**
	 * Consecutive sequence gaps; it is reset only when a packet is accepted.
	 */
	private int								lateCount = 0;
	private WMSLoggingThrottle 				logThrottle = new WMSLoggingThrottle();

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) {
		super.init(rtpContext, dePacketizerItem);

		if (debugLog) {
			WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerRFC3984H264.init");
		}

	}

	public boolean canHandle(RTPTrack track) {
		return track.isVideo();
	}

    public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int packetOffset, int packetLength) {

        if (debugLog) {
        	int maxLen = Math.min(packetLength, 16);
        	WMSLoggerFactory.getLogger(null).debug("rtcp["+track.getTrackId()+":"+packetLength+"] {"+DebugUtils.formatBytesShort(packet, packetOffset, maxLen)+"}");
        }

        if (!this.checkRTCPSSRC(fromAddress, track, packet, packetOffset, packetLength))
        	return;

        rtcpHandler.handleRTCPPacket(fromAddress, track, packet, packetOffset, packetLength);
    }

    protected boolean isCodecConfig(RTPTrack track) {
    	// Latches to true, so the track is no longer asked once it has reported a config.
    	if (!isCodecConfig)
    		isCodecConfig = track.isCodecConfig();
    	return isCodecConfig;
    }
    
	protected byte[] getCodecConfig(RTPTrack track) {
		return track.getCodecConfig();
	}

    /**
     * Writes fragmentSize big-endian into the first four bytes of the open FU-A prefix, e.g. 1403
     * becomes 00 00 05 7B. It runs before any new NAL unit starts and before a flush, so the
     * previous unit's length is final before later data follows it.
     */
    private void closeFragment() {
    	if (fragmentBuffer != null) {
    		fragmentBuffer[0] = (byte)((fragmentSize>>24)&0xFF);
    		fragmentBuffer[1] = (byte)((fragmentSize>>16)&0xFF);
    		fragmentBuffer[2] = (byte)((fragmentSize>>8)&0xFF);
    		fragmentBuffer[3] = (byte)((fragmentSize>>0)&0xFF);
    	}
    	fragmentBuffer = null;
    	fragmentSize = 0;
    }
	
	/**
	 * Creates workingPacket only when it is null, so all NAL units sharing a timestamp end up in
	 * one packet. The codec id 7 here matches setVideoCodecId in handleRTPPacket.
	 */
	private void openPacket(long packetTimecode) {
    	if (workingPacket == null) {
    		int frameType = 1;

    		workingPacket = new RTPPacket();
    		workingPacket.setType(IVHost.CONTENTTYPE_VIDEO);
    		workingPacket.setCodec(7);
    		workingPacket.setFrameType(frameType);
    		workingPacket.setTimecode(packetTimecode);
    	}
    }
	
    /**
     * Builds a "streamName: HH:mm:ss: " prefix for debug lines, using "unknown" when track is
     * null.
     */
    public static String logTimeContext(RTPTrack track) {
    	String out = "";
            Date now = new Date();
            FastDateFormat df = FastDateFormat.getInstance("HH:mm:ss", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            out += ((track==null)?"unknown":track.getStream().getStreamName()) + ": ";
            out += df.format(now) + ": ";
    	return out;
    }
    
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int packetOffset, int packetLength) {	

        if (debugLog) {
        	int maxLen = Math.min(packetLength, 16);
        	WMSLoggerFactory.getLogger(null).debug("rtp["+track.getTrackId()+":"+packetLength+"] {"+DebugUtils.formatBytesShort(packet, packetOffset, maxLen)+"}");
        }

        if (!this.checkRTPSSRC(fromAddress, track, packet, packetOffset, packetLength))
        	return;

        // handle seq#s
        seq.handleRTPPacket(track, packet, packetOffset, packetLength);

        // RTP header bytes 4 to 7 hold the timestamp.
        long packetTimecode = BufferUtils.byteArrayToLong(packet, packetOffset+4, 4);
    	timecode.set(packetTimecode);
    	this.setVideoCodecId(track, 7);

		try {

			// timecode changed: flush the current packet
			if (timecode.get()!= lastFlushTimecode) {
				if (workingPacket != null) {
		        	// A pending FU-A length must be written before the packet is handed on.
		        	closeFragment();
		        	this.sendPacket(track, workingPacket, false);
				}
        		workingPacket = null;
        		lastFlushTimecode = timecode.get();
			}

			// The offset is relative to packetOffset and starts after the 12-byte fixed RTP
			// header.
			int offset = skipRTPExtensions(packet, packetOffset, packetLength, 12);
			
			// RTP marker bit: set on the last packet of a frame
			boolean endOfFrame = (((packet[packetOffset+1]>>7)&1) == 1);

			// The packet carrying the marker bit ends the wait and records its sequence number, so
			// the next packet is checked against it. The partial frame is always discarded.
			if (waitForEnd) {
				if (endOfFrame) {
					lastTimecode = timecode.get();
					lastSeq = seq.longValue();
					waitForEnd = false;
				}
				waitForDropped++;
				workingPacket = null;

				if (debugLog) {
		        	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+"  waitforend: dropped:"+waitForDropped);
				}
				
			} else {
				long thisSeq = seq.longValue(); 
				// Any sequence number other than exactly lastSeq+1 counts as a gap.
				if (lastSeq != -1 && lastSeq+1 != thisSeq) {
					boolean doWait = false;
					lateCount++;
					// After more than 30 consecutive gaps, drop packets until the frame ends,
					// whatever the direction of the gap.
					if (lateCount>30) {
						doWait = true;
						waitForEnd = true;
						waitForDropped = 0;
		        		if (debugLog) 
		        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+"  latecount: curr:"+thisSeq+" last:"+lastSeq+" lateCount:"+lateCount);
					} else {
						// With lastSeq 100, a thisSeq of 99 is ignored and lastSeq is not updated;
						// a thisSeq of 103 means packets were lost, so the frame is discarded and
						// waiting begins.
						if (thisSeq<=lastSeq) {
			        		if (debugLog) 
			        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+"  latepacket: curr:"+thisSeq+" last:"+lastSeq+" lateCount:"+lateCount);
							return;
						}
						doWait = true;
						waitForEnd = true;
						waitForDropped = 0;
		        		if (debugLog) 
		        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+"  dropmany: curr:"+thisSeq+" last:"+lastSeq+" lateCount:"+lateCount);
					}
					// Both branches leave waitForEnd true when they reach this point, so every gap
					// handled here discards the partial frame and records the sequence number.
					if (waitForEnd) {
						workingPacket = null;
						lastSeq = seq.longValue();
						return;
					}
				} 
				
				lastTimecode = timecode.get();
				lastSeq = thisSeq;
				lateCount = 0;

				if (offset<packetLength) {
					// The low five bits of the first payload byte give the NAL type.
					int nalType = packet[(packetOffset+offset)+0] & 0x1F;	
					
					// type 30: skip a 12 byte prefix and read the nal type that follows
					if (nalType == 30) {
						offset += 12;
						nalType = packet[(packetOffset+offset)+0] & 0x1F;
					}
					
					if (nalType >= 1 && nalType <= 23) {			// single nal unit
						// The length counts the NAL header byte as well as the payload.
						int nalHeaderAndNALU = (packetLength-offset);	
				    	if (debugLog) {
				        	WMSLoggerFactory.getLogger(null).debug("  SINGLE: end:"+endOfFrame+" tc:"+timecode.get()+" sz:"+nalHeaderAndNALU);
				    	}
				    	if (nalHeaderAndNALU>0) {
					    	openPacket(timecode.get());
				        	closeFragment();
							// Each unit is written as a length then its bytes; a 1200-byte unit
							// gets the prefix 00 00 04 B0.
							byte nalLength[] = new byte[4];
							
				    		nalLength[0] = (byte)((nalHeaderAndNALU>>24)&0xFF);
				    		nalLength[1] = (byte)((nalHeaderAndNALU>>16)&0xFF);
				    		nalLength[2] = (byte)((nalHeaderAndNALU>>8)&0xFF);
				    		nalLength[3] = (byte)((nalHeaderAndNALU>>0)&0xFF);
				        	RTPPacketFragment fragment = new RTPPacketFragment(nalLength, 0, nalLength.length);
				        	workingPacket.addFragment(fragment);
	
				        	fragment = new RTPPacketFragment(packet, (packetOffset+offset), (packetLength-offset));
				        	workingPacket.addFragment(fragment);
				    	}
						
					} else if (nalType == 24) {						// STAP-A 
				    	if (debugLog) {
				    		WMSLoggerFactory.getLogger(null).debug("  STAP-A: end:"+endOfFrame+" tc:"+timecode.get());
				    	}
				    	// Skips the STAP-A header byte. Each aggregated unit is a 2-byte length
				    	// followed by the unit, and n is the position within the remaining stapEnd
				    	// bytes.
				    	offset += 1;
				    	int stapEnd = packetLength-offset;
		    			int offset2 = (packetOffset+offset);
		    			int n=0;
		    			while(true) {		// aggregated packets length:NALUs
		    				// Returning early keeps the units already appended in workingPacket.
		    				if (stapEnd - n < 2) 
		    					return;	// corrupted packet
		    				int nalLength = BufferUtils.byteArrayToInt(packet, offset2+n, 2);
		    				if (nalLength==0) 
		    					return;	// corrupted packet
		    				n += 2;	
		    				// A length that overruns the remaining bytes is not appended, but n
		    				// still advances past it, so the loop then ends at the check below.
		    				if (nalLength > 0 && nalLength <= (stapEnd-n)) {
		    					int nalType2 = packet[(offset2+n)+0] & 0x1F;
			    		    	if (debugLog) {
			    		        	WMSLoggerFactory.getLogger(null).debug("    sub: end:"+endOfFrame+" tc:"+timecode.get()+" sz:"+nalLength);
			    		    	}
		    					// Type 14 units and types outside 1 to 23 are skipped. With
		    					// stapEnd 20 and two 8-byte units, the units sit at offsets 2 to 9
		    					// and 12 to 19, and n reaches 20 and breaks.
		    					if (nalType2 >= 1 && nalType2 <= 23 && nalType2 != 14) {
			    			    	openPacket(timecode.get());
			    		        	closeFragment();
			    		        	// add length
			    		    		byte nalLengthBuff[] = new byte[4];
			    		    		nalLengthBuff[0] = (byte)((nalLength>>24)&0xFF);
			    		    		nalLengthBuff[1] = (byte)((nalLength>>16)&0xFF);
			    		    		nalLengthBuff[2] = (byte)((nalLength>>8)&0xFF);
			    		    		nalLengthBuff[3] = (byte)((nalLength>>0)&0xFF);
				    		       	RTPPacketFragment fragment = new RTPPacketFragment(nalLengthBuff, 0, nalLengthBuff.length);
				    		       	workingPacket.addFragment(fragment);				                     		    	 
				                	// add NALU
				        	        fragment = new RTPPacketFragment(packet, offset2+n, nalLength);
				        	        workingPacket.addFragment(fragment);													        	        
			    		    	}
		    				}
		    				n += nalLength;
		    				if (n >= stapEnd)
		    					break;
		    			}
		    			return;

					} else if (nalType == 28) {						// FU-A fragment
						// The packet must hold both the FU indicator byte and the FU header byte.
						if ((offset+1) < packetLength) {
		    				int fuHeader = packet[(packetOffset+offset)+1] & 0xFF;
		    				// The top bit of the FU header marks the first fragment of a NAL unit.
		    				boolean startOfFragment = (((packet[(packetOffset+offset)+1]>>7)&1) == 1);
					    	if (debugLog) {
					    		WMSLoggerFactory.getLogger(null).debug("  FU-A: end:"+endOfFrame+" tc:"+timecode.get()+" st:"+startOfFragment);
					    	}
							openPacket(timecode.get());
							
					        if (startOfFragment) {
					        	// create a new NALU header (nal_ref_idc & nal_type)
					        	closeFragment();
				        	 	int naluType = packet[(packetOffset+offset)+0] & 0xFF;
				        	 	int nal_ref_idc = packet[(packetOffset+offset)+0] & 0xFF;
				        	 	
				        		nal_ref_idc = nal_ref_idc & 0xE0;	// keep F and NRI bits of the FU indicator
				        		// The rebuilt header takes the F and NRI bits from the indicator
				        		// and the type from the FU header: indicator 0x7C with header 0x85
				        		// gives 0x60 | 0x05 = 0x65.
				        		naluType = nal_ref_idc | (fuHeader&0x1F);
				        		fragmentBuffer = new byte[5];
				        		// A fragment of 1400 bytes, counted from the indicator,
				        		// contributes 1398 payload bytes plus 1 header byte, for a total
				        		// of 1399.
				        		fragmentSize = packetLength-offset-2+1;				// payload plus the rebuilt NALU header byte
				        		fragmentBuffer[4] = (byte)(naluType & 0xFF);
				        		RTPPacketFragment fragment = new RTPPacketFragment(fragmentBuffer, 0, fragmentBuffer.length);
				        		workingPacket.addFragment(fragment);
					        } else {
					        	// Continuation fragments add only their payload, without the two
					        	// FU bytes.
					        	fragmentSize += packetLength-offset-2;
					        }

					        // add the fragment to the buffer
			        		RTPPacketFragment fragment = new RTPPacketFragment(packet, (packetOffset+offset)+2, packetLength-offset-2);
			        		workingPacket.addFragment(fragment);

						}

					} else if (nalType == 25) {						// STAP-B (not supported)
						// Unsupported types append nothing; they only log a warning, limited by
						// the throttle.
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn("RTPDePacketizerRFC3984H264.handleRTPPacket: Unsupported packet type: STAP-B");	
					} else if (nalType == 26) {						// MTAP16 (not supported)
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn("RTPDePacketizerRFC3984H264.handleRTPPacket: Unsupported packet type: MTAP-16");	
					} else if (nalType == 27) {						// MTAP24 (not supported)
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn("RTPDePacketizerRFC3984H264.handleRTPPacket: Unsupported packet type: MTAP-24");	
					} else if (nalType == 29) {						// FU-B (not supported)
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn("RTPDePacketizerRFC3984H264.handleRTPPacket: Unsupported packet type: FU-B");	
					}
					
				}
				
				
			}
			
		} catch (Exception e) {
			// The exception is logged and the packet dropped; fields keep whatever values they had
			// when it was thrown.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error("RTPDePacketizerRFC3984H264.handleRTPPacket: "+e.toString());
			e.printStackTrace();
		}

	}
	
    public void startup(RTPTrack track) {
    	// Taking the initial wait state from the track lets the stream start dropping until the
    	// first frame end. The RTCP listener makes this object the timecode provider.
    	waitForEnd = track.isWaitForFirstEnd();
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

    public void shutdown(RTPTrack track) {
    }
    
	public long getAdjTimecode(RTPTrack track) {
		// Returns -1 until a packet has been accepted and the RTCP time sync is ready for its
		// timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode)) {
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}

	/**
	 * Each call stores newPacket and emits the previously held packet, so the first call emits
	 * nothing.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean forceSend) {
		RTPPacket savePacket = null;
		if (saveSendPacket!=null) {
			savePacket = saveSendPacket;
			
    		long endTc = savePacket.getTimecode();
    		long beginTc = newPacket.getTimecode();
        	// The held packet is later than the new one. Its timecode moves to beginTc, or to the
        	// midpoint between lastSentTimecode and beginTc, and its offset becomes the synced
        	// difference. With lastSentTimecode 3000, a held packet at 9000 and a new packet at
        	// 6000, the held packet gets timecode 4500 and offset sync(9000) minus sync(4500).
        	if (beginTc < endTc) {
        		long actualBeginTc = beginTc;
        		long actualEndTc = endTc;
        		if (lastSentTimecode != -1) {
        			actualBeginTc = (lastSentTimecode+beginTc)/2;
        		}
        		
        		int ts = track.getTimescale();
        		long beginSync = rtcpHandler.convertTimeSyncTimecode(actualBeginTc, ts);
        		long endSync = rtcpHandler.convertTimeSyncTimecode(actualEndTc, ts);
        		long tcoffset = endSync-beginSync;
        		
        		savePacket.setTimecode(actualBeginTc);
        		savePacket.setTimeoffset(tcoffset);
        	}

		}
    	saveSendPacket = newPacket;
    	
		if (savePacket != null) {
			lastSentTimecode = savePacket.getTimecode();
			super.sendPacket(track, savePacket, forceSend); 
		}
	}

    
}
