/*
 * Holds the state of one connection on a MINA IoSession: a process-wide id, the vhost and
 * application instance it joins, what the player reported while connecting, reassembly buffers for
 * incoming data, and the streams it owns. Incoming data is parked in the left-over bytes, partial
 * functions and request objects between reads. Stream code records streams in three lists, each
 * locked on itself. disconnect() ties these together: it tells the application, closes and removes
 * every registered stream through the instance's MediaStreamMap, and then drops the client.
 */
package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class Client implements IClient
{
	/**
	 * Shared by all clients. It is raised under the Client.class lock in the constructor, so ids
	 * are unique and the first client gets 1.
	 */
	private static int lastClientId = 0;

	private int clientId = 0;
	private IVHost vhost = null;
	private IoSession session = null;
	private IApplicationInstance appInstance = null;
	private boolean connected = false;
	private ResponseFunctions respFunctions = null;
	private ClientWriteListener writeListener = new ClientWriteListener();
	private AMFObj respAMFObj = new AMFObj(3, 0);

	/**
	 * Bytes of an incomplete incoming message kept between reads; leftOverMissing is how many more
	 * bytes it still needs.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Starts at the same size the server sends with, until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = ResponseFunctions.CHUNKSIZE;
	private long mediaInBytes = 0;

	private int objectEncoding = 0;
	private String flashVer = null;
	private String pageUrl = null;
	private String referrer = null;
	private int bufferTime = 0;
	private String streamType = null;
	private FastPlaySettings fastPlaySettings = null;
	private String repeaterOriginUrl = null;
	/**
	 * Keyed by stream name. The value is the message id given at subscription and may be null.
	 */
	private Map<String, String> fcSubscriptions = new HashMap<String, String>();

	private int lastStreamId = 0;
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	public Client(IVHost vhost, IoSession session)
	{
		synchronized (Client.class)
		{
			lastClientId++;
			this.clientId = lastClientId;
		}
		this.vhost = vhost;
		this.session = session;
		this.respFunctions = new ResponseFunctions(this);
	}

	public static void decodeS(String key)
	{
		// no licence data exists: no key is accepted
	}

	public int getClientId()
	{
		return clientId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IoSession getIoSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	/**
	 * Fixed at ResponseFunctions.CHUNKSIZE and independent of receiveChunkSize.
	 */
	public int getSendChunkSize()
	{
		return ResponseFunctions.CHUNKSIZE;
	}

	public int getMaximumSetBufferTime()
	{
		return 0;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
	}

	public int getProtocol()
	{
		return 0;
	}

	public String getUri()
	{
		// Application name and instance name joined by "/", for example "live/_definst_". Null
		// before setAppInstance.
		return appInstance == null ? null : appInstance.getApplication().getName() + "/" + appInstance.getName();
	}

	/**
	 * Returns 1, 0 or -1 as the player's flashVer is above, equal to or below version, compared
	 * part by part. With no flashVer the result is -1.
	 */
	public int testFlashVersion(int[] version)
	{
		if (flashVer == null)
			return -1;
		// Leading non-digits are stripped and the rest is split on non-digit runs. For example,
		// "WIN 10,1,85,3" gives [10,1,85,3]; against {10,2}, 10 equals 10 and then 1 is below 2,
		// so the result is -1.
		String[] parts = flashVer.replaceAll("^[^0-9]*", "").split("[^0-9]+");
		for (int i = 0; i < version.length; i++)
		{
			// Parts the player did not give count as 0, so "10" against {10,0,0} returns 0.
			int part = i < parts.length && parts[i].length() > 0 ? Integer.parseInt(parts[i]) : 0;
			if (part != version[i])
				return part > version[i] ? 1 : -1;
		}
		return 0;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public AMFObj getRespAMFObj()
	{
		return respAMFObj;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	public void setLeftOverData(byte[] buffer, int offset, int len, int missing)
	{
		// Copies the bytes, so the caller may reuse its buffer after the call.
		leftOverData = new byte[len];
		System.arraycopy(buffer, offset, leftOverData, 0, len);
		leftOverMissing = missing;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer chunkId, RequestFunction function)
	{
		partialFunctions.put(chunkId, function);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public synchronized void incrementMediaInBytes(long bytes)
	{
		mediaInBytes += bytes;
	}

	public void handlePingResult(int timecode, boolean isResponse)
	{
		WMSLoggerFactory.getLogger(Client.class).debug("Client.handlePingResult[" + clientId + "]: " + timecode);
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getLiveStreamPacketizerList()
	{
		// Reads the field once, so a concurrent setAppInstance(null) cannot slip in between the
		// null check and the call.
		IApplicationInstance appInstance = this.appInstance;
		return appInstance == null ? null : appInstance.getLiveStreamPacketizerList();
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	public void fcSubscribe(String streamName, String messageId)
	{
		synchronized (fcSubscriptions)
		{
			// Subscribing the same name again replaces its message id.
			fcSubscriptions.put(streamName, messageId);
		}
	}

	public void fcUnSubscribe(String streamName)
	{
		synchronized (fcSubscriptions)
		{
			fcSubscriptions.remove(streamName);
		}
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	public Map getStreamCache()
	{
		return streamCache;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			// Adding a stream that is already listed does nothing. The same holds for playStreams
			// and publishStreams.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public void addPlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			if (!playStreams.contains(stream))
				playStreams.add(stream);
		}
	}

	public void removePlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			playStreams.remove(stream);
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			if (!publishStreams.contains(stream))
				publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	/**
	 * Ends what a stream has open: playing stops, publishing ends through the stream's own
	 * setOpen(false), which tells the players of the name. The stream itself stays until removed.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		// Locking on the stream keeps two closes of the same stream from interleaving.
		synchronized (stream)
		{
			if (stream.isPlay())
				stream.setPlay(false);
			stream.setOpen(false);
		}
	}

	/**
	 * The session is closed: every stream of the client is closed and removed, then the
	 * application instance hears of it (onDisconnect) and drops the client.
	 */
	public void disconnect()
	{
		IApplicationInstance appInstance = this.appInstance;
		// Without an application instance there is nothing to close, and connected is left as it
		// was.
		if (appInstance == null)
			return;
		// Modules hear onDisconnect before any stream is closed, so they still see the client's
		// streams.
		if (connected)
			appInstance.getModFunctions().onDisconnect(this);
		List<IMediaStream> openStreams = null;
		synchronized (streams)
		{
			// Copy taken under the lock. The loop then runs unlocked while streams are closed and
			// removed.
			openStreams = new ArrayList<IMediaStream>(streams);
		}
		MediaStreamMap streamMap = appInstance.getStreams();
		for (IMediaStream stream : openStreams)
		{
			// Each stream has its own try, so one failure is logged and the remaining streams are
			// still closed.
			try
			{
				closeOpenStream(stream);
				streamMap.removeStream(this, stream.getSrc());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error("Client.disconnect[" + clientId + "]: " + e.toString());
			}
		}
		// Only a connected client was added to the instance, so only one is removed from it.
		if (connected)
			appInstance.removeClient(this);
		connected = false;
	}
}
