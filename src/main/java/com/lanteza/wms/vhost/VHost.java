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
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ServerUtils;

public class VHost implements IVHost
{
	private String name = null;
	private String homePath = null;
	private Server server = null;
	private int connectionLimit = 0;
	private boolean shuttingDown = false;
	private int coreHandlerPoolSize = 16;
	private int coreTransportPoolSize = 16;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private HostPortList hostPortsList = new HostPortList();
	private Map<HostPort, Map<String, Object>> acceptors = new HashMap<HostPort, Map<String, Object>>();
	private List<IoSession> sessions = new ArrayList<IoSession>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private boolean startStartupStreams = false;
	private boolean suspended = false;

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
			Element vhostElem = ServerUtils.getElement(ServerUtils.loadXML(new File(configFile).toURI().toString()), "VHost");
			coreHandlerPoolSize = Integer.parseInt(ServerUtils.getText(ServerUtils.getElement(vhostElem, "HandlerThreadPool"), "PoolSize", coreHandlerPoolSize + ""));
			coreTransportPoolSize = Integer.parseInt(ServerUtils.getText(ServerUtils.getElement(vhostElem, "TransportThreadPool"), "PoolSize", coreTransportPoolSize + ""));
			for (Element hostPortElem : ServerUtils.getElements(ServerUtils.getElement(vhostElem, "HostPortList"), "HostPort"))
				hostPortsList.add(ServerUtils.loadHostPort(hostPortElem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.init[" + configFile + "]: " + e.toString());
		}
		handlerThreadPool = new ThreadPool(this, "VHostHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(this, "VHostTransport");
		transportThreadPool.init(coreTransportPoolSize);
	}

	public void shutdown()
	{
		handlerThreadPool.terminate();
		transportThreadPool.terminate();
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

	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandler handler)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("acceptor", acceptor);
		map.put("handler", handler);
		synchronized (acceptors)
		{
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
			return new ArrayList<IoSession>(sessions);
		}
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		return new IOPerformanceCounter();
	}

	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		return new IOPerformanceCounter();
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
			for (SocketAddress address : acceptor.getManagedServiceAddresses())
				acceptor.unbind(address);
		}
		suspended = true;
	}

	public void unbindAllHostPorts()
	{
		for (Map<String, Object> map : getAcceptors().values())
			((IoAcceptor) map.get("acceptor")).unbindAll();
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
