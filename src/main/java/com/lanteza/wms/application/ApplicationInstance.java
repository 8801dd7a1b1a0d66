package com.lanteza.wms.application;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

public class ApplicationInstance implements IApplicationInstance
{
	private String name = null;
	private IApplication application = null;
	private IVHost vhost = null;
	private MediaStreamMap streams = null;
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private String streamType = "default";
	private String streamStoragePath = null;
	private String liveStreamPacketizerList = null;
	private WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	private List<IClient> clients = new ArrayList<IClient>();
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();

	public ApplicationInstance(IApplication application, IVHost vhost, String name)
	{
		this.application = application;
		this.vhost = vhost;
		this.name = name;
		this.streams = new MediaStreamMap(this);
	}

	public void init(String configPath)
	{
		String storageDir = "content";
		try
		{
			Element appElem = ServerUtils.getElement(ServerUtils.loadXML(new File(configPath).toURI().toString()), "Application");
			if (appElem == null)
				throw new Exception("missing element Application");

			Element streamsElem = ServerUtils.getElement(appElem, "Streams");
			streamType = ServerUtils.getText(streamsElem, "StreamType", streamType);
			storageDir = ServerUtils.getText(streamsElem, "StorageDir", storageDir);
			liveStreamPacketizerList = ServerUtils.getText(streamsElem, "LiveStreamPacketizers", liveStreamPacketizerList);

			ServerUtils.loadProperties(ServerUtils.getElement(ServerUtils.getElement(appElem, "LiveStreamPacketizer"), "Properties"), liveStreamPacketizerProperties);

			for (Element moduleElem : ServerUtils.getElements(ServerUtils.getElement(appElem, "Modules"), "Module"))
				loadModule(ServerUtils.getText(moduleElem, "Name", null), ServerUtils.getText(moduleElem, "Class", null));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.init[" + configPath + "]: " + e.toString());
		}

		File storageFile = new File(storageDir);
		if (!storageFile.isAbsolute())
			storageFile = new File(vhost.getHomePath(), storageDir);
		streamStoragePath = storageFile.getAbsolutePath();

		modFunctions.onAppStart(this);
	}

	private void loadModule(String moduleName, String className)
	{
		try
		{
			Class moduleClass = Class.forName(className);
			Object module = moduleClass.newInstance();
			Method[] methods = moduleClass.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Method method = methods[i];
				String methodName = method.getName();
				if (modFunctions.isSpecial(methodName))
				{
					modFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, module));
					continue;
				}
				Class[] paramTypes = method.getParameterTypes();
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

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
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

	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		return streamName;
	}

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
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
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyMediaWriterOnWriteComplete[" + application.getName() + "/" + name + "/" + stream.getName() + "]: " + file.getPath());
	}
}
