/*
 * Tracks one media caster entry: the players attached to it, a count of outstanding acquires, and
 * the time the last player or acquire left, all guarded by a private lock object. The IMediaCaster
 * itself is built lazily through MediaCasterFactory on the first registerPlayer or acquire. The
 * owning MediaCasterStreamMap supplies the application instance, which is told of caster create,
 * register, unregister and destroy. doWatchdog expires an idle entry once its keep-alive time
 * passes, so the map can drop it. init must run before any call that reaches parent or
 * mediaCasterDef.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem {

	private String mediaCasterId = "";
	private String streamExt = "flv";
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private MediaCasterItem mediaCasterDef = null;

	private MediaCasterStreamMap parent = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	
	/**
	 * Cleared by doWatchdog and shutdown; the map treats an invalid entry as absent and builds a
	 * fresh one under the same id.
	 */
	private boolean isValid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; doWatchdog expires the entry only while this is
	 * zero.
	 */
	private int lockCount = 0;
	/**
	 * Stamped by unregisterPlayer and release; it stays 0 until one of them runs, which keeps
	 * doWatchdog from expiring an entry that was never left.
	 */
	private long removeTime = 0;
	
	private Object lock = new Object();
	
	/**
	 * Lets the map tell this entry apart from a later one stored under the same caster id.
	 */
	private long uniqueId = -1;

	public MediaCasterStreamItem(long _uniqueId) {
		uniqueId = _uniqueId;
	}

	public Object getLock() {
		return lock;
	}
	
	public long getUniqueId() {
		return uniqueId;
	}

	public boolean isValid() {
		boolean isValid = false;
		synchronized (lock) {
			isValid = this.isValid;
		}
		return isValid;
	}

	public void setValid(boolean isValid) {
		synchronized (lock) {
			this.isValid = isValid;
		}
	}

	public void init(String _mediaCasterId, String _streamExt, MediaCasterItem _mediaCasterDef, MediaCasterStreamMap _parent, String _liveStreamPacketizer, String _liveStreamRepeater) {
		mediaCasterId = _mediaCasterId;
		streamExt = _streamExt;
		mediaCasterDef = _mediaCasterDef;
		parent = _parent;
		liveStreamPacketizer = _liveStreamPacketizer;
		liveStreamRepeater = _liveStreamRepeater;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster() {
		IMediaCaster mediaCaster = null;
		synchronized (lock) {
			mediaCaster = this.mediaCaster;
		}
		return mediaCaster;
	}

	/**
	 * Creation happens inside the lock, so concurrent first callers share one caster; with create
	 * false nothing is built and the result may be null.
	 */
	private IMediaCaster checkMediaCaster(boolean create) {
		IMediaCaster mediaCaster = null;
		synchronized (lock) {
			if (this.mediaCaster == null && create) {
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, parent.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance) parent.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
			mediaCaster = this.mediaCaster;
		}
		return mediaCaster;
	}

	public void registerPlayer(IMediaStreamPlay player) {
		IMediaCaster mediaCaster = checkMediaCaster(true);
		if (mediaCaster == null)
			return;
		
		synchronized (lock) {
			if (!players.contains(player))
				players.add(player);
		}

		mediaCaster.registerPlayer(player);
		((ApplicationInstance) parent.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player) {
		IMediaCaster mediaCaster = checkMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized (lock) {
			if (players.contains(player))
				players.remove(player);
			// Restarts the keep-alive countdown that doWatchdog measures.
			removeTime = System.currentTimeMillis();
		}

		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance) parent.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	public boolean doWatchdog() {
		boolean isEmpty = false;
		IMediaCaster mediaCaster = checkMediaCaster(false);
		if (mediaCaster == null)
			return isEmpty;

		long now = System.currentTimeMillis();
		int keepAliveTime = mediaCasterDef.getKeepAliveTime();

		synchronized (lock) {

			// Example: keepAliveTime 5000, last release at 10000 ms, no players, no locks: at
			// 15001 the gap of 5001 exceeds 5000 and the entry expires, at 15000 it survives; a
			// keepAliveTime of 0 or less never expires.
			if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0 && removeTime > 0 && (now - removeTime) > keepAliveTime) {
				isEmpty = true;
				isValid = false;
			}

		}

		if (isEmpty) {
			shutdown(false);
		} else {
			// Not expired by keep-alive, so the caster's own watchdog result decides whether the
			// map drops the entry.
			isEmpty = mediaCaster.doWatchdog();
		}

		return isEmpty;
	}

	public void reset() {
		IMediaCaster mediaCaster = checkMediaCaster(false);
		if (mediaCaster == null)
			return;
		mediaCaster.forceReset();
	}

	public void shutdown(boolean isForce) {
		IMediaCaster mediaCaster = checkMediaCaster(false);
		if (mediaCaster == null)
			return;

		// Marking invalid first makes the map replace this entry rather than hand it out again.
		synchronized (lock) {
			isValid = false;
			players.clear();
		}

		try {
			mediaCaster.shutdown(isForce);
		} catch (Exception e) {
		}

		try {
			((ApplicationInstance) parent.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		} catch (Exception e) {
		}
	}

	public int getPlayerCount() {
		int rc = 0;
		synchronized (lock) {
			rc = players.size();
		}
		return rc;
	}

	public int getLockCount() {
		int lockCount = 0;
		synchronized (lock) {
			lockCount = this.lockCount;
		}
		return lockCount;
	}

	public void acquire() {
		synchronized (lock) {
			lockCount++;
		}
		// The count is raised before the caster is created, so the entry cannot expire between the
		// two steps.
		checkMediaCaster(true);
	}

	public void release() {
		synchronized (lock) {
			lockCount--;
			removeTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease() {
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease) {
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	

}
