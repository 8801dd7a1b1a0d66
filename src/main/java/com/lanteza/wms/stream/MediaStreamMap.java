/*
 * Keeps an application instance's registry of media streams and live stream packetizers. Streams
 * live in one map keyed by a 64-bit index: the owning client or connection id fills the high 32
 * bits and the per-owner stream id the low bits. A second map ties publish names to streams, and
 * each map has its own read/write lock. Streams are created on demand through MediaStreamFactory
 * and announced to module functions and registered listeners; on removal they are announced, shut
 * down and then unregistered from their owner. Publish and unpublish events fan out as onStatus
 * messages queued on every connected client playing the same name, while name groups and
 * packetizers are kept in side tables.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lookups read or copy under a read lock and release it before calling into streams, factories or
 * listeners; every lock and unlock pair sits in try/finally, so a thrown exception is only logged
 * and the lock is still released.
 */
public class MediaStreamMap
{
	public static final int MAXSTREAMINDEX = 65536;
	
	/**
	 * Keyed by (owner id << 32) + stream id, or by the bare stream id for streams without an
	 * owner; a key mapped to null is a slot reserved by getNextStreamIndex that has no stream yet.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Publish name to stream, guarded by streamNamesLock; a later setStreamName for the same name
	 * replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	
	/**
	 * Stream name to every group that lists the name; created lazily by initNameGroups and, like
	 * nameGroups, only touched under streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Registered groups in insertion order; nameGroupFind scans it linearly, comparing by
	 * toHashString or by id.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	
	protected int nameGroupId = 1;
	
	/**
	 * Guards streams only, while streamNamesLock guards streamNames and the name-group tables; no
	 * method here takes both at once.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods iterate a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Counter behind the ownerless getNextStreamIndex(); only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Keyed by packetizerName|appName and guarded by synchronizing on this map, which
	 * getLiveStreamPacketizerLock hands out to callers.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the published names, so callers may iterate while streams publish or
	 * unpublish.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			ret = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getPublishStreamNames[read]: " + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Values are copied under the read lock and filtered outside it, so the lock is held only for
	 * the copy.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try
		{
			ret.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStreams: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		
		// make sure not to pass NULL to the caller
		for(int i = ret.size() - 1; i >= 0; i--)
		{
			if (ret.get(i) == null)
				ret.remove(i);
		}
		
		return ret;
	}

	public IMediaStream getStream(IClient client, int streamId)
	{
		return getStream(client, streamId, false);
	}
	
	/**
	 * Looks up or creates a stream keyed by the bare streamId with no owner bits, the same key
	 * space used by getNextStreamIndex(). A missing entry, including a reserved null slot, is
	 * replaced by a new stream of streamType, and only that creation path fires onStreamCreate and
	 * the create listeners.
	 */
	public IMediaStream getStreamClientless(int streamId, String streamType)
	{
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStreamClientless[read]: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null)
		{
			// The stream is built outside any lock; only the put below takes the write lock.
			stream = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStreamClientless[write]: " + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
	}

	/**
	 * Looks up the stream for a client's stream id and, when force is set and nothing is found,
	 * creates and registers one. Example: client id 3 and stream id 5 give index 3 << 32 + 5 =
	 * 12884901893.
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean force)
	{
		IMediaStream stream = null;

		long index = streamId;
		if (client != null)
			index = ((long) client.getClientId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
			// Without force, the client's stream cache entry replaces the map result read just
			// above, so a stream present in the map but missing from the cache comes back null.
			if (!force)
			{
				Map streamCache = ((Client) client).getStreamCache();
				synchronized(streamCache)
				{
					stream = (IMediaStream)streamCache.get(new Long(index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[read]: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Returns whatever was found, even null, unless force is set and nothing was found.
		if (!(stream == null && force))
			return stream;

		// The client's stream type selects the factory implementation, falling back to default
		// when there is no client or it reports none.
		String streamType = "default";
		if(client != null)
		{
			String s = client.getStreamType();
			if (s != null)
				streamType = s;
		}
		stream = MediaStreamFactory.createStream(streamType, this, streamId);

		streamLock.writeLock().lock();
		try
		{
			streams.put(new Long(index), stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[write]: " + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Owner wiring happens after the map insert. Buffer time and packetizer list are copied
		// from the client, the stream is registered with and bound to the client, and the client's
		// cache gets the same index so later non-forced lookups find it.
		if (client != null)
		{
			stream.setBufferTime(client.getBufferTime());
			stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());

			((Client) client).registerStream(stream);
			stream.setClient(client);
			
			
			Map streamCache = ((Client) client).getStreamCache();
			synchronized(streamCache)
			{
				streamCache.put(new Long(index), stream);
			}
		}
		// Modules are told before the registered listeners, and both run after the stream is
		// already visible in the map.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}
		return stream;
	}

	public IMediaStream getStream(INetConnection netConnection, int streamId)
	{
		return getStream(netConnection, streamId, false);
	}	

	/**
	 * Same lookup-or-create flow as the client variant, but keyed on the net connection id and
	 * without a per-owner cache; with a null connection the key is the bare streamId.
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamId, boolean force)
	{
		IMediaStream stream = null;

		long index = streamId;
		if (netConnection != null)
			index = ((long) netConnection.getNetConnectionId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[read]: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (!(stream == null && force))
			return stream;

		if (netConnection != null)
		{
			String streamType = "default";
			String s = netConnection.getStreamType();
			if (s != null)
				streamType = s;
			stream = MediaStreamFactory.createStream(streamType, this, streamId);
		}
		else
		{
			// With no connection, a stream class is loaded by name through reflection; if loading
			// or instantiation fails, the method logs and returns null without touching the map.
			try
			{
				Class<?> dc = Class.forName("com.lanteza.wms.debugger.MediaStreamDebug");
				if (dc != null)
				{
					stream = (IMediaStream)dc.newInstance();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.getStream[debug]: " + e.toString());
				return null;
			}
			// No factory is involved here, so the stream id is set directly as the stream's src.
			stream.setSrc(streamId);
		}

		streamLock.writeLock().lock();
		try
		{
			streams.put(new Long(index), stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[write]: " + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (netConnection != null)
			netConnection.registerStream(stream);

		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Finds the stream registered under a publish name, or null.
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[read]: " + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}

	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.setStreamName[write]: " + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the name whatever stream it maps to; the two-argument overload removes it only when
	 * the stream matches.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.clearStreamName[write]: " + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Rebuilds the map key from the stream: its src is the low part, and when it has a client the
	 * client id fills the high 32 bits; a stream with no client yields just its src.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long index = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			index = ((long) client.getClientId() << 32) + index;
		return index;
	}

	/**
	 * The name is unmapped only when it still points at this stream, so a stream releasing a name
	 * that another stream has since taken leaves the newer mapping in place. Example: if the name
	 * maps to index 12884901893 and the caller passes a stream at 12884901894, nothing is removed.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Reading and removing under the same write lock keeps the check and the remove
			// atomic.
			IMediaStream namedStream = streamNames.get(name);
			if (namedStream == null)
				return;
			long index1 = streamToIndex(stream);
			long index2 = streamToIndex(namedStream);
			if (index1 == index2)
			{
				streamNames.remove(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.clearStreamName[write]: " + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Reserves the first free stream index (starting at 1) for the given connection.
	 */
	public int getNextStreamIndex(INetConnection client)
	{
		// Probes ids 1, 2, 3 and so on for this connection and claims the first index absent from
		// the map by storing a null placeholder, so the search grows with the number of streams
		// the connection holds. The read-locked check cheaply skips taken ids; the write-locked
		// recheck is needed because another thread may claim the same id between the two locks.
		for (int i = 1;; i++)
		{
			long index = ((long) client.getNetConnectionId() << 32) + i;
			Long lindex = new Long(index);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(lindex))
					lindex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[read]: " + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (lindex == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// This is the recheck under the write lock; on a lost race lindex becomes null and
				// the loop moves on to the next id.
				if (streams.containsKey(lindex))
					lindex = null;
				else
					streams.put(lindex, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[write]: " + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (lindex != null)
				return i;
		}
	}

	/**
	 * Reserves the first free stream index (starting at 1) for the given client.
	 */
	public int getNextStreamIndex(IClient client)
	{
		// Same two-phase reservation as the net connection overload, keyed on the client id.
		for (int i = 1;; i++)
		{
			long index = ((long) client.getClientId() << 32) + i;
			Long lindex = new Long(index);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(lindex))
					lindex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[read]: " + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (lindex == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(lindex))
					lindex = null;
				else
					streams.put(lindex, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[write]: " + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (lindex != null)
				return i;
		}
	}

	/**
	 * Reserves the next free clientless stream index in the range 1..0xffff.
	 */
	public int getNextStreamIndex()
	{
		// Draws ids from the shared counter instead of scanning from 1, wrapping every 65536
		// draws, and never hands out 0. Example: the 65536th draw masks to 0 and is skipped, the
		// 65537th gives 1, and if 1 is still in use the loop draws again.
		for (;;)
		{
			int id = (int)(nextStreamId.incrementAndGet() & 0xffff);
			if (id == 0)
				continue;

			Long lindex = new Long(id);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(lindex))
					lindex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[read]: " + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (lindex == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(lindex))
					lindex = null;
				else
					streams.put(lindex, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[write]: " + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (lindex != null)
				return id;
		}
	}

	/**
	 * Counts every key, including reserved slots whose value is still null.
	 */
	public int getCount()
	{
		int streamCount = 0;
		
		streamLock.readLock().lock();
		try
		{
			streamCount = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getCount: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return streamCount;
	}

	/**
	 * Removes by the composite index, so netConnection must not be null.
	 */
	public void removeStream(INetConnection netConnection, int streamId)
	{
		long index = ((long) netConnection.getNetConnectionId() << 32) + streamId;
		removeStreamInternal(index, "netConnection");
	}

	/**
	 * Drops the client's cache entry first, so a non-forced getStream for this index stops
	 * returning it, then removes the stream from the map.
	 */
	public void removeStream(IClient client, int streamId)
	{
		long index = ((long) client.getClientId() << 32) + streamId;
		
		Map streamCache = ((Client) client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(index));
		}
		removeStreamInternal(index, "client");
	}

	/**
	 * Ownerless streams are keyed by the bare stream id.
	 */
	public void removeStream(int streamId)
	{
		removeStreamInternal(streamId, "clientless");
	}

	/**
	 * Order matters here. Modules and listeners hear of the destroy and the stream is shut down
	 * while it is still in the map. The key is then removed even if no stream was found, which
	 * also clears a reserved null slot, and only after that is the stream detached from its client
	 * and net connection.
	 */
	private void removeStreamInternal(long index, String source)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			if(appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("MediaStreamMap.removeStreamInternal[read]: Stream index not found["+source+"]: " + index);
		}

		streamLock.writeLock().lock();
		try
		{
			streams.remove(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeStreamInternal[write]: " + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (stream != null)
		{
			// The stream's client is cast to Client for unregistering and for the play and publish
			// list cleanup.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(stream);
			}

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, "stream", "destroy", 200, stream.getSrc() + "");
		}
	}

	/**
	 * Without an application instance, fixed placeholder names are returned in place of instance
	 * values.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return "client2server";
	}
	
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return "client2server";
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Unpublish notices go out only if the name still maps to this very stream, compared by
	 * composite index, so a stream that lost its name to a newer publisher does not disturb that
	 * publisher's players.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean doit = false;
		String streamName = stream.getName();

		IMediaStream origStream = null;

		streamNamesLock.readLock().lock();
		try
		{
			origStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.notifyPlayUnpublish[read]: " + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if (origStream != null)
		{
			long index1 = streamToIndex(origStream);
			long index2 = streamToIndex(stream);
			if (index1 == index2)
			{
				doit = true;
			}
		}
		if (doit)
			notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Copies all values under the read lock and filters outside it to keep the lock short;
	 * reserved null slots, non-play streams and streams with other names are skipped, and names
	 * are compared with equals, so case matters.
	 */
	private List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();

		List<IMediaStream> streamsList = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try
		{
			streamsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getPlayStreamsByName: " + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		for (IMediaStream stream : streamsList)
		{
			if (stream == null || !stream.isPlay() || !stream.getName().equals(streamName))
				continue;
			
			ret.add(stream);
		}
		
		streamsList.clear();
		streamsList = null;
		
		return ret;
	}
	
	/**
	 * For each player of the name, resets its player without lookup, then, for connected clients
	 * only, queues a status message with code NetStream.Play.UnpublishNotify on the client's
	 * response list. The player reset also happens for streams with no client or a disconnected
	 * one.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> streamList = getPlayStreamsByName(streamName);
		
		for (IMediaStream playingStream : streamList)
		{
			IMediaStreamPlay play = playingStream.getPlayer();
			if (play != null)
				play.resetNoLookup();

			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			// Read before the connection check and sent as a number in the message body.
			double clientId = client.getClientId();
			if (!client.isConnected())
				continue;

			ResponseFunction rf = new ResponseFunction(client, playingStream.getRespAMFDataObj());
			rf.createDefaultMessage("onStatus", 0);
			rf.setSrc(playingStream.getSrc());

			AMFDataObj bi = new AMFDataObj();

			bi.put("level", new AMFDataItem("status"));
			bi.put("code", new AMFDataItem("NetStream.Play.UnpublishNotify"));
			bi.put("description", new AMFDataItem(streamName + " is now unpublished."));
			bi.put("clientid", new AMFDataItem(clientId));
			rf.addBody(bi);

			((Client) client).getRespFunctions().add(rf);
		}		
	}
	
	/**
	 * Returns the lowest object encoding among clients playing the stream's name, using -1 as the
	 * nothing-seen marker and 0 when nobody plays. Example: players with encodings 3 and 0 yield
	 * 0, and no players also yield 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		List<IMediaStream> streamList = getPlayStreamsByName(stream.getName());
		
		int curOE = -1;
		for (IMediaStream playingStream : streamList)
		{
			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			int oe = client.getObjectEncoding();
			if (curOE == -1)
				curOE = oe;
			else if (oe < curOE)
				curOE = oe;
		}
		if (curOE == -1)
			curOE = 0;
		
		return curOE;
	}

	/**
	 * Queues one data message per connected client playing the stream's name, each carrying the
	 * same buffer, the player's src and the given timecode.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long deltime, ByteBuffer dstBuffer, int contentType)
	{
		List<IMediaStream> streamList = getPlayStreamsByName(stream.getName());
		
		for (IMediaStream playingStream : streamList)
		{
			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			if (!client.isConnected())
				continue;

			ResponseFunction rf = new ResponseFunction(client, playingStream.getRespAMFDataObj());
			rf.createBroadcastMessage(dstBuffer);
			rf.setSrc(playingStream.getSrc());
			rf.setTimecode(deltime);
			// 18: AMF0 data message, 15: AMF3 data message
			rf.setType((contentType == 0 ? 18 : 15));

			((Client) client).getRespFunctions().add(rf);
		}
	}

	/**
	 * Mirrors notifyPlayUnpublish(String), but resets each player with reset(true) and sends
	 * NetStream.Play.PublishNotify naming the publishing stream.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> streamList = getPlayStreamsByName(stream.getName());
		
		for (IMediaStream playingStream : streamList)
		{
			IMediaStreamPlay play = playingStream.getPlayer();
			if (play != null)
				play.reset(true);

			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (!client.isConnected())
				continue;

			ResponseFunction rf = new ResponseFunction(client, playingStream.getRespAMFDataObj());
			rf.createDefaultMessage("onStatus", 0);
			rf.setSrc(playingStream.getSrc());

			AMFDataObj bi = new AMFDataObj();

			bi.put("level", new AMFDataItem("status"));
			bi.put("code", new AMFDataItem("NetStream.Play.PublishNotify"));
			bi.put("description", new AMFDataItem(stream.getName() + " is now published."));
			bi.put("clientid", new AMFDataItem(clientId));
			rf.addBody(bi);

			((Client) client).getRespFunctions().add(rf);
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify l)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(l);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify l)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(l);
		}
	}

	/**
	 * Listeners are called on a copy taken under the list lock, so a listener may add or remove
	 * listeners during its callback and the lock is not held while they run.
	 */
	public void notifyMediaStreamCreate(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> notifyCopy = null;
		synchronized (mediaStreamListeners)
		{
			notifyCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify l : notifyCopy)
		{
			l.onMediaStreamCreate(mediaStream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> notifyCopy = null;
		synchronized (mediaStreamListeners)
		{
			notifyCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify l : notifyCopy)
		{
			l.onMediaStreamDestroy(mediaStream);
		}
	}

	/**
	 * Example: packetizer p1 in app live gives the id p1|live.
	 */
	private String getLiveStreamPacketizerID(String appName, String packetizerName)
	{
		return packetizerName + "|" + appName;
	}
	
	/**
	 * Selects ids ending in |appName from a key snapshot taken under the map lock.
	 */
	private List<String> getLiveStreamPacketizerIDs(String appName)
	{
		List<String> ret = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>();
		synchronized(this.liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		
		String prefix = "|" + appName ;
		for (String key : keys)
		{
			if (key.endsWith(prefix))
				ret.add(key);
		}
		
		return ret;
	}
	
	/**
	 * Removes each packetizer of the app; the packetizer name is the text before the first bar of
	 * the id, which the two-argument overload turns back into the same id.
	 */
	public void removeLiveStreamPacketizer(String appName)
	{
		List<String> idList = getLiveStreamPacketizerIDs(appName);
		for (String id : idList)
		{
			int p = id.indexOf("|");
			if (p < 0)
				continue;
			
			String packetizerName = id.substring(0, p);
			removeLiveStreamPacketizer(appName, packetizerName);
		}
	}

	/**
	 * Only the caller that actually removes the entry tears it down. It notifies the application
	 * instance, shuts the packetizer down and returns a positive numeric id to the server id
	 * generator. Returns the removed packetizer, or null.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String appName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		
		String packetizerId = getLiveStreamPacketizerID(appName, packetizerName);
		
		synchronized(this.liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.remove(packetizerId);
		}

		if (packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);
			packetizer.shutdown();
			int liveStreamPacketizerId = packetizer.getLiveStreamPacketizerId();
			if (liveStreamPacketizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			WMSLoggerFactory.getLogger(null).info("MediaStreamMap.removeLiveStreamPacketizer["+appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+appName+"]: Destroy live stream packetizer: " + packetizerName);
		}			
		
		return packetizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for this name and app, creating it from the virtual host's definition
	 * when doCreate is set. Construction and id allocation happen outside the lock; the map is
	 * then rechecked under the lock, and if another thread stored one first, that instance is used
	 * and the new id is released. Lookup or construction failures are logged and leave null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String appName, String packetizerName, boolean doCreate)
	{
		ILiveStreamPacketizer packetizer = null;
		boolean doInit = false;
		
		LiveStreamPacketizerItem liveStreamPacketizerDef = null;
		
		IApplicationInstance appInstance = getAppInstance();
		
		String packetizerId = getLiveStreamPacketizerID(appName, packetizerName);
		synchronized(this.liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(packetizerId);
		}

		if ((packetizer == null) && doCreate)
		{
			try
			{
				liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamPacketizerDef == null)
					WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getLiveStreamPacketizer: Can't find LiveStreamPacketizerItem: " + packetizerName + ":" + appName);
				else
				{
					String baseClassName = liveStreamPacketizerDef.getBaseClass();
					Class<?> c = Class.forName(baseClassName);
					if (c == null)
						WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getLiveStreamPacketizer: Error instantiating LiveStreamPacketizerItem["+packetizerName+":" + appName + "]: " + baseClassName);
					else
					{
						packetizer = (ILiveStreamPacketizer)c.newInstance();
						
						// The id is taken before locking and is released below if this instance
						// loses the race.
						int packetizerInt = Server.getInstance().getClientIdGenerator().getNextId();
						
						synchronized(this.liveStreamPacketizers)
						{
							ILiveStreamPacketizer tmp = liveStreamPacketizers.get(packetizerId);
							if (tmp == null)
							{
								liveStreamPacketizers.put(packetizerId, packetizer);
								packetizer.setLiveStreamPacketizerId(packetizerInt);
								doInit=true;
							}
							else
							{
								packetizer = tmp;
								Server.getInstance().getClientIdGenerator().releaseId(packetizerInt);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getLiveStreamPacketizer: Error instantiating LiveStreamPacketizerItem["+packetizerName+":" + appName + "]: " + ex.toString());
			}
		}

		// doInit is set only by the thread whose instance was stored, so the create notice, init
		// and init notice run once per stored packetizer and outside the lock.
		if (doInit && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer,appName);
			packetizer.init(appName,packetizerName,appInstance,liveStreamPacketizerDef);
			appInstance.notifyLiveStreamPacketizerInit(packetizer,appName);
			WMSLoggerFactory.getLogger(null).info("MediaStreamMap.getLiveStreamPacketizer: Create live stream packetizer: " + packetizerName + ":" + appName);
		}			
		
		return packetizer;
	}
	
	/**
	 * Callers hold the write lock of streamNamesLock; both tables stay null until the first add or
	 * remove of a group.
	 */
	private void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Matches by toHashString, so a group whose content equals a registered one finds the
	 * registered instance.
	 */
	private MediaStreamMapGroup nameGroupFind(MediaStreamMapGroup groupFind)
	{
		MediaStreamMapGroup ret = null;

		if (nameGroups == null)
			return ret;

		String groupFindHashString = groupFind.toHashString();
		
		for (MediaStreamMapGroup group : nameGroups)
		{
			if (groupFindHashString.equals(group.toHashString()))
			{
				ret = group;
				break;
			}
		}
		return ret;
	}

	private MediaStreamMapGroup nameGroupFind(int findId)
	{
		MediaStreamMapGroup ret = null;

		if (nameGroups == null)
			return ret;

		for (MediaStreamMapGroup group : nameGroups)
		{
			if (findId == group.getId())
			{
				ret = group;
				break;
			}
		}
		return ret;
	}

	/**
	 * Registers the group unless an equal one by toHashString exists, and returns whichever
	 * instance is registered, so callers should keep the returned group; each of its names is
	 * indexed in streamNameToGroup.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup newGroup)
	{
		MediaStreamMapGroup ret = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			ret = nameGroupFind(newGroup);
			if (ret == null)
			{
				ret = newGroup;
				nameGroups.add(newGroup);
				for(String name : newGroup.getNames())
				{
					Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
					if (groups == null)
					{
						groups = new HashSet<MediaStreamMapGroup>();
						streamNameToGroup.put(name, groups);
					}
					groups.add(newGroup);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.addNameGroup[write]: " + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return ret;
	}

	/**
	 * The caller holds the write lock; name sets that become empty are removed, so the index never
	 * keeps empty entries.
	 */
	private void removeNameGroupInternal(MediaStreamMapGroup ret)
	{
		nameGroups.remove(ret);
		for(String name : ret.getNames())
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
			if (groups == null)
				continue;
			
			groups.remove(ret);
			if (groups.size() <= 0)
			{
				streamNameToGroup.remove(name);
			}
		}
	}
	
	
	/**
	 * Returns the removed group, or null if no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup ret = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			ret = nameGroupFind(id);
			if (ret != null)
			{
				removeNameGroupInternal(ret);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeNameGroup[write]: " + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Finds the registered group by toHashString, so an equal but distinct instance removes the
	 * stored one, which is what gets returned.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup remGroup)
	{
		MediaStreamMapGroup ret = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			ret = nameGroupFind(remGroup);
			if (ret != null)
			{
				removeNameGroupInternal(ret);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeNameGroup[write]: " + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Returns a copy, or null until a group has first been added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				ret = new HashSet<MediaStreamMapGroup>();
				ret.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNameGroups[read]: " + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Returns a copy of the groups that name streamName, or null if there are none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> tret = streamNameToGroup.get(streamName);
				if (tret != null)
				{
					ret = new HashSet<MediaStreamMapGroup>();
					ret.addAll(tret);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNameGroups[read]: " + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Returns the union of the names of every group that contains streamName, filled by each
	 * group's addNamesToSet; null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					if (ret == null)
						ret = new HashSet<String>();
					for (MediaStreamMapGroup group : groups)
					{
						group.addNamesToSet(ret);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNameGroupStreamNames[read]: " + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return ret;
	}

}
