/*
 * Keeps, per application instance, the caster entries keyed by caster id plus a second map from a
 * combined client and source stream key to the caster id that player is currently attached to.
 * Both maps are guarded by the application's clients read/write lock, and calls that start or stop
 * casters mostly run after that lock is dropped. Callers either acquire and release entries by
 * stream name, which resolves a caster definition and counts a lock on the entry, or register and
 * unregister players, which move a player between entries when its caster id changes. doWatchdog
 * and shutdown retire entries.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap {
	private IApplicationInstance appInstance = null;
	/**
	 * Caster id to entry; at most one entry per id, an invalid one being replaced on the next
	 * lookup.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Combined client/source key from playerToStreamSrc to the caster id that player was last
	 * registered with.
	 */
	private Map<Long, String> streamToMediaCaster = new HashMap<Long, String>();
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Pre-incremented, so entries get unique ids 1, 2, 3 and so on.
	 */
	private long nextStreamItemId = 0;

	public MediaCasterStreamMap(IApplicationInstance _appInstance) {
		appInstance = _appInstance;
		// The map shares the application's clients lock, so its reads and writes serialize with
		// everything else that holds that lock.
		lock = appInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock() {
		return lock;
	}

	public MediaCasterStreamManager getStreamManager() {
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	public int getMediaCasterCount() {
		int rc = 0;
		lock.readLock().lock();
		try {
			rc = mediaCasters.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.getMediaCasterCount: " + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return rc;
	}

	/**
	 * Snapshots the entries under the read lock, runs each entry's watchdog with no map lock held,
	 * then removes the expired ones under the write lock; the validator callbacks bracket the
	 * pass.
	 */
	public void doWatchdog() {

		List<MediaCasterStreamItem> alist = null;
		lock.readLock().lock();
		try {
			alist = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.doWatchdog: " + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if (alist != null) {
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null) {
				mediaCasterValidator.onValidateMediaCastersStart(appInstance);
			}

			for (MediaCasterStreamItem mediaCaster : alist) {
				if (mediaCaster.doWatchdog())
					removeList.add(mediaCaster);
			}

			if (mediaCasterValidator != null) {
				mediaCasterValidator.onValidateMediaCastersStop(appInstance);
			}
		}

		if (removeList.size() > 0) {
			lock.writeLock().lock();
			try {

				for (MediaCasterStreamItem mediaCaster : removeList) {
					String mediaCasterId = mediaCaster.getMediaCasterId();
					MediaCasterStreamItem storedMediaCaster = mediaCasters.get(mediaCasterId);
					// Removes only when the stored entry has the same unique id, so an entry that
					// replaced the expired one in the meantime stays in place.
					if (storedMediaCaster != null && storedMediaCaster.getUniqueId() == mediaCaster.getUniqueId())
						mediaCasters.remove(mediaCasterId);
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.doWatchdog: " + e.toString());
			} finally {
				lock.writeLock().unlock();
			}
		}

	}

	/**
	 * Empties both maps under the write lock, then shuts each former entry down outside it,
	 * logging a failure and continuing with the rest.
	 */
	public void shutdown(boolean isForce) {
		List<MediaCasterStreamItem> alist = null;
		lock.writeLock().lock();
		try {
			alist = new ArrayList<MediaCasterStreamItem>();
			alist.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamToMediaCaster.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.shutdown[1]: " + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		if (alist != null) {
			for (MediaCasterStreamItem mediaCaster : alist) {
				try {
					mediaCaster.shutdown(isForce);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.shutdown[2]: " + e.toString());
				}
			}
		}

	}

	/**
	 * The id comes from the player's parent stream name, packetizer and repeater.
	 */
	private String getMediaCasterId(IMediaStreamPlay player, MediaCasterItem mediaCasterDef) {
		IMediaStream srcStream = player.getParent();
		return MediaCasterItem.getIdString(srcStream.getName(), srcStream.getLiveStreamPacketizer(), srcStream.getLiveStreamRepeater());
	}

	private String getMediaCasterId(String srcStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef) {
		return MediaCasterItem.getIdString(srcStreamName, liveStreamPacketizer, liveStreamRepeater);
	}

	public List<String> getMediaCasterNames() {
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try {
			list.addAll(mediaCasters.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.getMediaCasterNames: " + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Get-or-create under the write lock: a missing or invalid stored entry is replaced by a new
	 * one with the next unique id. The caster itself is not built here; that waits for the entry's
	 * acquire or registerPlayer. The result is null if the lookup throws.
	 */
	private MediaCasterStreamItem getMediaCasterStreamItem(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, String liveStreamPacketizer, String liveStreamRepeater) {
		MediaCasterStreamItem mediaCaster = null;

		lock.writeLock().lock();
		try {
			mediaCaster = mediaCasters.get(mediaCasterId);
			if (mediaCaster != null && !mediaCaster.isValid())
				mediaCaster = null;

			if (mediaCaster == null) {
				nextStreamItemId++;
				mediaCaster = new MediaCasterStreamItem(nextStreamItemId);
				mediaCaster.init(mediaCasterId, streamExt, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(mediaCasterId, mediaCaster);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.getMediaCasterStreamItem: " + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		return mediaCaster;
	}

	/**
	 * Plain lookup with no packetizer or repeater; it neither creates nor checks validity, so it
	 * can return null or an entry already marked invalid.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName) {
		return getMediaCaster(mediaCasterName, null, null);
	}

	public MediaCasterStreamItem getMediaCaster(String srcStreamName, String liveStreamPacketizer, String liveStreamRepeater) {
		String mediaCasterId = MediaCasterItem.getIdString(srcStreamName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try {
			mediaCaster = mediaCasters.get(mediaCasterId);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.getMediaCasterNames[" + mediaCasterId + "]: " + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater) {
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamName) {
		return acquire(streamName, (String) null, (String) null, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef) {
		return acquire(streamName, null, null, mediaCasterDef);
	}

	public MediaCasterStreamItem acquire(String srcStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef) {

		String playStreamName = srcStreamName;
		String playStreamExt = "flv";
		String queryString = "";
		String[] srcStreamInfo = ModuleUtils.decodeStreamExtension(playStreamName, playStreamExt);

		srcStreamName = srcStreamInfo[0];
		playStreamExt = srcStreamInfo[1];

		boolean isSrcStreamURL = srcStreamName.indexOf("://") >= 0;
		int qsidx = srcStreamName.indexOf("?");
		if (!isSrcStreamURL && qsidx >= 0) {
			queryString = srcStreamName.substring(qsidx + 1);
			srcStreamName = srcStreamName.substring(0, qsidx);
		}

		String mediaCasterId = getMediaCasterId(srcStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);

		// The entry's acquire counts a lock and creates the caster, which keeps the entry from
		// expiring until the matching release.
		MediaCasterStreamItem mediaCaster = getMediaCasterStreamItem(mediaCasterId, playStreamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquire();

		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamType) {
		return acquire(streamName, null, null, streamType);
	}

	/**
	 * Resolves the caster definition from the stream type: a null type falls back to the
	 * application's stream type, whose properties must name a mediaCasterType that the vhost's
	 * caster list knows. Any missing link is logged and null is returned without touching the map.
	 */
	public MediaCasterStreamItem acquire(String srcStreamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType) {

		String playStreamName = srcStreamName;
		String playStreamExt = "flv";
		String queryString = "";
		String[] srcStreamInfo = ModuleUtils.decodeStreamExtension(playStreamName, playStreamExt);

		srcStreamName = srcStreamInfo[0];
		playStreamExt = srcStreamInfo[1];

		boolean isSrcStreamURL = srcStreamName.indexOf("://") >= 0;
		int qsidx = srcStreamName.indexOf("?");
		if (!isSrcStreamURL && qsidx >= 0) {
			queryString = srcStreamName.substring(qsidx + 1);
			srcStreamName = srcStreamName.substring(0, qsidx);
		}

		MediaCasterStreamItem mediaCaster = null;

		IVHost vhost = appInstance.getVHost();
		if (streamType == null)
			streamType = appInstance.getStreamType();
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);

		if (streamDef == null) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.acquire: Can't find StreamType definition: " + streamType);
		} else {

			String mediaCasterType = null;
			WMSProperties streamProps = streamDef.getProperties();

			if (streamProps != null) {
				mediaCasterType = streamProps.getPropertyStr("mediaCasterType", mediaCasterType);
			}

			if (mediaCasterType == null) {
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.acquire: Can't find MediaCaster definition for stream type: " + streamType);
			} else {
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				if (mediaCasterDef == null) {
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.acquire: Can't find MediaCaster definition: " + mediaCasterType);
				} else {
					String mediaCasterId = getMediaCasterId(srcStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);

					mediaCaster = getMediaCasterStreamItem(mediaCasterId, playStreamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
					if (mediaCaster != null)
						mediaCaster.acquire();
				}
			}
		}
		return mediaCaster;
	}

	/**
	 * Only lowers the lock count and stamps the release time; the entry stays mapped until the
	 * watchdog expires it after its keep-alive time.
	 */
	public void release(MediaCasterStreamItem mediaCaster) {
		mediaCaster.release();
	}

	/**
	 * Releases under the write lock; when shutdown is asked for and no locks remain, the entry is
	 * marked invalid and unmapped before the lock drops, so a concurrent acquire gets a fresh
	 * entry, and the caster is shut down afterwards.
	 */
	public void release(MediaCasterStreamItem mediaCaster, boolean shutdownOnRelease) {
		boolean doShutdown = false;
		lock.writeLock().lock();
		try {
			mediaCaster.release();
			if (shutdownOnRelease && mediaCaster.getLockCount() == 0) {
				doShutdown = true;
				mediaCaster.setValid(false);
				mediaCasters.remove(mediaCaster.getMediaCasterId());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.doWatchdog: " + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		if (doShutdown) {
			mediaCaster.shutdown(false);
		}

	}

	/**
	 * Removes by id only, without comparing unique ids or shutting the caster down.
	 */
	public void remove(MediaCasterStreamItem mediaCaster) {
		lock.writeLock().lock();
		try {
			mediaCasters.remove(mediaCaster.getMediaCasterId());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.doWatchdog: " + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long srcStreamId) {
		// Keys of 0 or below, such as the -1 from playerToStreamSrc for a player without a parent
		// stream, are never stored or looked up.
		if (srcStreamId <= 0)
			return null;

		String mediaCasterId = null;
		lock.readLock().lock();
		try {
			mediaCasterId = streamToMediaCaster.get(new Long(srcStreamId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.streamSrcToMediaCaster: " + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return mediaCasterId;
	}

	public void addStreamSrcToMediaCaster(long srcStreamId, String mediaCasterId) {
		if (srcStreamId <= 0)
			return;

		lock.writeLock().lock();
		try {
			streamToMediaCaster.put(new Long(srcStreamId), mediaCasterId);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.addStreamSrcToMediaCaster: " + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long srcStreamId) {
		if (srcStreamId <= 0)
			return;
		lock.writeLock().lock();
		try {
			streamToMediaCaster.remove(new Long(srcStreamId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.clearStreamSrcToMediaCaster: " + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	// Combines the client id (upper 32 bits) with the stream source id so each client's stream gets its own key
	private long playerToStreamSrc(IMediaStreamPlay player) {
		// Stays -1 when the player or its parent stream is missing; for example client id 3 with
		// source 7 gives 3 * 2^32 + 7 = 12884901895.
		long srcStreamId = -1;
		if (player != null) {
			IMediaStream pStream = player.getParent();
			if (pStream != null) {
				srcStreamId = pStream.getSrc();
				IClient client = pStream.getClient();
				if (client != null) {
					int clientId = client.getClientId();
					srcStreamId += (((long) clientId) << 32);
				}
			}
		}
		return srcStreamId;
	}

	/**
	 * A null on either side counts as different, so a player with no recorded caster always goes
	 * through registration.
	 */
	private boolean mediaCasterEquals(String mediaCasterId1, String mediaCasterId2) {
		if (mediaCasterId1 == null)
			return false;
		if (mediaCasterId2 == null)
			return false;
		return mediaCasterId1.equals(mediaCasterId2);
	}

	/**
	 * Acts only when the id from the player's stream differs from the one recorded for its key:
	 * the player leaves the old entry, joins the new one, creating its caster if needed, and the
	 * new id is recorded. Re-registering with an unchanged id does nothing. Looking up an old
	 * entry that is gone creates an empty one, whose unregister returns at once because it has no
	 * caster.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef) {

		long srcStreamId = playerToStreamSrc(player);

		String existingMediaCasterId = streamSrcToMediaCaster(srcStreamId);
		String mediaCasterId = getMediaCasterId(player, mediaCasterDef);
		String streamExt = player.getParent().getExt();
		String liveStreamPacketizer = player.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = player.getParent().getLiveStreamRepeater();

		if (!mediaCasterEquals(existingMediaCasterId, mediaCasterId)) {
			if (existingMediaCasterId != null) {
				MediaCasterStreamItem mediaCaster = getMediaCasterStreamItem(existingMediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCaster != null)
					mediaCaster.unregisterPlayer(player);
			}

			MediaCasterStreamItem mediaCaster = getMediaCasterStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCaster != null)
				mediaCaster.registerPlayer(player);

			addStreamSrcToMediaCaster(srcStreamId, mediaCasterId);
		}
	}

	/**
	 * Uses the id from the player's current stream rather than the recorded one, then clears the
	 * recorded key whether or not an entry was found.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef) {
		long srcStreamId = playerToStreamSrc(player);
		String mediaCasterId = getMediaCasterId(player, mediaCasterDef);
		MediaCasterStreamItem mediaCaster = getMediaCasterStreamItem(mediaCasterId, player.getParent().getExt(), mediaCasterDef, player.getParent().getLiveStreamPacketizer(), player
				.getParent().getLiveStreamRepeater());
		if (mediaCaster != null)
			mediaCaster.unregisterPlayer(player);
		clearStreamSrcToMediaCaster(srcStreamId);
	}

}
