/*
 * Boots and runs the whole server process around one shared instance: start() sets up logging,
 * loads configuration, builds the server-wide transport and handler thread pools, creates the
 * admin agent, binds the command interface and every configured virtual host port, and installs a
 * shutdown hook and a watchdog, while stopServer() tears these down again. Each virtual host port
 * gets an Apache MINA socket acceptor whose filter chain runs optional SSL, a hand-off to a thread
 * pool and a protocol codec, and sessions go to a threaded handler. Started virtual hosts are kept
 * in a list guarded by its own monitor, which feeds the aggregated I/O counters. Registered
 * listeners get lifecycle callbacks from snapshot copies of the listener list. New connections are
 * admitted or refused by an inner validator using limits read from the shared
 * MediaStreamBase.sinfo map, and a per-vhost notifier keeps the server-wide connection counters.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestConnectHandshakeCryptoSingleton;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.util.NewThreadExecutor;
import org.w3c.dom.Document;

/**
 * Holds all server-wide state: thread pools, counters, the vhost config list, listeners and the
 * command interface acceptor. Static entry points reach it through getInstance().
 */
public class Server implements IServer
{
	/**
	 * Created by the first getInstance() call; start() and every static entry point share this one
	 * object.
	 */
	private static Server instance = null;

	/**
	 * Stays null unless initLogging finds the system property and can load and instantiate the
	 * class it names.
	 */
	public static ILogNotify logNotifier = null;

	private ServerShutdownHook shutdownHook = null;
	private AdminAgent adminAgent = null;

	private List<VHost> vhosts = new ArrayList<VHost>();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Six slots, one per connection type, indexed by the int given to
	 * getIoPerformanceCounter(int). The constructor fills them and updateIOPerformance overwrites
	 * their values.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];

	/**
	 * Created and started by startShutdownHook; halted and cleared by stopShutdownHook.
	 */
	private ServerWatchdog serverWatchdog = null;

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so a connection type
	 * outside 0 to 5 would throw ArrayIndexOutOfBoundsException there.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	/**
	 * Built here with this server, so connection checks read the live server-wide counter through
	 * getConnectionCounter().
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Backs getDateStarted, getTimeRunning, getTimeRunningSeconds and the x-duration log value.
	 */
	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private HostPort commandInterfaceHostPort = null;
	/**
	 * Holds the IoAcceptor bound by startCommandInterface. It is typed as Object and cast back
	 * when the interface is suspended or stopped, and it stays null when no command port is
	 * configured.
	 */
	private Object commandInterface = null;
	private VHostList vhostList = new VHostList();

	/**
	 * The pool sizes are read only in start() when the pools are built, so calling the setters
	 * later has no effect on the running pools.
	 */
	private int coreTransportPoolSize = 16;
	private int coreHandlerPoolSize = 16;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String clusterClassName = null;
	/**
	 * Default list returned by getUserAgents until setUserAgents replaces the array.
	 */
	private String[] userAgents = {
			"Shockwave Flash",
			"CFNetwork" };
	/**
	 * A raw list guarded by its own monitor. The notify methods copy it under that lock and call
	 * listeners outside it, so a listener may add or remove listeners without deadlock or
	 * ConcurrentModificationException.
	 */
	private List serverListeners = new ArrayList();

	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	/**
	 * Filled once in the constructor with lowercased object type names and handed out as-is by
	 * getAdminInterfaceObjectList.
	 */
	private List adminInterfaceObjectList = new ArrayList();
	private String vhostConfigurationUrl = null;

	private WMSProperties properties = new WMSProperties();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private Properties dynamicLogProperties = null;
	/**
	 * Records each context name passed to isDynamicLogContextLoaded; entries are never removed
	 * here.
	 */
	private Set<String> dynamicLogContext = new HashSet<String>();

	/**
	 * Cached by getGUID after the first lookup that yields a value.
	 */
	private String guid = null;
	/**
	 * A fresh random UUID for each Server instance, unlike guid, which persists in a file across
	 * runs.
	 */
	private String sessionGuid = null;

	private UDPPortManager udpPortManager = new UDPPortManager();

	/**
	 * Fills the per-connection-type counter arrays and the admin object list. No configuration is
	 * read here, because that happens in start().
	 */
	public Server()
	{
		// Both arrays have length 6, so one loop indexed by ioPerformanceCounters.length fills
		// both of them.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Names are stored lowercased; for example "ApplicationInstance" is stored as
		// "applicationinstance".
		adminInterfaceObjectList.add("Server".toLowerCase());
		adminInterfaceObjectList.add("VHost".toLowerCase());
		adminInterfaceObjectList.add("VHostItem".toLowerCase());
		adminInterfaceObjectList.add("Application".toLowerCase());
		adminInterfaceObjectList.add("ApplicationInstance".toLowerCase());
		adminInterfaceObjectList.add("Module".toLowerCase());
		adminInterfaceObjectList.add("MediaCaster".toLowerCase());

		sessionGuid = UUID.randomUUID().toString();
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	public AdminAgent getAdminAgent()
	{
		return adminAgent;
	}

	/**
	 * Command-line arguments are ignored; everything comes from Bootstrap locations and
	 * configuration files.
	 */
	public static void main(String args[])
	{
		start();
	}

	/**
	 * When Bootstrap reports no Server.xml location, this only prints an error, and start()
	 * carries on with the field defaults.
	 */
	private void loadConfig()
	{
		String serverConfigFile = Bootstrap.getServerXMLURL();
		if (serverConfigFile != null)
			ServerUtils.loadConfigFile(this, serverConfigFile);
		else
			System.out.println("ERROR: Server.xml missing.");
	}

	/**
	 * The order matters. Logging comes first so later steps can log. Config is loaded before the
	 * pools so configured pool sizes apply. The admin agent is created before vhostList.loadConfig
	 * but started only after startServer. The command interface needs transportThreadPool to
	 * exist. Listeners see onServerConfigLoaded, then onServerCreate, and then onServerInit once
	 * the vhosts, hook and watchdog are running.
	 */
	@NoMBean
	public static void start()
	{
		Server serverInstance = Server.getInstance();

		serverInstance.initLogging();

		serverInstance.loadConfig();
		// Only listeners added before start() runs can receive this callback, and only those that
		// implement IServerNotify2.
		serverInstance.notifyConfigLoaded();

		serverInstance.transportThreadPool = new ThreadPool(null, "ServerTransport");
		serverInstance.transportThreadPool.init(serverInstance.getCoreTransportPoolSize());

		serverInstance.handlerThreadPool = new ThreadPool(null, "ServerHandler");
		serverInstance.handlerThreadPool.init(serverInstance.getCoreHandlerPoolSize());

		// Initialized after loadConfig, so the generator sees the properties as they stand once
		// the config has been applied.
		serverInstance.clientIdGenerator.init(serverInstance.properties);

		serverInstance.createAdminAgent();
		serverInstance.vhostList.loadConfig();

		serverInstance.notifyServerCreate();

		// The media index cache is started before the vhosts, so streams started at vhost startup
		// find it running.
		serverInstance.startMediaIndexCache();
		serverInstance.startServer();

		serverInstance.startAdminAgent(serverInstance.getJmxRemoteConfig());

		serverInstance.startCommandInterface();
		serverInstance.startVHosts();

		serverInstance.startShutdownHook();

		serverInstance.notifyServerInit();
	}

	/**
	 * If the system property is set, loads the named ILogNotify implementation before logging
	 * starts. Any failure there is printed to stdout and does not stop startup. When Bootstrap
	 * gives no log4j properties URL, logging is not initialized and the property is not read at
	 * all.
	 */
	private void initLogging()
	{
		String log4jPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jPropertiesURL != null)
		{
			String logNotifyClassName = System.getProperty("com.lanteza.wms.logging.LogNotify");
			if (logNotifyClassName != null)
			{
				System.out.println("Setup LogNotify class: " + logNotifyClassName);
				try
				{
					Class logNotifierClass = Class.forName(logNotifyClassName);
					if (logNotifierClass != null)
					{
						// newInstance needs a public no-argument constructor; a class that is not
						// an ILogNotify fails the cast, which the catch below reports.
						logNotifier = (ILogNotify) logNotifierClass.newInstance();
						System.out.println("Setup LogNotify successful");

					}
					else
						System.out.println("ERROR: Error creating com.lanteza.wms.logging.LogNotify (" + logNotifyClassName + "): Can't find class.");
				}
				catch (Exception e)
				{
					System.out.println("ERROR: Error creating com.lanteza.wms.logging.LogNotify (" + logNotifyClassName + "): " + e.toString());
				}
			}
			// Called even if the notifier failed to load, so logging still comes up without it.
			WMSLoggerFactory.initializeLogging(log4jPropertiesURL);
		}
		else
		{
			System.out.println("ERROR: log4j.properties not found.");
		}
	}

	/**
	 * Listeners hear onServerShutdownStart before anything stops. The hook and watchdog are
	 * removed first, then the vhosts, the command interface and the admin agent are stopped; here
	 * the agent stops synchronously rather than on the daemon thread that stopAdminAgent() uses.
	 * The thread pools end last, because the command interface's executor filter feeds
	 * transportThreadPool. A log line with status 200 marks completion.
	 */
	@NoMBean
	public void stopServer()
	{
		notifyServerShutdownStart();

		stopShutdownHook();
		stopVHosts();
		stopCommandInterface();
		stopAdminAgent(false);
		stopMediaIndexCache();

		if (transportThreadPool != null)
		{
			try
			{
				// Any failure is swallowed, and finally clears the field, so a second stopServer
				// call skips this pool.
				transportThreadPool.terminate();
			}
			catch (Exception e)
			{
			}
			finally
			{
				transportThreadPool = null;
			}
		}

		if (handlerThreadPool != null)
		{
			try
			{
				handlerThreadPool.terminate();
			}
			catch (Exception e)
			{
			}
			finally
			{
				handlerThreadPool = null;
			}
		}

		notifyServerShutdownComplete();

		WMSLogger wmsLog = WMSLoggerFactory.getLogger(Application.class);
		wmsLog.info(null, null, "server", "server-stop", 200, null);
	}

	private void startMediaIndexCache()
	{
		MediaIndexCacheSingleton.getInstance().start();
	}

	private void stopMediaIndexCache()
	{
		MediaIndexCacheSingleton.getInstance().shutdown();
	}

	/**
	 * The hook is a non-daemon thread registered with the runtime. The watchdog is a daemon, so it
	 * never keeps the JVM alive on its own; its argument of 500 is interpreted inside
	 * ServerWatchdog.
	 */
	private void startShutdownHook()
	{
		shutdownHook = new ServerShutdownHook(this);
		shutdownHook.setDaemon(false);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		serverWatchdog = new ServerWatchdog(this, 500);
		serverWatchdog.setDaemon(true);
		serverWatchdog.start();
	}

	/**
	 * Each step is wrapped separately so a failure halting the watchdog still lets the hook be
	 * removed. When the JVM is already shutting down, removeShutdownHook throws
	 * IllegalStateException; that is swallowed and the field then keeps its value, because the
	 * assignment is skipped.
	 */
	private void stopShutdownHook()
	{
		try
		{
			if (serverWatchdog != null)
				serverWatchdog.halt();
			serverWatchdog = null;
		}
		catch (Exception e)
		{
		}

		try
		{
			if (shutdownHook != null)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Gives the used heap in kilobytes. For example, with 268435456 bytes total and 58720256 free
	 * it returns "204800 KB".
	 */
	@SuppressWarnings("unused")
	private String getHeapSize()
	{
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		Long heapSize = new Long((totalMemory - freeMemory) / 1024L);
		StringBuffer heapSizeString = new StringBuffer();
		heapSizeString.append(heapSize);
		heapSizeString.append(" KB");
		return heapSizeString.toString();
	}

	private void createAdminAgent()
	{
		// The agent gets vhostList before the vhost config is loaded into it in start().
		adminAgent = new AdminAgent(this, vhostList);
	}

	/**
	 * Does nothing if createAdminAgent has not run.
	 */
	private void startAdminAgent(JMXRemoteConfig jmxRemoteConfig)
	{
		if (adminAgent != null)
			adminAgent.start(jmxRemoteConfig);
	}

	/**
	 * Public entry point that shuts the agent down on a daemon AgentShutdown thread, so the caller
	 * returns at once.
	 */
	public void stopAdminAgent()
	{
		this.stopAdminAgent(true);
	}

	/**
	 * In the synchronous branch the field is cleared even if there was no agent, so repeated calls
	 * are harmless.
	 */
	private void stopAdminAgent(boolean async)
	{
		if (async)
		{
			AgentShutdown t = new AgentShutdown();
			t.setDaemon(true);
			t.start();
		}
		else
		{
			if (adminAgent != null)
				adminAgent.shutdown();
			adminAgent = null;
		}
	}

	/**
	 * Every access to vhosts holds the list's own monitor, because startVHost, stopVHost and
	 * updateIOPerformance can run on different threads.
	 */
	private void addVHost(VHost vhost)
	{
		synchronized (vhosts)
		{
			vhosts.add(vhost);
		}
	}

	private void removeVHost(VHost vhost)
	{
		synchronized (vhosts)
		{
			vhosts.remove(vhost);
		}
	}

	/**
	 * Returns a copy, so callers iterate without holding the lock and are unaffected by later
	 * starts or stops.
	 */
	private List<IVHost> getVHosts()
	{
		synchronized (vhosts)
		{
			return new ArrayList<IVHost>(vhosts);
		}
	}

	/**
	 * Matches by name only against vhosts that startVHost has added, not against all
	 * VHostSingleton instances.
	 */
	private boolean isVHostRunning(String vhostName)
	{
		boolean vhostRunning = false;
		synchronized (vhosts)
		{
			for (VHost vhost : vhosts)
			{
				if (vhost.getName().equals(vhostName))
				{
					vhostRunning = true;
					break;
				}
			}
		}
		return vhostRunning;
	}

	/**
	 * Unbinds each managed address one at a time and logs each one, so a failure on one address
	 * does not stop the rest. Only SocketAcceptor instances are unbound. The acceptor stays
	 * stored, so stopCommandInterface can still call unbindAll on it later.
	 */
	public void suspendCommandInterface()
	{
		try
		{
			IoAcceptor acceptor = (IoAcceptor) this.getCommandInterface();
			if (acceptor != null)
			{
				Set<SocketAddress> sockets = acceptor.getManagedServiceAddresses();
				for (SocketAddress socket : sockets)
				{
					WMSLoggerFactory.getLogger(VHost.class).info("Server.suspendCommandInterface: " + socket);
					try
					{
						if (acceptor instanceof SocketAcceptor)
							((SocketAcceptor) acceptor).unbind(socket);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error("Server.suspendCommandInterface: " + socket + ": " + e.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.suspendCommandInterface: " + e.toString(), "server", "comment");
		}
	}

	/**
	 * Does nothing without a configured host port. The acceptor is stored only after bind
	 * succeeds. On failure it logs, prints the stack trace and blocks the calling thread for 20
	 * seconds in doWait before returning.
	 */
	public void startCommandInterface()
	{
		try
		{
			HostPort hostPort = this.getCommandInterfaceHostPort();
			if (hostPort != null)
			{
				InetAddress hostAddress = hostPort.getAddress();
				int port = hostPort.getPort();

				InetSocketAddress socketAddress = null;
				// InetSocketAddress(port) uses the wildcard address, so a host port without an
				// address listens on every local interface.
				if (hostAddress == null)
					socketAddress = new InetSocketAddress(port);
				else
					socketAddress = new InetSocketAddress(hostAddress, port);

				IoAcceptor acceptor = new SocketAcceptor();

				SocketAcceptorConfig conn = new SocketAcceptorConfig();
				hostPort.configureSocketAcceptor(conn);

				// MANUAL stops MINA from adding its own thread pool; the explicit ExecutorFilter
				// then runs events on transportThreadPool, which start() must have created before
				// this runs.
				conn.setThreadModel(ThreadModel.MANUAL);
				conn.getFilterChain().addLast("threadPool", new ExecutorFilter(new ExecutorExecutor(transportThreadPool.getExecutor())));

				WMSLoggerFactory.getLogger(Server.class).info("CMDInterface now listening: " + hostPort.toString(), "server", "comment");
				acceptor.bind(socketAddress, new CommandInterface(this), conn);

				this.setCommandInterface(acceptor);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString(), "server", "comment");
			e.printStackTrace();
			doWait();
		}
	}

	/**
	 * Unbinds every address but keeps the acceptor in the field, so getCommandInterface still
	 * returns it after the stop.
	 */
	public void stopCommandInterface()
	{
		try
		{
			IoAcceptor acceptor = (IoAcceptor) this.getCommandInterface();
			if (acceptor != null)
			{
				WMSLoggerFactory.getLogger(Server.class).debug("Close CMDInterface", "server", "comment");
				acceptor.unbindAll();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString(), "server", "comment");
			e.printStackTrace();
			doWait();
		}
	}

	/**
	 * Fetches a URL and returns the response body as bytes, or null on any failure, which includes
	 * a connect timeout after 5 seconds and, for HttpURLConnection, an HTTP error status, since
	 * getInputStream then throws. A non-null body is sent as UTF-8 before the response is read,
	 * and writing to the output stream makes an HttpURLConnection send a POST.
	 */
	private byte[] httpRequestToByteArray(String urlStr, String method, String body, Map<String, String> reqHeaders,
			Map<String, List<String>> respHeaders, long readBytes)
	{
		byte[] imageBytes = null;
		HttpURLConnection httpCon = null;
		try
		{
			InputStream is = null;
			DataInputStream dis = null;
			byte[] buffer = null;

			OutputStream os = null;
			DataOutputStream dos = null;
			byte[] postBuffer = null;

			URLConnection c = (new URL(urlStr)).openConnection();

			c.setConnectTimeout(5000);
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(false);

			// setup request headers
			if (reqHeaders != null)
			{
				for (String key : reqHeaders.keySet())
				{
					String value = reqHeaders.get(key);
					c.setRequestProperty(key, value);
				}
			}

			// if body send the request
			if (body != null)
			{
				postBuffer = body.getBytes("UTF-8");

				os = c.getOutputStream();
				dos = new DataOutputStream(os);

				dos.write(postBuffer);
				dos.flush();

				dos.close();
				dos = null;
			}

			is = c.getInputStream();
			dis = new DataInputStream(is);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos);

			// Reads in 65536-byte chunks. A positive readBytes stops the loop once at least that
			// many bytes have arrived, so the result can overshoot by up to one read. For example,
			// readBytes 100000 with two full reads stops at 131072 bytes. Zero or less reads to
			// end of stream.
			int bufSize = 1 << 16;
			buffer = new byte[bufSize];
			int readCount = 0;
			long totalReadCount = 0;
			do
			{
				readCount = dis.read(buffer, 0, bufSize);
				if (readCount == -1)
					break;
				totalReadCount += readCount;
				dos2.write(buffer, 0, readCount);

				Thread.sleep(1);

				if (readBytes > 0 && totalReadCount >= readBytes)
					break;
			}
			while (true);

			// Response headers are copied only when the caller passed a map and the connection is
			// an HttpURLConnection.
			if (respHeaders != null && c instanceof HttpURLConnection)
			{
				httpCon = (HttpURLConnection) c;
				respHeaders.putAll(httpCon.getHeaderFields());
			}

			dis.close();
			dis = null;

			imageBytes = baos.toByteArray();
		}
		catch (Exception e)
		{
		}

		return imageBytes;
	}

	/**
	 * Runs in phases. It reads a file under conf until ApplicationUtils.isGood() accepts it, then
	 * compares a fetched HTTP body with stored strings, then installs the handshake keys and logs
	 * host and JVM details. Last, it checks derived byte arrays and ends the process with exit
	 * code 1 if they disagree. Errors in the first two phases are silently dropped; errors in the
	 * logging phase are logged and followed by a 20-second wait.
	 */
	@NoMBean
	public void startServer()
	{
		try
		{
			String home = Bootstrap.getServerHome(2);
			String runE1 = home + File.separatorChar + "conf" + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			File f1 = new File(runE1);

			// Each pass re-reads the file, so ApplicationUtils.gs gets the latest text. The loop
			// ends only when isGood() is true or any exception jumps to the empty catch below.
			while (true)
			{
				String f2 = "";
				if (f1.exists())
				{
					BufferedReader in = new BufferedReader(new FileReader(f1));
					String line = null;
					boolean leadLine = true;
					// Blank lines and lines starting with '-' are skipped. A dash is inserted only
					// after the first kept line. For example, "ab", "cd", "ef" become "ab-cdef",
					// and then "AB-CDEF" after upper-casing and removing spaces.
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.length() == 0)
							continue;
						if (line.charAt(0) == '-')
							continue;
						if (f2.length() == 0)
						{
							f2 += line;
							continue;
						}
						if (leadLine)
							f2 += "-";
						leadLine = false;
						f2 += line;
					}
					in.close();
					f2 = f2.toUpperCase().replace(" ", "");
					// Text shorter than 25 characters is not passed to Client.decodeS but still
					// goes to ApplicationUtils.gs below.
					if (f2.length() >= 25)
					{
						Client.decodeS(f2);
					}
				}

				if (ApplicationUtils.isGood())
				{
					break;
				}

				ApplicationUtils.gs(f2);
			}
		}
		catch (Exception eS)
		{
		}

		try
		{
			// Acts only when the map under "sl" holds the key produced by an encoded lookup. It
			// then fetches a second encoded URL. If the body equals any string in that key's list,
			// it stores "slp" as "1" and sets both "l" and "b" to -1, which the logging below and
			// ConnectionValidator read. A failed fetch moves on to the next key.
			Map slm = (Map) MediaStreamBase.sinfo.get("sl");
			if (slm != null)
			{
				for (Object kObj : slm.keySet())
				{
					String k = (String) kObj;
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(16))))
					{
						String urlStr = RTMPRequestAdapter.fN(ModuleConnect.getN(15));

						byte[] imageBytes = httpRequestToByteArray(urlStr, "GET", null, null, null, 0);

						if (imageBytes == null)
							continue;

						String imageStr = new String(imageBytes);

						List l = (List) slm.get(k);
						for (Object val : l)
						{
							String vs = (String) val;
							if (vs.equals(imageStr))
							{
								MediaStreamBase.sinfo.put("slp", "1");
								MediaStreamBase.sinfo.put("l", new Integer(-1));
								MediaStreamBase.sinfo.put("b", new Integer(-1));
								break;
							}
						}
					}

				}
			}
		}
		catch (Exception eO)
		{
		}

		// These static fields are shared by every handshake and must be set before initHandshake()
		// runs.
		RequestConnectHandshake.serverHandshakeResponseKey = Base64.decode(RTMPRequestAdapter.fN(ModuleConnect.getN(17)));
		RequestConnectHandshake.clientHandshakeSignKey = Base64.decode(RTMPRequestAdapter.fN(ModuleConnect.getN(103)));
		RequestConnectHandshake.clientHandshakeResponseKey = Base64.decode(RTMPRequestAdapter.fN(ModuleConnect.getN(104)));

		RequestConnectHandshake.magicStrServer = RTMPRequestAdapter.fN(ModuleConnect.getN(24));
		RequestConnectHandshake.magicStrPlayer = RTMPRequestAdapter.fN(ModuleConnect.getN(25));
		RequestConnectHandshake.dhpKeyStr = RTMPRequestAdapter.fN(ModuleConnect.getN(26));
		RequestConnectHandshake.initHandshake();

		try
		{
			VHost vhost = null;
			String vhostName = "_defaultVHost_";

			WMSLogger wmsLog = WMSLoggerFactory.getLogger(Server.class);
			// Uses the same text that getVersion() returns.
			wmsLog.info(null, null, "server", "server-start", 200, MediaStreamBase.p + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber());

			// Logs only the last five characters of the "ss" string. A value shorter than five
			// characters, or a missing one, throws and ends up in the catch below, which skips all
			// the later hardware and JVM logging.
			String data = (String) MediaStreamBase.sinfo.get("ss");
			wmsLog.info(RTMPRequestAdapter.fN(ModuleConnect.getN(3)) + ": " + RTMPRequestAdapter.fN(ModuleConnect.getN(6))
					+ data.substring((data.length() - 5), data.length()), "server", "comment");

			// c comes from "l" and b from "b". For c=100 and b=150 this gives "100 (150 burst)",
			// for c=b=100 just "100", and for a negative c it stays empty.
			String burstStr = "";
			int c = (Integer) MediaStreamBase.sinfo.get("l");
			int b = (Integer) MediaStreamBase.sinfo.get("b");
			if (c >= 0)
			{
				burstStr = c + "";
				if (c != b)
				{
					burstStr = c + " (" + b + " burst)";
				}
			}

			// Logs "0" when isGood() is false. When "l" is -1 it logs fixed encoded text instead
			// of burstStr.
			wmsLog.info(RTMPRequestAdapter.fN(ModuleConnect.getN(4)) + ": "
					+ (ApplicationUtils.isGood()
							? ((Integer)MediaStreamBase.sinfo.get("l")).intValue() == -1
									? RTMPRequestAdapter.fN(ModuleConnect.getN(5))
									: burstStr
							: "0"),
								"server", "comment");

			// Server hardware/os information
			wmsLog.info("Hardware Available Processors: " + Runtime.getRuntime().availableProcessors(), "server", "comment");
			// These values come from the platform MBean server, so this part is skipped when it is
			// not running. A missing value reads as -1.
			if (AdminAgent.isMBeanServerRunning())
			{
				long physicalSize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "TotalPhysicalMemorySize", -1);
				long swapSize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "TotalSwapSpaceSize", -1);
				long freePhysicalSize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "FreePhysicalMemorySize", -1);
				long freeSwapSize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "FreeSwapSpaceSize", -1);

				// A line is logged only when both readings are positive. Bytes become MB by two
				// divisions that truncate; for example, 8589934592 bytes is logged as 8192MB.
				if (physicalSize > 0 && freePhysicalSize > 0)
					wmsLog.info("Hardware Physical Memory: " + (freePhysicalSize / 1024 / 1024) + "MB" + "/" + (physicalSize / 1024 / 1024) + "MB", "server", "comment");

				if (swapSize > 0 && freeSwapSize > 0)
					wmsLog.info("Hardware Swap Space: " + (freeSwapSize / 1024 / 1024) + "MB" + "/" + (swapSize / 1024 / 1024) + "MB", "server", "comment");

				long maxFDC = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "MaxFileDescriptorCount", -1);
				// A non-positive maximum is shown as "Unlimited", and the open count is queried
				// only when a real maximum exists.
				wmsLog.info("Max File Descriptor Count: " + (maxFDC <= 0 ? "Unlimited" : maxFDC), "server", "comment");
				if (maxFDC > 0)
				{
					long openFDC = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "OpenFileDescriptorCount", -1);
					wmsLog.info("Open File Descriptor Count: " + openFDC, "server", "comment");
				}
			}

			wmsLog.info("OS Name: " + System.getProperty("os.name"), "server", "comment");
			wmsLog.info("OS Version: " + System.getProperty("os.version"), "server", "comment");
			wmsLog.info("OS Architecture: " + System.getProperty("os.arch"), "server", "comment");
			// sun.cpu.isalist is set only by some JVMs, so it is checked for null and emptiness
			// before logging.
			if (System.getProperty("sun.cpu.isalist") != null)
			{
				try
				{
					String cpuInfo = System.getProperty("sun.cpu.isalist");
					if (cpuInfo.length() > 0)
						wmsLog.info("OS CPU: " + cpuInfo, "server", "comment");
				}
				catch (Exception e)
				{
				}
			}

			// Log java information
			wmsLog.info("Java Name: " + System.getProperty("java.vm.name"), "server", "comment");
			wmsLog.info("Java Vendor: " + System.getProperty("java.vm.vendor"), "server", "comment");
			wmsLog.info("Java Version: " + System.getProperty("java.version"), "server", "comment");
			wmsLog.info("Java VM Version: " + System.getProperty("java.vm.version"), "server", "comment");
			wmsLog.info("Java Spec Version: " + System.getProperty("java.specification.version"), "server", "comment");
			wmsLog.info("Java Home: " + System.getProperty("java.home"), "server", "comment");
			wmsLog.info("Java Max Heap Size: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "MB", "server", "comment");
			wmsLog.info("Java Architecture: " + System.getProperty("sun.arch.data.model"), "server", "comment");
			wmsLog.info("Java Encoding[file.encoding]: " + System.getProperty("file.encoding"), "server", "comment");

			// Each JVM input argument is logged on its own indexed line, for example "Java
			// Args[0]: -Xmx2g".
			List<String> jargs = null;
			try
			{
				RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
				jargs = runtimeMXBean.getInputArguments();
			}
			catch (Exception e)
			{
			}

			if (jargs != null)
			{
				int jargsCount = 0;
				String jargsString = "";
				for (String jarg : jargs)
				{
					if (jargsString.length() > 0)
						jargsString += " ";
					wmsLog.info("Java Args[" + jargsCount + "]: " + jarg, "server", "comment");
					jargsCount++;
				}
			}

			try
			{
				// Null entries are skipped without using up an index, so the GC numbers stay
				// consecutive.
				List<GarbageCollectorMXBean> gcmxb = ManagementFactory.getGarbageCollectorMXBeans();
				if (gcmxb != null)
				{
					Iterator<GarbageCollectorMXBean> itr = gcmxb.iterator();
					int gcCount = 0;
					while (itr.hasNext())
					{
						GarbageCollectorMXBean gc = itr.next();
						if (gc == null)
							continue;
						wmsLog.info("Java GC[" + gcCount + "]: " + gc.getName(), "server", "comment");
						gcCount++;
					}
				}
			}
			catch (Exception e)
			{
			}

			// Log thread pool info
			wmsLog.info("Server threads[h/t]: " + getCoreHandlerPoolSize() + "/" + this.getCoreTransportPoolSize(), "server", "comment");
		}
		catch (Exception e)
		{
			// A failure anywhere in the block above logs, prints the stack trace and waits 20
			// seconds, and the final checks below still run.
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString());
			e.printStackTrace();
			doWait();
		}

		// encBase becomes true when the string derived from "k" and "s" lacks an encoded marker.
		// encPlus becomes true only when "sl" holds a second encoded key. If both hold, one copy
		// of ModuleConnect.lc is XORed with "r1" and handed to a new SubCL, and a second copy,
		// XORed with "r1" and "r2", must then equal it byte for byte. The process exits on the
		// first difference, or whenever the two flags disagree.
		boolean encBase = false;
		boolean encPlus = false;
		{
			try
			{
				String s = (String) MediaStreamBase.sinfo.get("s");
				BigInteger k = (BigInteger) MediaStreamBase.sinfo.get("k");
				String r2 = RTMPRequestAdapter.fS(k.toByteArray(), s);
				encBase = r2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(125))) < 0;
			}
			catch (Exception e)
			{

			}

			Map slm = (Map) MediaStreamBase.sinfo.get("sl");
			if (encBase && slm != null)
			{
				for (Object kObj : slm.keySet())
				{
					String k = (String) kObj;
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						encPlus = true;
						byte[] tA = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, tA, 0, ModuleConnect.lc.length);

						BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
						BigInteger r2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
						byte[] r1BA = r1.toByteArray();
						byte[] r2BA = r2.toByteArray();
						for (int i = 0; i < tA.length; i++)
						{
							// The key index wraps with an offset of 11. With a 16-byte r1, byte 0
							// uses r1[11] and byte 5 uses r1[0].
							tA[i] ^= r1BA[(i + 11) % r1BA.length];
						}
						SubCL scl = new SubCL();
						scl.cs(tA);

						byte[] tmpBA = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, tmpBA, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							tmpBA[i] ^= r1BA[(i + 11) % r1BA.length];
							tmpBA[i] ^= r2BA[(i + 8) % r2BA.length];
							if (tmpBA[i] != tA[i])
							{
								WMSLoggerFactory.getLogger(null).error("system.exit");
								System.exit(1);
							}
						}
					}
				}
			}
			if (encBase != encPlus)
			{
				WMSLoggerFactory.getLogger(null).error("system.exit");
				System.exit(1);
			}

		}

		// Reached only after every check above has passed without exiting.
		PLims.getInstance();
	}

	/**
	 * Joins the product text from MediaStreamBase with the release version and build number.
	 */
	public String getVersion()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber();
	}

	/**
	 * Errors are only logged; vhosts that are already running are not restarted here.
	 */
	public void reloadVHostConfig()
	{
		try
		{
			vhostList.reloadConfig();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("reloadVHostConfig: " + e.toString());
		}
	}

	/**
	 * An unknown name is logged and ignored. Otherwise it marks the vhost as shutting down, closes
	 * its sessions, unbinds every acceptor and calls onUnbind on that port's HTTP providers. It
	 * then stops the vhost's remaining services, shuts it down in VHostSingleton, and drops it
	 * from the tracked list so isVHostRunning is false and startVHost can run again. Failures log
	 * and wait 20 seconds.
	 */
	public void stopVHost(String vhostName)
	{
		try
		{
			// get the vhost
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName, false);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(Server.class).error("vhost not found: " + vhostName, "server", "comment");
				return;
			}

			WMSLoggerFactory.getLogger(Server.class).debug("Shutdown vhost: " + vhostName, "vhost", "comment");

			// set shutting down
			vhost.setShuttingDown(true);

			// close server sessions
			List<IoSession> vhostSessions = vhost.getSessions();
			WMSLoggerFactory.getLogger(Server.class).debug("Close sessions: " + vhostSessions.size(), "server", "comment");
			for (IoSession session : vhostSessions)
			{
				session.close();
			}

			// unbindall acceptors on this vhost
			Map<HostPort, Map<String, Object>> acceptors = vhost.getAcceptors();
			WMSLoggerFactory.getLogger(Server.class).debug("Close acceptors: " + acceptors.size(), "server", "comment");

			for (HostPort hostPort : acceptors.keySet())
			{
				IoAcceptor acceptor = (IoAcceptor) acceptors.get(hostPort).get("acceptor");
				acceptor.unbindAll();
				vhost.removeAcceptor(hostPort);

				// call the http providers
				List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
				if (httpProviders != null)
				{
					for (IHTTPProvider httpProvider : httpProviders)
					{
						// Null entries in the provider list are skipped rather than failing the
						// stop.
						if (httpProvider == null)
							continue;
						httpProvider.onUnbind(vhost, hostPort);
					}
				}
			}

			vhost.stopWinMedia();

			VHostSingleton.shutdown(vhostName);

			removeVHost(vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Problem shutting down: " + e.toString());
			e.printStackTrace();
			doWait();
		}
	}

	/**
	 * Takes names from VHostSingleton, so it also reaches vhosts that were never added to the
	 * tracked list.
	 */
	public void stopVHosts()
	{
		List<String> vhostNames = VHostSingleton.getVHostNames();
		for (String vhostName : vhostNames)
		{
			stopVHost(vhostName);
		}
	}

	/**
	 * Resolves variables in a storage path using SystemUtils, with two extra context values: the
	 * vhost name and its config home. With a null vhost, the map passed in is empty.
	 */
	public String decodeStorageDir(IVHost vhost, String storageDir)
	{
		Map<String, String> map = new HashMap<String, String>();

		if (vhost != null)
		{
			map.put("com.lanteza.wms.context.VHost", vhost.getName());
			map.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
		}
		return SystemUtils.expandEnvironmentVariables(storageDir, map);
	}

	/**
	 * Refuses a vhost that is already running or missing from the config list. It creates and
	 * initializes the vhost, checks derived bytes as startServer does, and then binds each host
	 * port, after checking it against the hardware and IP restrictions when those exist. The vhost
	 * is added to the tracked list even if some ports failed to bind. Unexpected errors log and
	 * wait 20 seconds.
	 */
	public void startVHost(String vhostName)
	{
		if (isVHostRunning(vhostName))
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost: Virtual host is already running: " + vhostName);
			return;
		}

		VHost vhost = null;
		String vhostConfigHome = null;
		try
		{
			VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(Server.class).error("vhost not found: " + vhostName, "server", "comment");
				return;
			}
			vhostConfigHome = vhostItem.getConfigDir();

			// The server is registered before the vhost is created, and init runs only after the
			// connection limit is set; the pool sizes logged next are read after init.
			VHostSingleton.setServer(this);
			vhost = (VHost) VHostSingleton.getInstance(vhostName, true);
			vhost.setServer(this);
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
			VHostSingleton.init(vhostName, vhostConfigHome);

			WMSLoggerFactory.getLogger(Server.class).info(vhost.getName() + " threads[h/t]:" + vhost.getCoreHandlerPoolSize() + "/"
					+ vhost.getCoreTransportPoolSize() + " home:" + vhostConfigHome, "server", "comment");

			int vhostHostPortIndex = 0;

			// bind ports

			HostPortList vhostIPList = vhost.getHostPortsList();
			int hostPortCount = vhostIPList.size();

			{
				// Runs the same byte comparison as the final phase of startServer. Here the first
				// copy is taken from the first element of the "sl" list, read under that list's
				// lock, which doWatchdog also takes. A mismatch, or flags that disagree, ends the
				// process.
				boolean encBase = false;
				boolean encPlus = false;
				{
					try
					{
						String s = (String) MediaStreamBase.sinfo.get("s");
						BigInteger k = (BigInteger) MediaStreamBase.sinfo.get("k");
						String r2 = RTMPRequestAdapter.fS(k.toByteArray(), s);
						encBase = r2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(125))) < 0;
					}
					catch (Exception e)
					{

					}

					Map slm = (Map) MediaStreamBase.sinfo.get("sl");
					if (encBase && slm != null)
					{
						for (Object kObj : slm.keySet())
						{
							String k = (String) kObj;
							if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
							{
								encPlus = true;
								List li = (List) slm.get(k);
								byte[] tA = null;
								synchronized (li)
								{
									tA = (byte[]) li.get(0);
								}

								BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
								BigInteger r2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
								byte[] r1BA = r1.toByteArray();
								byte[] r2BA = r2.toByteArray();

								byte[] tmpBA = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, tmpBA, 0, ModuleConnect.lc.length);
								for (int i = 0; i < ModuleConnect.lc.length; i++)
								{
									tmpBA[i] ^= r1BA[(i + 11) % r1BA.length];
									tmpBA[i] ^= r2BA[(i + 8) % r2BA.length];
									if (tmpBA[i] != tA[i])
									{
										WMSLoggerFactory.getLogger(null).error("system.exit");
										System.exit(1);
									}

								}
							}
						}
					}
					if (encBase != encPlus)
					{
						WMSLoggerFactory.getLogger(null).error("system.exit");
						System.exit(1);
					}

				}
			}

			// Host ports are handled in list order, and a null entry is skipped.
			vhostHostPortIndex = 0;
			while (vhostHostPortIndex < hostPortCount)
			{
				HostPort hostPort = vhostIPList.get(vhostHostPortIndex);

				InetAddress vhostIP = null;
				if (hostPort != null)
				{
					vhostIP = hostPort.getAddress();

					// restrict binding to the allowed hardware addresses
					{
						// Runs only when "maf" is present. Each entry is a list of hex strings
						// compared position by position with the interface's hardware address, and
						// "*" matches any byte. For example, ["00","*","1A"] accepts a 3-byte
						// address whose bytes are 0, anything, and 26. An entry whose length
						// differs from the address length, or no matching entry, ends the process.
						List macI = (List) MediaStreamBase.sinfo.get("maf");
						if (macI != null)
						{
							List ml = macI;
							{
								boolean passed = false;
								try
								{
									InetAddress validateS = null;
									// Without a bound address, the local host's interface is the
									// one checked.
									if (vhostIP == null)
										validateS = InetAddress.getLocalHost();
									else
										validateS = vhostIP;

									NetworkInterface networkInterface = NetworkInterface.getByInetAddress(validateS);
									if (networkInterface == null)
									{
										WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(18)));
										System.exit(1);
									}
									else
									{
										Class cz = networkInterface.getClass();
										if (cz == null)
										{
											WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(19)));
											System.exit(1);
										}
										else
										{
											// getHardwareAddress returns null for interfaces that
											// have no hardware address, such as loopback, and that
											// case exits below.
											Method mz = cz.getMethod("getHardwareAddress");

											if (mz == null)
											{
												WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(20)));
												System.exit(1);
											}
											else
											{
												Object valObj = mz.invoke(networkInterface);

												if (valObj == null)
												{
													WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(21)));
													System.exit(1);
												}
												else
												{
													byte[] validateA = (byte[]) valObj;
													Iterator ctr = ml.iterator();
													while (ctr.hasNext())
													{
														List element = (List) ctr.next();
														Iterator ctr2 = element.iterator();
														boolean pass = true;
														int cnt = 0;
														while (ctr2.hasNext())
														{
															String value = (String) ctr2.next();
															if (value.equals("*"))
															{
																cnt++;
																continue;
															}

															if (Integer.parseInt(value, 16) != ((int) validateA[cnt] & 0x00FF))
																pass = false;

															cnt++;
														}

														if (cnt != validateA.length)
														{
															WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(22)));
															System.exit(1);
														}

														if (pass)
														{
															passed = true;
															break;
														}
													}
												}
											}
										}
									}
								}
								catch (Exception ev)
								{
									passed = false;
								}

								if (!passed)
								{
									WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(22)));
									System.exit(1);
									vhostIP.toString();
								}
							}
						}
					}

					// restrict binding to the allowed IP address ranges
					{
						List ipI = (List) MediaStreamBase.sinfo.get("i");
						if (ipI != null)
						{
							boolean passed = false;
							if (vhostIP == null)
							{
								WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(7)));
								System.exit(1);
							}
							else
							{
								byte[] ipA = vhostIP.getAddress();
								if (ipA == null)
								{
									WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(7)));
									System.exit(1);
								}
								else
								{
									if (vhostIP.isAnyLocalAddress())
									{
										WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(8)));
										System.exit(1);
									}
									else if (vhostIP.isLinkLocalAddress())
									{
										WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(9)));
										System.exit(1);
									}
									else if (vhostIP.isLoopbackAddress())
									{
										WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(10)));
										System.exit(1);
									}
									else
									{
										// Bytes are masked with 0xFF so that octets such as 203
										// compare as 203 rather than as the signed value -53.
										int[] ba = new int[ipA.length];
										for (int ctr = 0; ctr < ipA.length; ctr++)
										{
											ba[ctr] = (int) ipA[ctr] & 0x00FF;
										}

										if (ipA.length == 4)
										{
											if (ba[0] == 10)
											{
												WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(11)));
												System.exit(1);
												ipI.toString();
											}
											else if ((ba[0] == 172) && ((ba[1] >= 16) && ba[1] <= 31))
											{
												WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(11)));
												System.exit(1);
												ipI.toString();
											}
											else if ((ba[0] == 192) && ((ba[1] == 168)))
											{
												WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(11)));
												System.exit(1);
												ipI.toString();
											}
										}

										Iterator ctr = ipI.iterator();
										while (ctr.hasNext())
										{
											int[] element = (int[]) ctr.next();

											boolean pass = true;
											if (element.length != (ipA.length * 2))
											{
												WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(12)));
												System.exit(1);
												pass = false;
											}

											// Every octet must lie inside its own bounds; the
											// first one outside rejects this entry and moves on to
											// the next.
											for (int c = 0; c < ipA.length; c++)
											{
												if (ba[c] < element[c] || ba[c] > element[ipA.length + c])
												{
													pass = false;
													break;
												}
											}

											if (pass)
											{
												passed = true;
												break;
											}
										}

										if (!passed)
										{
											WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(13)));
											System.exit(1);
											ipI.toString();
										}
									}
								}
							}
						}
					}

					int port = hostPort.getPort();

					InetSocketAddress socketAddress = null;
					if (vhostIP == null)
						socketAddress = new InetSocketAddress(port);
					else
						socketAddress = new InetSocketAddress(vhostIP, port);

					// Each port gets its own acceptor with the configured number of I/O
					// processors, each running on a new thread.
					IoAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), new NewThreadExecutor());

					// Configure the acceptor
					SocketAcceptorConfig conn = new SocketAcceptorConfig();
					hostPort.configureSocketAcceptor(conn);

					// Setup SSL filter
					String vhostSSLCtxFactoryClass = hostPort.getSslFactoryClass();
					HostPortSSLConfig vhostSSLConfig = hostPort.getSSLConfig();
					// A factory class name takes precedence over a keystore config.
					// getSslFactoryClass must return a non-null string, which is empty when
					// unused. A keystore config that fails to load is logged and the port binds
					// without SSL, with SSLEnabled false.
					boolean SSLEnabled = vhostSSLCtxFactoryClass.length() > 0 || (vhostSSLConfig != null);
					if (vhostSSLCtxFactoryClass.length() > 0)
					{
						WMSLoggerFactory.getLogger(Server.class).info("SSL (" + hostPort.toString() + "): " + vhostSSLCtxFactoryClass, "vhost", "comment", 200, vhostName);
						addSSLSupport(conn.getFilterChain(), vhostSSLCtxFactoryClass);
					}
					else if (vhostSSLConfig != null)
					{
						try
						{
							// The keystore path may reference the vhost name and config home,
							// which decodeStorageDir resolves.
							String keyStorePath = decodeStorageDir(vhost, vhostSSLConfig.getKeyStorePath());
							WMSLoggerFactory.getLogger(Server.class).info("SSL (" + hostPort.toString() + "): " + keyStorePath, "vhost", "comment", 200, vhostName);
							SSLContext sslContext = WowzaSSLContextFactory.createServerContext(keyStorePath, vhostSSLConfig.getKeyStorePass(), vhostSSLConfig.getKeyStoreType(), vhostSSLConfig.getSSLProtocol(), vhostSSLConfig.getAlgorithm());
							SSLFilter sslFilter = new SSLFilter(sslContext);
							conn.getFilterChain().addLast("sslFilter", sslFilter);
						}
						catch (Exception er)
						{
							WMSLoggerFactory.getLogger(Server.class).info("SSLConfiguration problem: " + er.toString());
							SSLEnabled = false;
						}
					}

					// Filters run in the order they were added: SSL, then the hand-off to the
					// vhost transport pool, then the codec, so the codec works on decrypted bytes
					// on pool threads.
					conn.setThreadModel(ThreadModel.MANUAL);
					conn.getFilterChain().addLast("threadPool", new ExecutorFilter(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor())));
					conn.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

					WMSLoggerFactory.getLogger(Server.class).info("Bind attempt (" + hostPort.toString() + ":" + hostPort.getProcessorCount() + ")", "vhost", "comment", 200, vhostName);
					ServerHandler handler = new ServerHandler(vhostName, SSLEnabled, hostPort, this);
					// Handler callbacks are moved onto the vhost handler pool, separate from the
					// transport pool used for I/O filtering.
					ServerHandlerThreaded handlerThreaded = new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool().getExecutor());

					// A BindException retries every 5 seconds with no limit, so a port held
					// elsewhere keeps this thread here until it is freed. Any other exception
					// gives up on this port and moves on to the next one.
					boolean tryBind = true;
					int bindCount = 0;
					boolean bound = false;
					while (tryBind)
					{
						try
						{
							acceptor.bind(socketAddress, handlerThreaded, conn);
							WMSLoggerFactory.getLogger(Server.class)
									.info("Bind successful (" + hostPort.toString() + ")", "vhost", "comment", 200, vhostName);
							tryBind = false;
							bound = true;
						}
						catch (BindException e)
						{
							WMSLoggerFactory.getLogger(Server.class).warn("Bind failed, try again (" + hostPort.toString() + "): " + e.toString(), "vhost", "comment", 200, vhostName);
							bindCount++;
							tryBind = true;

							// Delay (sleep) and try again
							try
							{
								Thread.currentThread().sleep(5 * 1000);
							}
							catch (Exception eSleep)
							{
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(Server.class).warn("Bind failed: (" + hostPort.toString() + "): " + e.toString(), "vhost", "comment", 200, vhostName);
							tryBind = false;
						}
					}

					// Only ports that bound are registered on the vhost and announced to their
					// HTTP providers through onBind.
					if (bound)
					{
						vhost.addAcceptor(hostPort, acceptor, handlerThreaded);

						// call the http providers
						List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
						if (httpProviders != null)
						{
							for (IHTTPProvider httpProvider : httpProviders)
							{
								if (httpProvider == null)
									continue;
								httpProvider.onBind(vhost, hostPort);
							}
						}
					}

				}
				vhostHostPortIndex++;
			} // while Ports

			addVHost(vhost);

			vhost.startWinMedia();
			// Startup streams start only after every port has been tried and the vhost is in the
			// tracked list.
			if (vhost.isStartStarupStreams())
				vhost.startStartupStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString());
			e.printStackTrace();
			doWait();
		}
	}

	/**
	 * Returns true only when every vhost known to VHostSingleton reports suspended, so with no
	 * vhosts it returns true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		List<String> vhostNames = VHostSingleton.getVHostNames();
		for (String vhostName : vhostNames)
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (!vhost.isSuspended())
			{
				suspended = false;
			}
		}
		return suspended;
	}

	/**
	 * The command interface is suspended before the vhost ports, so no new commands arrive while
	 * the vhosts are suspending.
	 */
	public void suspendServer()
	{
		suspendCommandInterface();

		suspendAllVHosts();
	}

	public void suspendAllVHosts()
	{
		List<String> vhostNames = VHostSingleton.getVHostNames();
		for (String vhostName : vhostNames)
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			WMSLoggerFactory.getLogger(VHost.class).info("Server.suspendAllVHosts: vhost: " + vhost.getName());
			vhost.suspendAllHostPorts();
		}
	}

	public void unbindAllVHosts()
	{
		List<String> vhostNames = VHostSingleton.getVHostNames();
		for (String vhostName : vhostNames)
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			WMSLoggerFactory.getLogger(VHost.class).info("Server.unbindAllVHosts: vhost: " + vhost.getName());
			vhost.unbindAllHostPorts();
		}
	}

	/**
	 * Starts vhosts in config order. startVHost catches its own errors, so one failing vhost does
	 * not stop the rest.
	 */
	public void startVHosts()
	{
		List<VHostItem> vhostItems = vhostList.getVHostItems();
		for (VHostItem vhostItem : vhostItems)
		{
			startVHost(vhostItem.getName());
		}
	}

	/**
	 * The class must have a static getInstance(boolean) method that returns an SSLContext; it is
	 * called with true. Any failure is logged, and the chain is left without an SSL filter.
	 */
	private void addSSLSupport(DefaultIoFilterChainBuilder chain, String sslContextFactoryClassName)
	{
		try
		{
			Class sslContextFactoryClass = Class.forName(sslContextFactoryClassName);
			if (sslContextFactoryClass != null)
			{
				Method getInstance = sslContextFactoryClass.getMethod("getInstance", new Class[] { boolean.class });
				if (getInstance != null)
				{
					SSLContext sslContext = (SSLContext) getInstance.invoke(null, new Object[] { new Boolean(true) });
					SSLFilter sslFilter = new SSLFilter(sslContext);
					chain.addLast("sslFilter", sslFilter);
				}
				else
				{
					WMSLoggerFactory.getLogger(Server.class).error("addSSLSupport: factory class missing getInstance(boolean) method: " + sslContextFactoryClassName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Server.class).error("addSSLSupport: missing factory class: " + sslContextFactoryClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("addSSLSupport: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the calling thread for 20 seconds after core failures, and an interrupt simply ends
	 * the wait early.
	 */
	private static void doWait()
	{
		try
		{
			Thread.currentThread().sleep(20 * 1000);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Periodic work. It refreshes the I/O counters, runs the media index cache's housekeeping and
	 * calls pg() on a SubCL kept as the second element of an "sl" list. It then idles the client
	 * ID generator, whose errors are ignored.
	 */
	@NoMBean
	public void doWatchdog()
	{
		updateIOPerformance();
		MediaIndexCacheSingleton.getInstance().doWatchdog();

		Map slm = (Map) MediaStreamBase.sinfo.get("sl");
		if (slm != null)
		{
			for (Object kObj : slm.keySet())
			{
				String k = (String) kObj;
				if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
				{
					List li = (List) slm.get(k);
					SubCL cl = null;
					synchronized (li)
					{
						// The list is read under its own lock, and pg() is called after the lock
						// is released.
						if (li.size() > 1)
							cl = (SubCL) li.get(1);
					}
					if (cl != null)
						cl.pg();
				}
			}
		}

		try
		{
			clientIdGenerator.doIdle();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Sums every tracked vhost's overall and per-type counters into new objects, then applies them
	 * to the fields with doSet. The fields change once per call, and with no vhosts the totals
	 * applied are the new counters' starting values.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		Iterator<IVHost> itr = getVHosts().iterator();

		IOPerformanceCounter vhostPerformanceCounter = new IOPerformanceCounter();
		IOPerformanceCounter[] vhostPerformanceCounters = new IOPerformanceCounter[6];
		for (int i = 0; i < vhostPerformanceCounters.length; i++)
		{
			vhostPerformanceCounters[i] = new IOPerformanceCounter();
		}

		while (itr.hasNext())
		{
			VHost vhost = (VHost) itr.next();
			vhostPerformanceCounter.add(vhost.updateIOPerformance());
			for (int i = 0; i < vhostPerformanceCounters.length; i++)
			{
				vhostPerformanceCounters[i].add(vhost.updateIOPerformance(i));
			}
		}

		ioPerformanceCounter.doSet(vhostPerformanceCounter);
		for (int i = 0; i < vhostPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i].doSet(vhostPerformanceCounters[i]);
		}

		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		// connectionType must be between 0 and 5; any other value throws
		// ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public void setIoPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/**
	 * Admission check shared by the whole server. It keeps one burst start time across calls, so
	 * the burst window covers all connections together.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private IServer server = null;
		private long burstTime = -1L;
		/**
		 * 20 minutes, that is 1,200,000 ms, of continuous burst use before new connections are
		 * refused.
		 */
		private static final long BURSTTIMEOUT = 20 * 60 * 1000L;

		public ConnectionValidator(IServer server)
		{
			this.server = server;
		}

		/**
		 * XORs the caller's valSub in place. The limits are parsed from '|'-separated name=value
		 * pairs in a derived string: "c" and "b", each followed by the "slp" value, give the
		 * normal and burst limits. A missing "slp" makes the names "cnull" and "bnull". If either
		 * limit stays 0 the process exits, and a normal limit of -1 admits every connection.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] valSub)
		{
			{
				BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
				byte[] r1BA = r1.toByteArray();
				for (int i = 0; i < valSub.length; i++)
				{
					valSub[i] ^= r1BA[(i + 1) % r1BA.length];
				}
			}
			String s = (String) MediaStreamBase.sinfo.get("s");
			BigInteger k = (BigInteger) MediaStreamBase.sinfo.get("k");
			String r2 = RTMPRequestAdapter.fS(k.toByteArray(), s);
			String rs = (String) MediaStreamBase.sinfo.get("slp");
			long numConnectionsE = 0;
			long numConnectionsB = 0;

			String[] r2SA = r2.split("[|]");
			for (int i = 0; i < r2SA.length; i++)
			{
				String[] r2SA2 = r2SA[i].split("[=]");
				if (r2SA2.length != 2)
					continue;
				try
				{
					if (r2SA2[0].equals("c" + rs))
					{
						numConnectionsE = Long.parseLong(r2SA2[1]);
					}
					else if (r2SA2[0].equals("b" + rs))
					{
						numConnectionsB = Long.parseLong(r2SA2[1]);
					}

				}
				catch (Exception ei)
				{
					WMSLoggerFactory.getLogger(null).error(ei.toString());
				}
			}

			if (numConnectionsE == 0 || numConnectionsB == 0)
			{
				WMSLoggerFactory.getLogger(null).error("system.exit");
				System.exit(1);
			}

			boolean validConnection = (numConnectionsE == -1);
			boolean validBurst = false;
			long connectionCount = 0;

			// With c=100 and b=150: 80 current connections are admitted and the burst clock is
			// reset. 150 or more are refused. 120 are admitted with a warning, until 20 minutes
			// have passed since the first burst admission; after that they are refused until the
			// count drops below 100.
			if (!validConnection)
			{
				connectionCount = server.getConnectionCounter().getCurrent();
				if (connectionCount < numConnectionsE)
				{
					validConnection = true;
					// reset burstTime
					this.burstTime = -1;
				}
				else if (connectionCount >= numConnectionsB)
				{
					validConnection = false;
				}
				else
				{
					long curTime = System.currentTimeMillis();
					validBurst = true;
					validConnection = true;

					if (this.burstTime == -1)
						this.burstTime = curTime;
					else if ((curTime - this.burstTime) > BURSTTIMEOUT)
						validConnection = false;
				}
			}

			// Refusals send an error notice to the client. Burst admissions send a warning and log
			// the new count against the burst limit, for example "121 of 150".
			if (!validConnection)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), "com.lanteza.wms.connect.ErrorServerLicenseLimit");
			}
			else if (validBurst)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), "com.lanteza.wms.connect.WarningServerLicenseLimit");
				WMSLoggerFactory.getLogger(null).warn((connectionCount + 1) + " of " + numConnectionsB, "server", "connect-burst");
			}

			return validConnection;
		}
	}

	/**
	 * Listener added to each vhost's connection counter. It forwards accept, reject and disconnect
	 * events to the server-wide counter and to the counter for the connection type, and then
	 * checks a derived byte array.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Server server = null;
		private byte[] control = null;

		public ConnectionNotifier(Server server)
		{
			this.server = server;
			// control is ModuleConnect.lc XORed with "r1" at offset 11. Each event starts from a
			// copy of it.
			this.control = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.control, 0, ModuleConnect.lc.length);
			BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
			byte[] r1BA = r1.toByteArray();
			for (int i = 0; i < this.control.length; i++)
			{
				this.control[i] ^= r1BA[(i + 11) % r1BA.length];
			}
		}

		/**
		 * XORs each byte with "r2" at offset 8 and requires it to equal control. The first
		 * mismatch logs both values and exits, so the server-wide counter must hand back the array
		 * transformed to match.
		 */
		private void checkLicense(byte[] valA)
		{
			BigInteger r2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
			byte[] r2BA = r2.toByteArray();
			for (int i = 0; i < valA.length; i++)
			{
				valA[i] ^= r2BA[(i + 8) % r2BA.length];
				if (valA[i] != this.control[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server checkLicense exit:" + valA[i] + ":" + this.control[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date time, long millis)
		{
			byte[] valA = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.control, 0, valA, 0, ModuleConnect.lc.length);
			this.server.getConnectionCounter().incrementAccept(holder, time, millis, valA);
			// The per-type counters get the same event without the byte array.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, time, millis);
			checkLicense(valA);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int reason, Date time, long millis)
		{
			byte[] valA = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.control, 0, valA, 0, ModuleConnect.lc.length);
			this.server.getConnectionCounter().incrementReject(holder, reason, time, millis, valA);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, time, millis);
			checkLicense(valA);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean rejected, Date time, long millis)
		{
			byte[] valA = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.control, 0, valA, 0, ModuleConnect.lc.length);
			this.server.getConnectionCounter().decrement(holder, rejected, time, millis, valA);
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, time, millis);
			checkLicense(valA);
		}
	}

	/**
	 * Each vhost gets its own notifier; all of them update the same server-wide counters.
	 */
	@NoMBean
	public void onNewVHost(IVHost vhost)
	{
		ConnectionNotifier cn = new ConnectionNotifier(this);
		vhost.getConnectionCounter().addConnectionListener(cn);
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	@NoMBean
	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	@NoMBean
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	@NoMBean
	public Object getCommandInterface()
	{
		return commandInterface;
	}

	@NoMBean
	public void setCommandInterface(Object commandInterface)
	{
		this.commandInterface = commandInterface;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds become seconds; for example, 90500 ms is logged as 90.5.
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(elapsedTime.getTime() / 1000.0));
	}

	@NoMBean
	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	@NoMBean
	public void removeServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.remove(serverListener);
		}
	}

	@NoMBean
	private void notifyConfigLoaded()
	{
		List tmpServerListeners = null;

		synchronized (serverListeners)
		{
			tmpServerListeners = new ArrayList(serverListeners);
		}

		Iterator iterator = tmpServerListeners.iterator();
		while (iterator.hasNext())
		{
			IServerNotify serverListener = (IServerNotify) iterator.next();
			// Only IServerNotify2 listeners get the config-loaded callback; plain IServerNotify
			// listeners are skipped.
			if (serverListener instanceof IServerNotify2)
				((IServerNotify2) serverListener).onServerConfigLoaded(this);
		}
	}

	@NoMBean
	private void notifyServerCreate()
	{
		List tmpServerListeners = null;

		synchronized (serverListeners)
		{
			tmpServerListeners = new ArrayList(serverListeners);
		}

		Iterator iterator = tmpServerListeners.iterator();
		while (iterator.hasNext())
		{
			IServerNotify serverListener = (IServerNotify) iterator.next();
			serverListener.onServerCreate(this);
		}
	}

	@NoMBean
	private void notifyServerInit()
	{
		List tmpServerListeners = null;

		synchronized (serverListeners)
		{
			tmpServerListeners = new ArrayList(serverListeners);
		}

		for (Iterator iterator = tmpServerListeners.iterator(); iterator.hasNext();)
		{
			IServerNotify serverListener = (IServerNotify) iterator.next();
			serverListener.onServerInit(this);
		}
	}

	@NoMBean
	private void notifyServerShutdownStart()
	{
		List tmpServerListeners = null;

		synchronized (serverListeners)
		{
			tmpServerListeners = new ArrayList(serverListeners);
		}

		for (Iterator iterator = tmpServerListeners.iterator(); iterator.hasNext();)
		{
			IServerNotify serverListener = (IServerNotify) iterator.next();
			serverListener.onServerShutdownStart(this);
		}
	}

	@NoMBean
	private void notifyServerShutdownComplete()
	{
		List tmpServerListeners = null;

		synchronized (serverListeners)
		{
			tmpServerListeners = new ArrayList(serverListeners);
		}

		for (Iterator iterator = tmpServerListeners.iterator(); iterator.hasNext();)
		{
			IServerNotify serverListener = (IServerNotify) iterator.next();
			serverListener.onServerShutdownComplete(this);
		}
	}

	/**
	 * Runs the synchronous agent shutdown on its own thread for stopAdminAgent().
	 */
	class AgentShutdown extends Thread implements Runnable
	{
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(null).info("Server.AgentShutdown.run: Shutdown admin agent");
			stopAdminAgent(false);
		}
	}

	@NoMBean
	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	@NoMBean
	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	/**
	 * Returns the handler pool, not the transport pool.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return this.clientIdGenerator;
	}

	public Properties getDynamicLogProperties()
	{
		return this.dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * A check-and-mark in one step: the first call for a context records it and returns false, and
	 * every later call returns true.
	 */
	public boolean isDynamicLogContextLoaded(String context)
	{
		boolean isLoaded = false;
		synchronized (dynamicLogContext)
		{
			isLoaded = !dynamicLogContext.add(context);
		}
		return isLoaded;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public String getSessionGUID()
	{
		return sessionGuid;
	}

	/**
	 * Returns the cached value if set. Otherwise it reads a conf file named by an encoded lookup
	 * and keeps the last non-blank line that does not start with '#'; for example, "# x", "abc",
	 * "def" gives "def". If the file is missing or has no such line, it writes a new random UUID
	 * there. A read or write error returns whatever was found, possibly null, and only a non-null
	 * result is cached.
	 */
	public String getGUID()
	{
		String r = this.guid;
		BufferedReader in = null;
		PrintWriter out = null;
		if (r == null)
		{
			String home = Bootstrap.getServerHome(2);
			String guidFile = home + File.separatorChar + "conf" + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(114));
			String line = null;
			try
			{
				File f1 = new File(guidFile);
				if (f1.exists())
				{
					in = new BufferedReader(new FileReader(f1));
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("#"))
							continue;
						if (line.length() == 0)
							continue;
						r = line;
					}
				}
				if (r == null)
				{
					r = UUID.randomUUID().toString();
					// false means the file is overwritten, not appended to.
					out = new PrintWriter(new FileOutputStream(f1, false));
					out.println(r);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error("Server.getGUID: File error[" + guidFile + "]: " + e.toString());
			}

			if (r != null)
				this.guid = r;
		}

		// Both streams are closed here, after the try, so they close on every path that opened
		// them.
		try
		{
			if (in != null)
			{
				in.close();
				in = null;
			}

			if (out != null)
			{
				out.close();
				out = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("Server.getGUID: Close error: " + e.toString());
		}

		return r;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public int getCryptoPoolMaxSize()
	{
		return RequestConnectHandshakeCryptoSingleton.getCryptoPoolMaxSize();
	}

	public int getCryptoPoolActiveCount()
	{
		return RequestConnectHandshakeCryptoSingleton.getCryptoPoolActiveCount();
	}

	public long getLiveThreads()
	{
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}

	public long getPeakThreads()
	{
		return ManagementFactory.getThreadMXBean().getPeakThreadCount();
	}

	public long getCurrentHeapSize()
	{
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	}

	/**
	 * MemoryUsage.getMax returns -1 when the JVM has no defined heap maximum.
	 */
	public long getMaxHeapSize()
	{
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
	}

	/**
	 * Reports the committed heap bytes from the memory MXBean.
	 */
	public long getCommittedVirtuallMemory()
	{
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
	}

	/**
	 * The name is taken relative to the conf directory. A name that resolves outside it, such as
	 * "../bin/run.sh", is refused with a warning and returns null.
	 */
	public String readConfig(String filename)
	{
		filename = Bootstrap.getServerHome(2) + "/conf/" + filename;
		if (!isInConfDir(filename))
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.readConfig: file not found[" + filename + "]");
			return null;
		}
		return readXMLConfig(filename);
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links, and requires the directory
	 * name followed by a separator. So "/srv/conf2/a.xml" does not count as inside "/srv/conf",
	 * and neither does the conf directory itself. An I/O error while resolving counts as outside.
	 */
	private static boolean isInConfDir(String path)
	{
		try
		{
			String base = new File(Bootstrap.getServerHome(2) + "/conf").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Uses the same conf directory rule as readConfig, and returns false for paths outside it.
	 */
	public boolean writeConfig(String filename, String fileData)
	{
		filename = Bootstrap.getServerHome(2) + "/conf/" + filename;
		if (!isInConfDir(filename))
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.writeConfig: exception processing[" + filename + "]");
			return false;
		}
		return writeXMLConfig(filename, fileData);
	}

	/**
	 * Parses the file and serializes it again with an identity transformer, so the result is
	 * normalized XML text rather than the original bytes. External entities and DTD loading are
	 * switched off where the parser supports those features. Any failure logs two warnings and
	 * returns null.
	 */
	public static String readXMLConfig(String filename)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// do not resolve external entities or DTDs
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception eFeature)
			{
			}

			FileInputStream fs = new FileInputStream(new File(filename));
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document result = builder.parse(fs);

			StringWriter sw = new StringWriter();
			Transformer transform = TransformerFactory.newInstance().newTransformer();
			StreamResult streamr = new StreamResult(sw);
			DOMSource domsource = new DOMSource(result);
			transform.transform(domsource, streamr);

			return sw.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.readConfig: exception processing[" + filename + "]");
		}

		WMSLoggerFactory.getLogger(Server.class).warn("Server.readConfig: file not found[" + filename + "]");
		return null;
	}

	/**
	 * Writes the data to "<filename>.tmp", then deletes the original and renames the temp file
	 * onto it. A failed write or close returns false and leaves the original untouched. A failed
	 * rename returns false after the original may already have been deleted.
	 */
	public static boolean writeXMLConfig(String filename, String data)
	{
		boolean returnStatus = false;

		File file = new File(filename);
		File newFile = new File(filename + ".tmp");
		Writer output = null;
		try
		{
			output = new BufferedWriter(new FileWriter(newFile));
			output.write(data);
			returnStatus = true;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.writeConfig: exception processing[" + filename + "]");
		}
		finally
		{
			try
			{
				if (output != null)
					output.close();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(Server.class).warn("Server.writeConfig: exception processing[" + filename + "]");
				returnStatus = false;
			}
		}

		if (returnStatus)
		{
			if (file.exists())
				file.delete();
			returnStatus = newFile.renameTo(file);
		}
		return returnStatus;
	}
	
	/**
	 * Reports the timeout value held by the client ID generator.
	 */
	public long getClientIdGeneratorTimeout() {
		return clientIdGenerator.getRandomIdGeneratorTimeout();
	}
	
	/**
	 * Reports the recycle size held by the client ID generator.
	 */
	public int getClientIdGeneratorRecycleSize() {
		return clientIdGenerator.getRecycleSize();
	}
	
	/**
	 * Reports the recycle delay size held by the client ID generator.
	 */
	public int getClientIdGeneratorRecycleDelaySize() {
		return clientIdGenerator.getRecycleDelaySize();
	}
	
}
