/*
 * Parses incoming RTCP compound packets for one RTP track, turning sender reports into an
 * NTP-to-RTP time anchor and SDES chunks into key/value maps for registered listeners.
 * handleRTCPPacket walks each sub-packet and may answer with a minimal receiver report afterwards.
 * The anchor fields (timeSyncLastNTP, timeSyncLastRTP, timeSyncLastRTPMillis) are shared state:
 * they are set from sender reports, from the system clock, or zeroed, depending on the stream's AV
 * sync method. isTimeSyncReady must say yes before convertTimeSyncTimecode gives meaningful
 * wall-clock times.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * -1 means no anchor yet; isTimeSyncReady and setTimeSyncValues both test this.
	 */
	private long timeSyncLastNTP = -1L;
	private long timeSyncLastRTP = -1L;
	/**
	 * Lazily derived from timeSyncLastRTP by convertTimeSyncTimecode; -1 forces a recompute after
	 * each new anchor.
	 */
	private long timeSyncLastRTPMillis = -1L;

	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Time the first not-ready isTimeSyncReady call was made, used to time out waiting for a
	 * sender report.
	 */
	private long waitForSRTimecode = -1L;
	private long earliestTimecode = -1L;
	
	// DEBUG
	private long debugDebugBaseTimeMillis = -1;
	private long debugDebugRtpTime = -1;

	private RTPTrack rtpTrack = null;
	private RolloverLong rtpTime = new RolloverLong(32); // unsigned

	private boolean isFirstFakeRR = true;
	private boolean sendRTCPRR = false;

	private IRTPDePacketizer depacketizer = null;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	/**
	 * Builds an 8-byte reply with fixed header bytes and a length word of 1, then echoes the SSRC
	 * read from bytes 4-7 of the incoming packet (0 if it is shorter than 8). It is sent back to
	 * udpSource through the track's RTCP port. Errors are logged and swallowed, so a failed send
	 * never reaches the caller.
	 */
	private void sendRTCPRR(SocketAddress udpSource, RTPTrack rtpTrack, byte[] message, int offset, int length)
	{
		try
		{
			long ssrc = 0;
			if (length >= 8)
				ssrc = BufferUtils.byteArrayToLong(message, offset + 4, 4);

			RTPPort rtpPort = rtpTrack.getRTCPPort();
			// RR
			byte[] protocolRR = new byte[8];
			protocolRR[0] = (byte)0x80;
			protocolRR[1] = (byte)0xC9;
			protocolRR[2] = 0;
			protocolRR[3] = 1;
			BufferUtils.longToByteArray(ssrc, protocolRR, 4, 4);
			if (isFirstFakeRR)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info("RTCPHandler.sendFirstRTCPRR[" + ssrc + "," + (rtpPort == null ? 0 : rtpPort.getInPort()) + "," + udpSource + "]");
				isFirstFakeRR = false;
			}

			if (rtpPort != null)
				rtpPort.sendResponse(protocolRR, 0, protocolRR.length, udpSource);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.sendRTCPRR: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The first call binds the track and decides sendRTCPRR once: it defaults to true, can be
	 * overridden by the depacketizer property "sendRTCPRR", and is always forced off for multicast
	 * ports. Parse errors are caught and logged. The reply is sent after the try block, so it goes
	 * out even when parsing failed.
	 */
	public synchronized void handleRTCPPacket(SocketAddress udpSource, RTPTrack rtpTrack, byte[] message, int offset, int length)
	{
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			sendRTCPRR = true;
			if (depacketizer != null)
			{
				sendRTCPRR = depacketizer.getProperties().getPropertyBoolean("sendRTCPRR", sendRTCPRR);
			}
			
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
		}

		try
		{
			rtpTrack.getRTPStream().touch();

			int rtcpPos = 0;
			do
			{
				if (length - rtcpPos < 4)
					break;
				
				int rtcpPacketType = message[offset+rtcpPos+1] & 0xFF;

				int rtcpLen = (message[offset+rtcpPos+2] & 0xFF) << 8;
				rtcpLen |= message[offset+rtcpPos+3] & 0xFF;

				// The header length counts 32-bit words minus one, so a field of 6 gives (6+1)*4 =
				// 28 bytes to the next sub-packet.
				rtcpLen += 1;
				rtcpLen *= 4;

				synchronized (rtpTrack.getRTPStream())
				{
					if (rtcpPacketType == RTCPPACKETTYPE_SR)
					{
						// Get base ntp time in ms
						byte[] ntpBuf = new byte[9];
						ntpBuf[0] = 0;
						System.arraycopy(message, offset+rtcpPos+8, ntpBuf, 1, 8);
						BigInteger ntpBI = new BigInteger(ntpBuf);
						BigDecimal ntpValue = new BigDecimal(ntpBI);
						BigDecimal ntpScale = new BigDecimal(4294967296D);
						BigDecimal ntpSeconds = ntpValue.divide(ntpScale);
						long baseTimecode = Math.round((ntpSeconds.doubleValue() * 1000));

						// Get RTP timestamp
						long rtpTimecode = BufferUtils.byteArrayToLong(message, offset+rtcpPos+16, 4);
						rtpTime.set(rtpTimecode);

						if (rtpTrack.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
							setTimeSyncValues(rtpTrack, baseTimecode, rtpTime.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug("RTCPPACKETTYPE_SR[" + rtpTrack.getTrackId() + "]: base:" + baseTimecode + " rtp:" + rtpTime.get());
					}
					else if (rtcpPacketType == RTCPPACKETTYPE_SDES)
					{
						// The low five bits of the first byte give the number of SSRC chunks that
						// follow.
						int sc = message[offset+rtcpPos+0] & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug("RTCPPACKETTYPE_SDES: " + sc);

						int tmpOffset = 4;

						for (int ch = 0; ch < sc; ch++)
						{
							long ssrc = BufferUtils.byteArrayToLong(message, offset+rtcpPos+tmpOffset, 4);
							tmpOffset += 4;

							Map<String, String> sdesList = new HashMap<String, String>();
							Map<Integer, Integer> keyCounts = new HashMap<Integer, Integer>();

							do
							{
								int itemType = BufferUtils.byteArrayToInt(message, offset+rtcpPos+tmpOffset, 1);
								tmpOffset += 1;
								// A zero item type ends the chunk; the offset is then padded to a
								// 4-byte boundary, for example 13 becomes 16.
								if (itemType == 0)
								{
									if (tmpOffset % 4 != 0)
									{
										tmpOffset += 4 - (tmpOffset % 4);
									}
									break;
								}

								String itemKey = SDESItemIdToKey(itemType, keyCounts);
								String itemValue = "";

								int itemLen = BufferUtils.byteArrayToInt(message, offset+rtcpPos+tmpOffset, 1);
								tmpOffset += 1;

								if (itemLen > 0)
								{
									itemValue = BufferUtils.byteArrayToString(message, offset+rtcpPos+tmpOffset, itemLen);
									tmpOffset += itemLen;
								}

								WMSLoggerFactory.getLogger(RTCPHandler.class).debug("RTCPPACKETTYPE_SDES: val: " + itemKey + "=" + itemValue);
								sdesList.put(itemKey, itemValue);
							}
							while (rtcpPos+tmpOffset < length);

							notifyEventSDES(rtpTrack, ssrc, sdesList);
						}

					}
				}
				rtcpPos += rtcpLen;
			}
			while (rtcpPos < length);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn("RTCPHandler.handleMessage: " + e.toString());
			e.printStackTrace();
		}

		if (isSendRTCPRR() && udpSource != null)
			sendRTCPRR(udpSource, rtpTrack, message, offset, length);
	}

	/**
	 * Maps the standard SDES item ids to names and unknown ids to "ITEM<id>". Repeats within one
	 * chunk get a counter, so successive CNAME items become "CNAME", "CNAME[1]", "CNAME[2]" and
	 * none overwrites an earlier one in the map.
	 */
	private String SDESItemIdToKey(int itemId, Map<Integer, Integer> keyCounts)
	{
		String key = "UNKNOWN";
		switch (itemId)
		{
			case 1:
				key = "CNAME";
				break;
			case 2:
				key = "NAME";
				break;
			case 3:
				key = "EMAIL";
				break;
			case 4:
				key = "PHONE";
				break;
			case 5:
				key = "LOC";
				break;
			case 6:
				key = "TOOL";
				break;
			case 7:
				key = "NOTE";
				break;
			case 8:
				key = "PRIV";
				break;
			default:
				{
					key = "ITEM" + itemId;
					break;
				}
		}

		int count = 0;
		Integer itemKey = new Integer(itemId);
		Integer lastCount = keyCounts.get(itemKey);
		if (lastCount != null)
		{
			count = lastCount;
			count += 1;
			key += "[" + count + "]";
			keyCounts.put(itemKey, count);
		}
		else
			keyCounts.put(itemKey, 0);

		return key;
	}

	public synchronized void setTimeSyncValuesNow(long rtpTimecode)
	{
		timeSyncLastNTP = System.currentTimeMillis();
		timeSyncLastRTP = rtpTimecode;
		timeSyncLastRTPMillis = -1L;
	}

	/**
	 * Zeroes the whole anchor, so convertTimeSyncTimecode then returns the plain RTP timestamp
	 * converted to milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long rtpTimecode)
	{
		timeSyncLastNTP = 0;
		timeSyncLastRTP = 0;
		timeSyncLastRTPMillis = 0L;
	}

	/**
	 * Only the first sender report sets the anchor, unless the stream asks to resync on every
	 * report.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ntpTimecode, long rtpTimecode)
	{
		if (timeSyncLastNTP == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			timeSyncLastNTP = ntpTimecode;
			timeSyncLastRTP = rtpTimecode;
			timeSyncLastRTPMillis = -1L;
		}
	}

	/**
	 * Tracks the smallest RTP timecode seen. For non-SR sync methods it sets the anchor once and
	 * always reports ready. Otherwise it waits for a sender report. The first waiting call starts
	 * a timer. Once more than MaxRTCPWaitTime ms have passed, the stream is switched to method 3
	 * and the anchor is zeroed, so readiness cannot stall forever when the limit is positive.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long rtpTimecode)
	{
		if (earliestTimecode == -1 || rtpTimecode < earliestTimecode)
			earliestTimecode = rtpTimecode;

		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int syncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if (timeSyncLastNTP == -1)
			{
				if (syncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
					setTimeSyncValuesNow(rtpTimecode);
				else if (syncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
					setTimeSyncValuesRTPTimecode(earliestTimecode);
			}
			return true;
		}

		boolean timeSyncReady = timeSyncLastNTP != -1L;
		if (!timeSyncReady)
		{
			if (waitForSRTimecode == -1)
				waitForSRTimecode = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0)
				{
					if (System.currentTimeMillis() - waitForSRTimecode > maxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn("RTCPHandler.isTimeSyncReady: Hit MaxRTCPWaitTime synchronizing on system clock.");

						rtpTrack.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
						setTimeSyncValuesRTPTimecode(earliestTimecode);
						timeSyncReady = true;
					}
				}
			}
		}

		return timeSyncReady;
	}

	private boolean reportTimescaleProblem = true;
	
	/**
	 * Maps an RTP timestamp to wall-clock milliseconds relative to the anchor. With timescale
	 * 90000, anchor RTP 900000 (10000 ms) and anchor NTP 5000, timecode 990000 (11000 ms) gives
	 * 5000 + 11000 - 10000 = 6000. A non-positive timescale is treated as 1000 and warned about
	 * only once.
	 */
	public synchronized long convertTimeSyncTimecode(long rtpTimecode, long timescale)
	{
		if(timescale <= 0)
		{
			if (reportTimescaleProblem)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn("RTCPHandler.convertTimeSyncTimecode: Invalid timescale value: " + timescale);
				reportTimescaleProblem = false;
			}
			timescale = 1000;
		}

		if (timeSyncLastRTPMillis == -1)
			timeSyncLastRTPMillis = Math.round((double)timeSyncLastRTP * 1000.0D / (double)timescale);

		return timeSyncLastNTP + (rtpTimecode * 1000 / timescale) - timeSyncLastRTPMillis;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(eventListener);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a callback can add or remove
	 * listeners without a concurrent modification or deadlock on the list.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesList)
	{
		ArrayList<IRTCPEventNotify> tmpEventListeners = null;
		synchronized (eventListeners)
		{
			tmpEventListeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for (IRTCPEventNotify eventListener : tmpEventListeners)
		{
			eventListener.onSDES(rtpTrack, ssrc, sdesList);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}

	/**
	 * Holds one base timecode and one RTP timecode, set only by its constructor.
	 */
	class RTCPTests
	{
		long baseTimecode = 0;
		long rtpTimecode = 0;
		
		public RTCPTests(long baseTimecode, long rtpTimecode)
		{
			this.baseTimecode = baseTimecode;
			this.rtpTimecode = rtpTimecode;
		}
	}
	
}
