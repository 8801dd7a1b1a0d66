/*
 * Wraps another RTP depacketizer and holds incoming RTP packets for a fixed buffer time in a map
 * ordered by sequence key, so they are passed on in order. handleRTPPacket converts each packet's
 * RTP timestamp to milliseconds and stores it; the first packet also fixes the wall-clock and
 * media start times and starts a daemon PacketSender thread. That thread maps the current
 * wall-clock time onto the media timeline and releases due packets from the head of the map to the
 * wrapped depacketizer. When the head drifts too far, the thread rebases the timeline and drops
 * distant packets. setDePacketizer must come first, since every other method delegates to the
 * wrapped instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * Added to the raw RTP timestamp before it is scaled to milliseconds; static, so one value
	 * affects every instance.
	 */
	public static long debugTSOffset=0;
	
	public static void setDebugTSOffset(long debugTSOffset)
	{
    	System.out.println("RTPDePacketizerWrapperPacketSorter.setDebugTSOffset: "+debugTSOffset);
		RTPDePacketizerWrapperPacketSorter.debugTSOffset = debugTSOffset;
	}
	
	/**
	 * One queued packet: the caller's buffer as given, plus its timestamp in milliseconds and its
	 * sequence key.
	 */
	class PacketItem
	{
		public SocketAddress	socketAddr		= null;
		public RTPTrack			rtpTrack		= null;
		public byte[]			bytes			= null;
		public int				offset			= 0;
		public int				len				= 0;
		public long				adjTimecode		= 0;
		public long				seq				= 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quit = false;
		/**
		 * -1 means nothing has been sent yet, so the first packet sent never reports loss.
		 */
		private long lastPacketSeq=-1;
		
		/**
		 * The flag is checked after each packet sent and before and after each sleep, so the
		 * thread exits after one packet or within one flush interval.
		 */
		public synchronized void quit()
		{
			quit = true;
		}

		public void run()
		{
			while (true)
			{
				try
				{
					long currTime = System.currentTimeMillis();
					
					// Example: started at wall clock 10000 with media time 5000; at 10700 this
					// gives 5700, and with a 500 ms buffer a packet stamped 5150 is due (5650 <
					// 5700) while one stamped 5250 waits.
					long rtpTimecode = startRTPTimecode + (currTime - startRTTimecode);

					int resetSortBuffer = 0;
					String trackId = null;

					while(true)
					{
						PacketItem packetItem = null;

						synchronized(packetMap)
						{

							if (packetMap.size() == 0)
							{
								break;
							}

							// cache local reference to first item
							Long firstKey = packetMap.firstKey();
							PacketItem firstItem = packetMap.get(firstKey);
							// Distance between the head packet's due time and the current media
							// time; with defaults, more than 2500 ms either way counts as drift.
							long diff = Math.abs(firstItem.adjTimecode + rtpDePacketizerPacketSorterBufferTime - rtpTimecode);
							
							// if we've diverged too far trigger a buffer reset
							if (diff > rtpDePacketizerPacketSorterOutOfBoundsTime+rtpDePacketizerPacketSorterBufferTime)
							{
						    	WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerWrapperPacketSorter.resetSortBuffer"+"["+contextStr+":"+firstItem.rtpTrack.getTrackId()+"]: "+"diff:" + diff);


								// update start values
								startRTTimecode = System.currentTimeMillis();
								// Rebasing makes the head packet's due time equal to the current
								// media time, so it is released on the next pass.
								startRTPTimecode = firstItem.adjTimecode + rtpDePacketizerPacketSorterBufferTime;

								resetSortBuffer = 1;
								trackId = firstItem.rtpTrack.getTrackId();
								break;
							}

							// after diff calculation and possible buffer reset check if we have a usable item
							if (firstItem.adjTimecode + rtpDePacketizerPacketSorterBufferTime < rtpTimecode)
							{
								packetItem = firstItem;
								packetMap.remove(firstKey);
							}
						}

						// Stops at the first packet that is not yet due; because the map is
						// ordered by sequence key, not by timestamp, later keys wait behind it
						// even if already due.
						if (packetItem == null)
							break;

						// send packet
						packetItem.rtpTrack.getRTPStream().touch();
						// The stream lock is held while the wrapped depacketizer processes the
						// packet.
						synchronized (packetItem.rtpTrack.getRTPStream().getStreamLock())
						{
							rtpDePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
							
							if (rtpDePacketizerPacketSorterLogPacketLoss)
							{
								// Any step other than +1 between consecutive sent keys is logged,
								// for example 41 after 39; the first sent packet is never
								// compared.
								if (lastPacketSeq != -1 && packetItem.seq != lastPacketSeq+1)
						    		WMSLoggerFactory.getLogger(RTSPCore.class).warn("packetLoss"+"["+contextStr+":"+packetItem.rtpTrack.getTrackId()+"]: "+"last:"+lastPacketSeq+" curr:"+packetItem.seq);

					    		lastPacketSeq = packetItem.seq;
							}
							
						}
						
						// handle thread quitting
						synchronized(this)
						{
							if (quit)
							{
								running = false;
								return;
							}
						}
					}

					// process buffer reset flag
					if (resetSortBuffer == 1)
					{
						// flush items that are out of bounds
						int removeCount = 0;
						
						// The keys are copied so the map lock is taken only briefly for each key,
						// letting handleRTPPacket keep adding during the scan.
						List<Long> keyList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}
						
						// The start values were just rebased to the head packet, so this is about
						// that packet's due time. Example with defaults: head at 90000, a packet
						// at 87000 gives a diff of about 3000 and is removed, while one at 91000
						// stays.
						long adjRTPTime = startRTPTimecode + (currTime - startRTTimecode);

						for(Long key : keyList)
						{
							PacketItem packetItem = null;
							synchronized(packetMap)
							{
								packetItem = packetMap.get(key);
							}
							if (packetItem == null)
								continue;
							
							long diff = Math.abs(packetItem.adjTimecode + rtpDePacketizerPacketSorterBufferTime - adjRTPTime);
							// Uses >=, while the reset test above uses >, so a packet exactly at
							// the limit is flushed but does not trigger a reset.
							if (diff >= (rtpDePacketizerPacketSorterOutOfBoundsTime + rtpDePacketizerPacketSorterBufferTime))
							{
								synchronized(packetMap)
								{
									packetMap.remove(key);
									removeCount++;
								}
							}
						}
						
						if (removeCount > 0)
						{
							
							int mapSize = 0;
							synchronized(packetMap)
							{
								mapSize = packetMap.size();
							}
					    	WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerWrapperPacketSorter.resetSortBufferClean"+"["+contextStr+":"+trackId+"]: "+"removed:"+removeCount + " remaining:" + mapSize);
						}
					}

					synchronized(this)
					{
						if (quit)
						{
							running = false;
							return;
						}
					}

					// Sets the polling interval; a packet can be released up to one flush interval
					// after it becomes due.
					Thread.sleep(rtpDePacketizerPacketSorterFlushTime);
					
					synchronized(this)
					{
						if (quit)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// The outer loop continues after logging, so an exception from one packet does
					// not stop the thread.
					WMSLoggerFactory.getLogger(null).error("RTPDePacketizerWrapperPacketSorter.PacketSender.run"+"["+contextStr+"]: "+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	private IRTPDePacketizer		rtpDePacketizer							= null;

	private RTPSequence				seq										= new RTPSequence();
	private PacketSender				sender								= null;
	/**
	 * Shared by the caller's thread and the sender thread; every access synchronizes on the map
	 * itself.
	 */
	private SortedMap<Long, PacketItem>	packetMap								= new TreeMap<Long, PacketItem>();
	/**
	 * Both start values are -1 until the first packet arrives. This one is wall-clock ms, the next
	 * is media ms, and the sender rewrites both on a reset.
	 */
	private long						startRTTimecode							= -1;
	private long						startRTPTimecode						= -1;

	// properties
	private int							rtpDePacketizerPacketSorterBufferTime		= 500;
	private int							rtpDePacketizerPacketSorterFlushTime =10;
	private int							rtpDePacketizerPacketSorterOutOfBoundsTime	= 2000;
	private boolean						rtpDePacketizerPacketSorterLogPacketLoss = false;

	// configuration and logging context
	private WMSProperties properties=new WMSProperties();
	private String contextStr="";
	/**
	 * Stays true until a packet's track has both a stream and an application instance, so the
	 * context string may be empty in early log lines.
	 */
	private boolean initContext=true;
	
	public WMSProperties getProperties()
	{
		// Returns the wrapped depacketizer's properties, not the merged copy this class reads in
		// init.
		return rtpDePacketizer.getProperties();
	}
	
	public long getPacketMapDuration()
	{
		// -1 when the map is empty. Otherwise it is the last key's timestamp minus the first
		// key's, which can be negative when packets arrive out of order.
		long packetMapDuration = -1;
		
		synchronized(packetMap)
		{
			if (packetMap.size()>0)
			{
				Long firstKey = packetMap.firstKey();
				PacketItem firstItem = packetMap.get(firstKey);

				Long lastKey = packetMap.lastKey();
				PacketItem lastItem = packetMap.get(lastKey);
				packetMapDuration = lastItem.adjTimecode - firstItem.adjTimecode;
			}
		}
		
		return packetMapDuration;
	}

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer rtpDePacketizer)
	{
		this.rtpDePacketizer = rtpDePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpDePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		rtpDePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		seq.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Reads the 32-bit RTP header timestamp at offset+4 and converts it to milliseconds.
		// Example: at timescale 90000, a value of 180000 gives 2000.
		long rtpTimestamp = Math.round((BufferUtils.byteArrayToLong(bytes, offset + 4, 4) + debugTSOffset) * 1000.0 / rtpTrack.getTimescale());

		if (initContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance rtpAppInstance = rtpStream.getAppInstance();
				if (rtpAppInstance != null)
				{
					contextStr=rtpAppInstance.getContextStr()+"/"+rtpStream.getStreamName();
					initContext = false;
				}
			}
		}

		// Only the first packet reaches here, so exactly one sender thread is started until the
		// timeline is reset.
		if (startRTTimecode == -1)
		{
			startRTTimecode = System.currentTimeMillis();
			startRTPTimecode = rtpTimestamp;

			// start packet sending worker
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName("RTPDePacketizerWrapperPacketSorter");
			sender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = rtpTimestamp;
		packetItem.seq=seq.longValue();

		// add packet to map
		synchronized(packetMap)
		{
			// A packet with the same sequence key replaces the queued one.
			packetMap.put(new Long(seq.longValue()),packetItem);
		}
	}

	/**
	 * Packets still queued when the sender next checks its quit flag are not passed on.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		rtpDePacketizer.shutdown(rtpTrack);

		if (sender != null)
			sender.quit();
		sender = null;
	}

	/**
	 * The tuning values come from properties merged in by setProperties, so setProperties must run
	 * first for them to apply. Each value falls back to its current setting.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
		
		rtpDePacketizerPacketSorterBufferTime =  this.properties.getPropertyInt("rtpDePacketizerPacketSorterBufferTime", rtpDePacketizerPacketSorterBufferTime);
		rtpDePacketizerPacketSorterFlushTime =  this.properties.getPropertyInt("rtpDePacketizerPacketSorterFlushTime", rtpDePacketizerPacketSorterFlushTime);
		rtpDePacketizerPacketSorterOutOfBoundsTime =  this.properties.getPropertyInt("rtpDePacketizerPacketSorterOutOfBoundsTime", rtpDePacketizerPacketSorterOutOfBoundsTime);
		rtpDePacketizerPacketSorterLogPacketLoss=  this.properties.getPropertyBoolean("rtpDePacketizerPacketSorterLogPacketLoss", rtpDePacketizerPacketSorterLogPacketLoss);
		
		WMSLoggerFactory.getLogger(null).info("RTPDePacketizerWrapperPacketSorter.init: rtpDePacketizerPacketSorterBufferTime: " + rtpDePacketizerPacketSorterBufferTime);
		WMSLoggerFactory.getLogger(null).info("RTPDePacketizerWrapperPacketSorter.init: rtpDePacketizerPacketSorterFlushTime: " + rtpDePacketizerPacketSorterFlushTime);
		WMSLoggerFactory.getLogger(null).info("RTPDePacketizerWrapperPacketSorter.init: rtpDePacketizerPacketSorterLogPacketLoss: " + rtpDePacketizerPacketSorterLogPacketLoss);
	}

	public void setProperties(WMSProperties properties)
	{
		rtpDePacketizer.setProperties(properties);
		// Merges the given properties into this instance's own copy instead of replacing it.
		this.properties.putAll(properties);
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtpDePacketizer.startup(rtpTrack);
	}
}
