/*
 * Holds per-application settings for segmented HTTP streaming, along with a registry of VOD action
 * listeners. init runs the base init first, then replaces each default with its cupertino-prefixed
 * property and derives calculatePlaylistBitrates from the two use-calculated flags. Each notify
 * method takes a snapshot of the listeners and calls one callback on every listener in turn. A
 * listener that throws is logged and the remaining listeners are still called. The getters and
 * setters expose the settings directly, with no checks on values.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * Derived in init as true when either calculated-bitrate flag is true. The setters for those
	 * flags do not update it, so after init it changes only through its own setter.
	 */
	private boolean calculatePlaylistBitrates = true;

	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;

	/**
	 * Null unless the property or the setter supplies a value.
	 */
	private String playlistHostOverride = null;

	/**
	 * A set, so registering the same listener twice keeps one entry and the notification order is
	 * not fixed. Every access locks the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
		super();
	}

	/**
	 * Must run after the base init, because the properties are read right after it. A missing
	 * property leaves the field's current value; for example, with no properties set,
	 * calculatePlaylistBitrates stays true.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties props = this.getProperties();

		defaultVideoBitrate = props.getPropertyInt("cupertinoDefaultVideoBitrate", defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt("cupertinoMaxCalulatedVideoBitrate", maxCalulatedVideoBitrate);

		defaultAudioBitrate = props.getPropertyInt("cupertinoDefaultAudioBitrate", defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt("cupertinoMaxCalulatedAudioBitrate", maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt("cupertinoBitrateAdjustmentFactor", bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean("cupertinoAutoCreateMultibitratePlaylist", autoCreateMultibitratePlaylist);

		useCalculatedVideoBitrate = props.getPropertyBoolean("cupertinoUseCalculatedVideoBitrate", useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean("cupertinoUseCalculatedAudioBitrate", useCalculatedAudioBitrate);


		playlistHostOverride = props.getPropertyStr("cupertinoPlaylistHostOverride", this.playlistHostOverride);

		// False only when both use-calculated flags are false, and true when either is true.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}


	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Copies the set while holding its lock and returns the copy, or null when no listeners are
	 * registered. Callers therefore iterate without the lock, and a listener can add or remove
	 * listeners during a callback; such changes take effect from the next notification.
	 */
	private List<IHTTPStreamerCupertinoVODActionNotify> getVODListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = null;

		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				listeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}

		return listeners;
	}

	/**
	 * The notify methods below all follow this pattern and differ only in which callback they
	 * invoke and which arguments they pass through.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				// The try sits inside the loop so one failing listener does not stop the others.
				// Only the exception text is logged, not the stack trace.
				try
				{
					listener.onCreate(session, appContextStreamer, httpSession, url, streamName, extension);
				}
				catch(Exception e)
				{
					 WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnCreate: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onInit(session, appContextStreamer, httpSession, url, streamName, extension);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnInit: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onOpen(session, appContextStreamer, httpSession, url, streamName, extension);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnOpen: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onIndex(session, appContextStreamer, httpSession, url, streamName, extension);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnIndex: "+e.toString());
				}
			}
		}
	}

	/**
	 * The index item, the chunk and the isVideo flag are passed to every listener unchanged.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex session, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideo)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkStart(session, chunkItem, chunk, isVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnFillChunkStart: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex session, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideo)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkEnd(session, chunkItem, chunk, isVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnFillChunkEnd: "+e.toString());
				}
			}
		}
	}

	/**
	 * Only the index session is passed to listeners here.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex session)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onDestroy(session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnDestroy: "+e.toString());
				}
			}
		}
	}



	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not recompute calculatePlaylistBitrates.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Does not recompute calculatePlaylistBitrates, which keeps the value derived in init or last
	 * set directly.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}


	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value that init derived from the two use-calculated flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}


	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * Stored as given, with no range check.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostOverride()
	{
		return playlistHostOverride;
	}

	/**
	 * Passing null clears the override, so the getter then returns null.
	 */
	public void setPlaylistHostOverride(String playlistHostOverride)
	{
		this.playlistHostOverride = playlistHostOverride;
	}

}
