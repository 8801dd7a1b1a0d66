/*
 * Holds one virtual host's configuration and its runtime registries. init reads conf/VHost.xml
 * under the given home path into pool sizes, host ports and the stream, media, packetizer and RTP
 * lists, then creates the handler and transport thread pools. shutdown later drains the
 * applications and terminates those pools, so init has to run before shutdown. getApplication
 * creates applications on first use and caches them by name, while clients, acceptors and sessions
 * live in collections that each method guards by synchronizing on the collection itself. Acceptors
 * and sessions are handed out as copies, which the port-suspend and I/O-counter methods iterate
 * without holding any lock.
 */
package com.lanteza.wms.vhost;

import java.io.File;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.w3c.dom.Element;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerList;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ServerUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

public class VHost implements IVHost
{
	private String name = null;
	private String homePath = null;
	private Server server = null;
	private int connectionLimit = 0;
	private boolean shuttingDown = false;
	/**
	 * The default sizes of 16 stay in effect when the config gives no PoolSize, because init
	 * passes the current value as the fallback text, and also when loading fails before these
	 * values are read.
	 */
	private int coreHandlerPoolSize = 16;
	private int coreTransportPoolSize = 16;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private IdleWorkers idleWorkers = new IdleWorkers(100);
	private HostPortList hostPortsList = new HostPortList();
	/**
	 * Each value map holds the acceptor under the key "acceptor" and its handler under "handler";
	 * suspendAllHostPorts and unbindAllHostPorts read only the acceptor.
	 */
	private Map<HostPort, Map<String, Object>> acceptors = new HashMap<HostPort, Map<String, Object>>();
	private List<IoSession> sessions = new ArrayList<IoSession>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private boolean startStartupStreams = false;
	private boolean suspended = false;
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private MediaCasterConnection mediaCasterConnection = new MediaCasterConnection();
	private RTPPacketizerList rtpPacketizerList = new RTPPacketizerList();
	private RTPDePacketizerList rtpDePacketizerList = new RTPDePacketizerList();
	private RTPContext rtpContext = new RTPContext(this);
	private Map<String, Application> applications = new HashMap<String, Application>();
	/**
	 * shutdown holds the write lock while it empties the application map and shuts each
	 * application down; the same lock is exposed through getApplicationLock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	/**
	 * Keyed by client id, so adding a client whose id is already present replaces the earlier one.
	 */
	private Map<Integer, Client> clients = new HashMap<Integer, Client>();

	public VHost(String name)
	{
		this.name = name;
	}

	public void init(String homePath)
	{
		this.homePath = homePath;
		String configFile = homePath + File.separatorChar + "conf" + File.separatorChar + "VHost.xml";
		try
		{
			// Any exception from here on, such as a missing or malformed file or a non-numeric
			// PoolSize, is logged and skips the remaining loads, but the thread pools below are
			// still created.
			Element vhostElem = ServerUtils.getElement(ServerUtils.loadXML(new File(configFile).toURI().toString()), "VHost");
			coreHandlerPoolSize = Integer.parseInt(ServerUtils.getText(ServerUtils.getElement(vhostElem, "HandlerThreadPool"), "PoolSize", coreHandlerPoolSize + ""));
			coreTransportPoolSize = Integer.parseInt(ServerUtils.getText(ServerUtils.getElement(vhostElem, "TransportThreadPool"), "PoolSize", coreTransportPoolSize + ""));
			for (Element hostPortElem : ServerUtils.getElements(ServerUtils.getElement(vhostElem, "HostPortList"), "HostPort"))
				hostPortsList.add(ServerUtils.loadHostPort(hostPortElem));
			streamTypes.load(ServerUtils.getElement(vhostElem, "StreamTypes"));
			mediaReaders.load(ServerUtils.getElement(vhostElem, "MediaReaders"));
			mediaWriters.load(ServerUtils.getElement(vhostElem, "MediaWriters"));
			liveStreamPacketizerList.load(ServerUtils.getElement(vhostElem, "LiveStreamPacketizers"));
			httpStreamerList.load(ServerUtils.getElement(vhostElem, "HTTPStreamers"));
			mediaCasterList.load(ServerUtils.getElement(vhostElem, "MediaCasters"));
			// The RTP element is looked up three times: once for the shared RTP context and once
			// each for its Packetizers and DePacketizers children.
			rtpContext.load(ServerUtils.getElement(vhostElem, "RTP"));
			rtpPacketizerList.load(ServerUtils.getElement(ServerUtils.getElement(vhostElem, "RTP"), "Packetizers"));
			rtpDePacketizerList.load(ServerUtils.getElement(ServerUtils.getElement(vhostElem, "RTP"), "DePacketizers"));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.init[" + configFile + "]: " + e.toString());
		}
		// The pools are created outside the try, so the pool getters return initialized pools even
		// after a failed config load.
		handlerThreadPool = new ThreadPool(this, "VHostHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(this, "VHostTransport");
		transportThreadPool.init(coreTransportPoolSize);
	}

	public void shutdown()
	{
		List<Application> appList = null;
		applicationLock.writeLock().lock();
		try
		{
			// The map is copied and cleared while its monitor is held, and each application is
			// then shut down from the copy, so the applications' own shutdown runs without that
			// monitor held.
			synchronized (applications)
			{
				appList = new ArrayList<Application>(applications.values());
				applications.clear();
			}
			for (Application application : appList)
				application.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.shutdown: " + e.toString());
		}
		finally
		{
			// Released in finally, even when an application's shutdown throws, and before the
			// thread pools and idle workers are terminated.
			applicationLock.writeLock().unlock();
		}
		handlerThreadPool.terminate();
		transportThreadPool.terminate();
		idleWorkers.terminate();
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public void setServer(Server server)
	{
		this.server = server;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	public IdleWorkers getIdleWorkers()
	{
		return idleWorkers;
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public RTPPacketizerList getRTPPacketizerList()
	{
		return rtpPacketizerList;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public RTPDePacketizerList getRTPDePacketizerList()
	{
		return rtpDePacketizerList;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	/**
	 * Returns the same pool as getHandlerThreadPool.
	 */
	public ThreadPool getThreadPool()
	{
		return handlerThreadPool;
	}

	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public IApplication getApplication(String appName)
	{
		// Null, empty, "." and ".." names and any name holding a slash or backslash are rejected,
		// so the name is always a single entry directly under the applications directory.
		if (appName == null || appName.length() == 0 || appName.equals(".") || appName.equals("..") || appName.indexOf('/') >= 0 || appName.indexOf('\\') >= 0)
			return null;
		// Lookup and creation happen under the map's monitor, so concurrent first calls for one
		// name receive the same Application.
		synchronized (applications)
		{
			Application application = applications.get(appName);
			if (application == null)
			{
				// An application exists only if its directory is present; for example "live" needs
				// homePath/applications/live and is configured from
				// homePath/conf/live/Application.xml.
				File appDir = new File(homePath + File.separatorChar + "applications" + File.separatorChar + appName);
				if (!appDir.isDirectory())
					return null;
				application = new Application(this, appName, homePath + File.separatorChar + "conf" + File.separatorChar + appName + File.separatorChar + "Application.xml");
				applications.put(appName, application);
			}
			return application;
		}
	}

	public void addClient(Client client)
	{
		synchronized (clients)
		{
			clients.put(client.getClientId(), client);
		}
	}

	public void removeClient(int clientId)
	{
		Client client = null;
		synchronized (clients)
		{
			// The client is removed under the lock, but its session is closed after the lock is
			// released; an unknown id does nothing.
			client = clients.remove(clientId);
		}
		if (client != null)
			client.getIoSession().close();
	}

	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandler handler)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("acceptor", acceptor);
		map.put("handler", handler);
		synchronized (acceptors)
		{
			// Registering the same HostPort again replaces its earlier acceptor and handler.
			acceptors.put(hostPort, map);
		}
	}

	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			acceptors.remove(hostPort);
		}
	}

	public Map<HostPort, Map<String, Object>> getAcceptors()
	{
		synchronized (acceptors)
		{
			// The copy is shallow: callers get their own outer map, but the inner acceptor and
			// handler maps are the ones stored here.
			return new HashMap<HostPort, Map<String, Object>>(acceptors);
		}
	}

	public void addSession(IoSession session)
	{
		synchronized (sessions)
		{
			sessions.add(session);
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized (sessions)
		{
			sessions.remove(session);
		}
	}

	public List<IoSession> getSessions()
	{
		synchronized (sessions)
		{
			// Returning a copy lets callers iterate over or close sessions while other threads add
			// and remove them.
			return new ArrayList<IoSession>(sessions);
		}
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		// A connection type of -1 means no filter, so every session is counted.
		return updateIOPerformance(-1);
	}

	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		for (IoSession session : getSessions())
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute("wmsSessionInfo");
			// With a non-negative type, a session counts only if its "wmsSessionInfo" attribute
			// has a connection holder of exactly that type; sessions lacking the attribute or the
			// holder are skipped.
			if (connectionType >= 0 && (sessionInfo == null || sessionInfo.getConnectionHolder() == null || sessionInfo.getConnectionHolder().getConnectionType() != connectionType))
				continue;
			// Messages and bytes, both read and written, are summed across the matching sessions
			// into one fresh counter.
			counter.add(session.getReadMessages(), session.getWrittenMessages(), session.getReadBytes(), session.getWrittenBytes());
		}
		return counter;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void suspendAllHostPorts()
	{
		for (Map<String, Object> map : getAcceptors().values())
		{
			IoAcceptor acceptor = (IoAcceptor) map.get("acceptor");
			// Only the listening addresses are unbound here; sessions that are already open stay
			// connected.
			for (SocketAddress address : acceptor.getManagedServiceAddresses())
				acceptor.unbind(address);
		}
		// No method in this class sets suspended back to false.
		suspended = true;
	}

	public void unbindAllHostPorts()
	{
		for (Map<String, Object> map : getAcceptors().values())
			((IoAcceptor) map.get("acceptor")).unbindAll();
		// Unlike suspendAllHostPorts, this also closes every open session, taken from a snapshot
		// of the session list.
		for (IoSession session : getSessions())
			session.close();
		suspended = true;
	}

	public void startWinMedia()
	{
	}

	public void stopWinMedia()
	{
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void startStartupStreams()
	{
	}
}
