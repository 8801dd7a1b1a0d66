/*
 * Abstract base for media casters that keeps connection and timeout bookkeeping. init copies the
 * definition's properties and then the application's media caster properties into one set. The
 * stream reference and every timing field are read and written under the shared lock object, which
 * subclasses touching the protected fields share. Timestamps hold -1 until first set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Minimum milliseconds between connection attempts, as used by getReconnectDelay.
	 */
	public static final int RECONNECTWAITTIME = 3000;

	protected int mediaCasterType = 0;
	/**
	 * Milliseconds that must pass after the last reset before resetMediaCaster returns true again.
	 */
	protected int streamTimeout = 12000;
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;

	private WMSProperties properties = new WMSProperties();
	private IMediaStream stream = null;
	private long connectLastAttempt = -1;
	private long connectLastSuccess = -1;
	private boolean streamRunning = false;
	private long streamTimeoutLastReset = -1;
	private int streamTimeoutReason = 0;
	private long streamTimeoutLastTime = -1;

	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		this.mediaCasterStreamItem = streamItem;
		this.mediaCasterDef = mediaCasterItem;
		this.appInstance = appInstance;
		properties.putAll(mediaCasterItem.getProperties());
		WMSProperties appProperties = appInstance.getMediaCasterProperties();
		if (appProperties != null)
			properties.putAll(appProperties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public int getReconnectDelay(long now)
	{
		synchronized (lock)
		{
			// With no attempt recorded, a connection may be made at once.
			if (connectLastAttempt < 0)
				return 0;
			// Remaining wait: an attempt at 10000 and now at 11000 give 3000 - 1000 = 2000 ms, and
			// the result is 0 once 3000 ms have passed.
			return (int)Math.max(0, RECONNECTWAITTIME - (now - connectLastAttempt));
		}
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		synchronized (lock)
		{
			this.connectLastAttempt = connectLastAttempt;
		}
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		synchronized (lock)
		{
			this.connectLastSuccess = connectLastSuccess;
		}
	}

	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	public void setStreamRunning(boolean streamRunning)
	{
		synchronized (lock)
		{
			this.streamRunning = streamRunning;
		}
	}

	public boolean validateMediaCaster()
	{
		// Without a stream item there is nothing to check, so the caster counts as valid.
		return mediaCasterStreamItem == null || mediaCasterStreamItem.isValid();
	}

	public boolean resetMediaCaster()
	{
		synchronized (lock)
		{
			// True if no reset was ever recorded, or if at least streamTimeout ms have passed
			// since setStreamTimeoutLastReset stored one.
			return streamTimeoutLastReset < 0 || (System.currentTimeMillis() - streamTimeoutLastReset) >= streamTimeout;
		}
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		synchronized (lock)
		{
			this.streamTimeoutLastReset = streamTimeoutLastReset;
		}
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		synchronized (lock)
		{
			this.streamTimeoutReason = streamTimeoutReason;
		}
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		synchronized (lock)
		{
			this.streamTimeoutLastTime = streamTimeoutLastTime;
		}
	}
}
