/*
 * One running instance of an application: init reads its XML config into settings and property
 * maps, resolves the storage and key directories against the vhost home, registers module methods
 * as handlers, then starts a daemon timer that runs the media caster watchdog every second.
 * shutdown cancels that timer, shuts down the media casters and then notifies the modules.
 * Connected clients, play streams grouped by name and play RTP sessions are kept in separate
 * collections, each guarded by its own lock. The notify methods only write log lines.
 */
package com.lanteza.wms.application;

import java.io.File;
import java.net.DatagramSocket;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

public class ApplicationInstance implements IApplicationInstance
{
	/**
	 * Milliseconds used both as the watchdog's first delay and as its repeat period.
	 */
	public static final int WATCHDOGPERIOD = 1000;

	private String name = null;
	private IApplication application = null;
	private IVHost vhost = null;
	private MediaStreamMap streams = null;
	private ModuleFunctions modFunctions = new ModuleFunctions();
	/**
	 * These defaults stay in effect for any setting that init fails to read.
	 */
	private String streamType = "default";
	/**
	 * Absolute paths, set by init from the configured directories; null before init.
	 */
	private String streamStoragePath = null;
	private String streamKeyPath = null;
	private WMSProperties properties = new WMSProperties();
	private String liveStreamPacketizerList = null;
	private WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private WMSProperties mediaCasterProperties = new WMSProperties();
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	private Timer watchdogTimer = null;
	private String httpStreamerList = null;
	private WMSProperties httpStreamerProperties = new WMSProperties();
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	/**
	 * Changed only while holding clientsLock's write lock; the same lock object is handed out by
	 * getClientsLockObj.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Stream name to the streams playing it, guarded by synchronizing on the map; empty lists are
	 * removed, so every key has at least one stream.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private WMSProperties rtpProperties = new WMSProperties();
	private WMSProperties streamProperties = new WMSProperties();
	private int rtpAVSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
	private int rtpMaxRTCPWaitTime = 10000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = "0.0.0.0";
	private String rtspConnectionAddressType = "IP4";
	private String rtspOriginIpAddress = "127.0.0.1";
	private String rtspOriginAddressType = "IP4";
	private int rtspMaximumPendingWriteBytes = 0;
	private int rtspSessionTimeout = 90000;
	/**
	 * Guarded by synchronizing on the list itself; registerPlayRTPSession skips duplicates, so
	 * each session is held at most once.
	 */
	private List<RTPSession> playRTPSessions = new ArrayList<RTPSession>();

	public ApplicationInstance(IApplication application, IVHost vhost, String name)
	{
		this.application = application;
		this.vhost = vhost;
		this.name = name;
		// Both maps are built here with a back-reference to this instance, so they exist even when
		// init fails.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
	}

	public void init(String configPath)
	{
		// Relative fallbacks used if the config omits or fails to supply the directories; resolved
		// against the vhost home after the try block.
		String storageDir = "content";
		String keyDir = "keys";
		try
		{
			// Any exception here, including a missing Application element, jumps to the catch
			// below, so settings read before it are kept and later ones stay at their defaults.
			Element appElem = ServerUtils.getElement(ServerUtils.loadXML(new File(configPath).toURI().toString()), "Application");
			if (appElem == null)
				throw new Exception("missing element Application");

			Element streamsElem = ServerUtils.getElement(appElem, "Streams");
			// Each read passes the field's current value as the fallback argument.
			streamType = ServerUtils.getText(streamsElem, "StreamType", streamType);
			storageDir = ServerUtils.getText(streamsElem, "StorageDir", storageDir);
			liveStreamPacketizerList = ServerUtils.getText(streamsElem, "LiveStreamPacketizers", liveStreamPacketizerList);

			ServerUtils.loadProperties(ServerUtils.getElement(ServerUtils.getElement(appElem, "LiveStreamPacketizer"), "Properties"), liveStreamPacketizerProperties);
			// Properties sections load into maps created with the instance, so their getters never
			// return null.
			ServerUtils.loadProperties(ServerUtils.getElement(appElem, "Properties"), properties);
			keyDir = ServerUtils.getText(streamsElem, "KeyDir", keyDir);
			ServerUtils.loadProperties(ServerUtils.getElement(ServerUtils.getElement(appElem, "MediaCaster"), "Properties"), mediaCasterProperties);
			httpStreamerList = ServerUtils.getText(streamsElem, "HTTPStreamers", httpStreamerList);
			ServerUtils.loadProperties(ServerUtils.getElement(ServerUtils.getElement(appElem, "HTTPStreamer"), "Properties"), httpStreamerProperties);

			rtpPublishAuthenticationMethod = ServerUtils.getText(ServerUtils.getElement(ServerUtils.getElement(appElem, "RTP"), "Authentication"), "PublishMethod", rtpPublishAuthenticationMethod);
			rtpPlayAuthenticationMethod = ServerUtils.getText(ServerUtils.getElement(ServerUtils.getElement(appElem, "RTP"), "Authentication"), "PlayMethod", rtpPlayAuthenticationMethod);

			Element rtpElem = ServerUtils.getElement(appElem, "RTP");
			ServerUtils.loadProperties(ServerUtils.getElement(rtpElem, "Properties"), rtpProperties);
			ServerUtils.loadProperties(ServerUtils.getElement(streamsElem, "Properties"), streamProperties);
			// The sync method name, senderreport when absent, is mapped to an id.
			rtpAVSyncMethod = RTPStream.avSyncNameToId(ServerUtils.getText(rtpElem, "AVSyncMethod", "senderreport"));
			// A non-numeric value makes parseInt throw, which skips every later setting and all
			// module loading.
			rtpMaxRTCPWaitTime = Integer.parseInt(ServerUtils.getText(rtpElem, "MaxRTCPWaitTime", rtpMaxRTCPWaitTime + ""));
			rtspBindIpAddress = ServerUtils.getText(rtpElem, "RTSPBindIpAddress", rtspBindIpAddress);
			rtspConnectionIpAddress = ServerUtils.getText(rtpElem, "RTSPConnectionIpAddress", rtspConnectionIpAddress);
			rtspConnectionAddressType = ServerUtils.getText(rtpElem, "RTSPConnectionAddressType", rtspConnectionAddressType);
			rtspOriginIpAddress = ServerUtils.getText(rtpElem, "RTSPOriginIpAddress", rtspOriginIpAddress);
			rtspOriginAddressType = ServerUtils.getText(rtpElem, "RTSPOriginAddressType", rtspOriginAddressType);
			rtspMaximumPendingWriteBytes = Integer.parseInt(ServerUtils.getText(rtpElem, "RTSPMaximumPendingWriteBytes", rtspMaximumPendingWriteBytes + ""));
			rtspSessionTimeout = Integer.parseInt(ServerUtils.getText(rtpElem, "RTSPSessionTimeout", rtspSessionTimeout + ""));

			// Each Module element's name and class go to loadModule; a failing module is logged
			// inside loadModule and does not stop the rest.
			for (Element moduleElem : ServerUtils.getElements(ServerUtils.getElement(appElem, "Modules"), "Module"))
				loadModule(ServerUtils.getText(moduleElem, "Name", null), ServerUtils.getText(moduleElem, "Class", null));
		}
		catch (Exception e)
		{
			// Logged, not rethrown: the instance still resolves paths, starts modules and starts
			// the watchdog.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.init[" + configPath + "]: " + e.toString());
		}

		// E.g. StorageDir content with vhost home H gives H/content; an absolute setting is kept
		// as given.
		File storageFile = new File(storageDir);
		if (!storageFile.isAbsolute())
			storageFile = new File(vhost.getHomePath(), storageDir);
		streamStoragePath = storageFile.getAbsolutePath();
		File keyFile = new File(keyDir);
		if (!keyFile.isAbsolute())
			keyFile = new File(vhost.getHomePath(), keyDir);
		streamKeyPath = keyFile.getAbsolutePath();

		// Runs after both paths are set, so start handlers see the resolved storage and key paths.
		modFunctions.onAppStart(this);

		// A daemon timer, so it never keeps the JVM alive on its own.
		watchdogTimer = new Timer("ApplicationInstanceWatchdog", true);
		watchdogTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// Caught inside run because an exception escaping a TimerTask kills the Timer
				// thread and stops all later watchdog runs.
				try
				{
					mediaCasterStreams.doWatchdog();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.watchdog[" + getContextStr() + "]: " + e.toString());
				}
			}
		}, WATCHDOGPERIOD, WATCHDOGPERIOD);
	}

	private void loadModule(String moduleName, String className)
	{
		try
		{
			// A null class name throws here and is caught below, so such a module is only logged.
			Class moduleClass = Class.forName(className);
			// Needs an accessible no-argument constructor; this one instance backs every handler
			// registered from the class.
			Object module = moduleClass.newInstance();
			// getMethods returns public methods only, inherited ones included.
			Method[] methods = moduleClass.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Method method = methods[i];
				String methodName = method.getName();
				// Names that ModuleFunctions treats as special are registered as special whatever
				// their parameters.
				if (modFunctions.isSpecial(methodName))
				{
					modFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, module));
					continue;
				}
				Class[] paramTypes = method.getParameterTypes();
				// Other methods become handlers only with exactly the parameters (IClient,
				// RequestFunction, AMFDataList), compared by identity so subtypes don't match; the
				// rest are ignored.
				if (paramTypes.length == 3 && paramTypes[0] == IClient.class && paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class)
					modFunctions.add(methodName, new ModuleFunction(moduleClass, method, methodName, module));
			}
			WMSLoggerFactory.getLogger(ApplicationInstance.class).info("Module loaded: " + moduleName + " (" + className + ")", "application", "module-load");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.loadModule[" + moduleName + "/" + className + "]: " + e.toString());
		}
	}

	public void shutdown()
	{
		// Null when init never ran, so shutdown also works on an uninitialized instance.
		if (watchdogTimer != null)
			watchdogTimer.cancel();
		mediaCasterStreams.shutdown(true);
		// Modules hear of the stop last, after the watchdog and media casters are stopped.
		modFunctions.onAppStop(this);
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}

	public String getStreamKeyPath()
	{
		return streamKeyPath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	/**
	 * The application instance's context for the vhost's HTTP streamer of that name, made from its definition
	 * on first use.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean doCreate)
	{
		synchronized (httpStreamerContexts)
		{
			IHTTPStreamerApplicationContext appContext = httpStreamerContexts.get(httpStreamerName);
			// A cached context is returned as is; with doCreate false a miss returns null without
			// creating one.
			if (appContext != null || !doCreate)
				return appContext;
			// The definition comes from the vhost's streamer list; an unknown name is only warned
			// about.
			HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerName);
			if (httpStreamerItem == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: HTTP streamer not found: " + httpStreamerName);
				return null;
			}
			try
			{
				// Built by reflection from the definition's base class and cached only after init
				// succeeds; creation runs under the map lock, so concurrent callers get one
				// context, and a failure caches nothing, letting the next call retry.
				appContext = (IHTTPStreamerApplicationContext) Class.forName(httpStreamerItem.getBaseClass()).newInstance();
				appContext.init(this, httpStreamerItem);
				httpStreamerContexts.put(httpStreamerName, appContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerApplicationContext[" + httpStreamerName + "]: " + e.toString());
				appContext = null;
			}
			return appContext;
		}
	}

	public String getContextStr()
	{
		// E.g. application app and instance inst give app/inst.
		return application.getName() + "/" + name;
	}

	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod;
	}

	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		try
		{
			// Binds a UDP socket on the port and closes it at once: true only if the bind worked
			// just now. Port 0 binds any free port and gives true; a port outside 0-65535 throws
			// and gives false.
			new DatagramSocket(port).close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		// The media caster hooks log at debug level, except connect success at info and connect
		// failure at warn.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyMediaCasterCreate[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyMediaCasterDestroy[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyMediaCasterRegisterPlayer[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyMediaCasterUnRegisterPlayer[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyMediaCasterConnectStart[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyMediaCasterConnectSuccess[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.notifyMediaCasterConnectFailure[" + application.getName() + "/" + name + "]: " + mediaCaster);
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	public void addClient(IClient client)
	{
		// A client added twice is held twice; removeClient drops only the first matching entry.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removeClient(IClient client)
	{
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Taken after the clients lock is released, never nested in it; streams owned by the
		// client, matched by identity, are dropped, and name lists left empty are removed.
		synchronized (playStreamsByName)
		{
			Iterator<List<IMediaStream>> iter = playStreamsByName.values().iterator();
			while (iter.hasNext())
			{
				List<IMediaStream> playStreams = iter.next();
				Iterator<IMediaStream> streamIter = playStreams.iterator();
				while (streamIter.hasNext())
				{
					if (streamIter.next().getClient() == client)
						streamIter.remove();
				}
				if (playStreams.isEmpty())
					iter.remove();
			}
		}
	}

	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized (playStreamsByName)
		{
			// The list is created on the first stream for a name; contains uses equals, so a
			// stream is listed once per name.
			List<IMediaStream> playStreams = playStreamsByName.get(streamName);
			if (playStreams == null)
			{
				playStreams = new ArrayList<IMediaStream>();
				playStreamsByName.put(streamName, playStreams);
			}
			if (!playStreams.contains(stream))
				playStreams.add(stream);
		}
	}

	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			// Looked up by the stream's current name, so a stream added under another name is not
			// found here; the key is dropped when its last stream goes.
			List<IMediaStream> playStreams = playStreamsByName.get(stream.getName());
			if (playStreams != null && playStreams.remove(stream) && playStreams.isEmpty())
				playStreamsByName.remove(stream.getName());
		}
		// Separately, the stream's RTP session, if it has an RTP stream, is dropped from the play
		// session list.
		synchronized (playRTPSessions)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
				playRTPSessions.remove(rtpStream.getSession());
		}
	}

	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		synchronized (playRTPSessions)
		{
			if (!playRTPSessions.contains(rtpSession))
				playRTPSessions.add(rtpSession);
		}
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		// Returns the name unchanged; the client is ignored.
		return streamName;
	}

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		// The packetizer hooks log at debug level with the instance context.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyLiveStreamPacketizerCreate[" + application.getName() + "/" + name + "/" + streamName + "]");
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyLiveStreamPacketizerInit[" + application.getName() + "/" + name + "/" + streamName + "]");
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("ApplicationInstance.notifyLiveStreamPacketizerDestroy[" + application.getName() + "/" + name + "]");
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		// A finished write is logged at info level with the stream name and file path.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyMediaWriterOnWriteComplete[" + application.getName() + "/" + name + "/" + stream.getName() + "]: " + file.getPath());
	}
}
