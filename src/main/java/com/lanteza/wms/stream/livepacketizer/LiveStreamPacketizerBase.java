/*
 * Shared base for live packetizers that moves work off the caller's thread. handlePacket,
 * startStream and resetStream queue events under runnerLock, and one task at a time on the virtual
 * host's handler thread pool drains them in order into the subclass's internal handlers. init also
 * registers the packetizer for idle callbacks. onIdle then periodically checks whether a
 * non-repeater stream has gone quiet, and removes the packetizer from the application's streams
 * when it has. timeoutLock guards the timeout state and the active flag.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on events per run; the run loop stops only once its count exceeds this, so up to
	 * 21 events are handled before rescheduling.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Limits compared against differences of the timecodes passed to touch and onIdle; init may
	 * replace them from properties.
	 */
	protected int streamTimeout = 12000;
	protected int streamStartupTimeout = 24000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * Pending events, guarded by runnerLock; isRunning is true from the moment a pool task is
	 * queued until that task finds nothing left to do.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

    protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;

    protected IMediaStream startStream = null;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		isRepeater = this.liveStreamPacketizerItem.isRepeater();

		// Application-instance packetizer properties are added second, so on a shared key they
		// replace the item's value.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		streamTimeout = properties.getPropertyInt("streamTimeout", streamTimeout);
		streamStartupTimeout = properties.getPropertyInt("streamStartupTimeout", streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt("checkTimeoutInterval", checkTimeoutInterval);
        maxEventsPerRun = properties.getPropertyInt("maxEventsPerRun", maxEventsPerRun);

		// This registration is what makes onIdle drive the timeout checks; shutdown undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void run()
	{
		int count = 0;
		boolean needReschedule = false;
        PacketizerEventHolder event = null;
		
		// Each event is handled outside runnerLock so producers can keep queueing while a handler
		// runs; the lock is held only to pick the next event or stop.
		while(true)
		{
			if (event != null)
			{
				switch (event.event)
				{
					case EVENT_PACKET:
					{
						internalHandlePacket(event.stream, event.packet);
						break;
					}
                    case EVENT_STARTSTREAM:
                    {
                        internalStartStream(event.stream);
                        break;
                    }
                    case EVENT_RESETSTREAM:
                    {
                        internalResetStream(event.stream);
                        break;
                    }
				}
                
				count++;
			}
			
			synchronized(runnerLock)
			{
                // With maxEventsPerRun 20, count is 21 after the 21st event, so the run ends and
                // asks for a new task even if the queue is already empty, in which case that task
                // just clears isRunning.
                if (count > maxEventsPerRun)
                {
                    isRunning = false;
					needReschedule = true;
					break;
                }
				else if (events.size() > 0)
				{
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}

		// hand the remaining events to a new pool task so one run doesn't hold the thread too long
		if (needReschedule)
		{
			// Between the two locked blocks addPacketizerEvent may already have started a task, so
			// isRunning is rechecked to keep a single drainer and preserve event order.
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	/**
	 * Queues an event and starts a pool task only if none is running, so events from any thread
	 * are handled one at a time in arrival order.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		synchronized(runnerLock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, amfPacket));
	}

    public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);

    public IMediaStream getStartStream()
    {
        return startStream;
    }

	public void startStream(IMediaStream stream)
	{
        // Set on the caller's thread right away, before the queued event is handled.
        startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

    public abstract void internalStartStream(IMediaStream stream);

	public void resetStream(IMediaStream stream)
	{
        startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

    public abstract void internalResetStream(IMediaStream stream);
			
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles timeout checks: with interval 250 and a last check at 1000, a tick at 1200 is
	 * skipped and one at 1250 checks; the first tick always checks.
	 */
	public void onIdle(long tc)
	{
		if(lastCheckTime == -1 || tc - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = tc;
			checkTimeout(tc);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}	

	public void touch(long tc)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = tc;
		}
	}
	
	protected void checkTimeout(long tc)
	{
		boolean timedout = false;
		
		// Repeaters and repeater edges are never removed by this check.
		if(isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			// Until touch is called, the first check records a start time and the startup limit
			// applies: start 5000 with limit 24000 times out at 29001. After a touch at 10000 with
			// limit 12000, it times out once tc exceeds 22000.
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
					lastStreamStartTime = tc;
				else if(tc - lastStreamStartTime > streamStartupTimeout)
					timedout = true;
			}
			else if(tc - lastStreamUpdate > streamTimeout)
				timedout = true;
		}

		// Removal runs outside timeoutLock and goes through the application's streams, keyed by
		// stream and packetizer name.
		if(timedout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}   

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}	

	/**
	 * One queued unit of work; the two-argument form, used for start and reset events, leaves
	 * packet null.
	 */
	class PacketizerEventHolder
	{
		int event = 0;	
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int event, IMediaStream stream, AMFPacket packet)
		{
			this.event = event;
			this.stream = stream;
			this.packet = packet;
		}

        public PacketizerEventHolder(int event, IMediaStream stream)
        {
            this.event = event;
            this.stream = stream;
        }
	}

	/**
	 * The base versions leave the list untouched and getRepeaterLastSeqence reports -1; subclasses
	 * may override them.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long requestedSequence)
	{
		
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long requestedSequence)
	{
		
	}
	
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

    public int getLiveStreamPacketizerId()
    {
        return id;
    }
    
    public void setLiveStreamPacketizerId(int id)
    {
        this.id = id;
    }

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	/**
	 * Only stored here; the base class never reads these flags itself.
	 */
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}
}
