/*
 * Publishes the server to the platform MBean server and can open a JMX connector over RMI. start
 * wraps the Server in an AdminObject, a DynamicMBean built by reflection from its public methods,
 * and records each registered ObjectName. When remote access is enabled, start also creates an RMI
 * registry and a connector server whose sockets bind to the configured address. shutdown stops the
 * connector, unexports the registry and unregisters the recorded names, so it undoes whatever
 * start managed to set up. The static mbeanServer is assigned by the constructor and read by the
 * static helpers.
 */
package com.lanteza.wms.admin;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;

public class AdminAgent
{
	/**
	 * Static and shared by all instances; it stays null until the first AdminAgent is constructed,
	 * which isMBeanServerRunning and getMBeanValueLong depend on.
	 */
	private static MBeanServer mbeanServer = null;

	private Server server = null;
	private VHostList vhostList = null;
	/**
	 * Holds exactly the names start registered, so shutdown unregisters only those.
	 */
	private List<ObjectName> objectNames = new ArrayList<ObjectName>();
	private Registry registry = null;
	private JMXConnectorServer connectorServer = null;

	public AdminAgent(Server server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		mbeanServer = ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Any exception is logged and ends start early; whatever was already created stays in the
	 * fields and is torn down by shutdown.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		try
		{
			// The Server MBean is registered only when the admin interface object list contains
			// "server".
			if (server.getAdminInterfaceObjectList().contains("server"))
			{
				ObjectName objectName = new ObjectName("com.lanteza.wms:type=Server");
				mbeanServer.registerMBean(new AdminObject(server), objectName);
				objectNames.add(objectName);
			}

			if (jmxRemoteConfig != null && jmxRemoteConfig.isEnable())
			{
				final InetAddress address = InetAddress.getByName(jmxRemoteConfig.getIpAddress());
				// The same factory serves the registry and the connector, so every RMI listening
				// socket binds only to the configured address; a backlog of 0 makes ServerSocket
				// use its default backlog.
				RMIServerSocketFactory socketFactory = new RMIServerSocketFactory()
				{
					public ServerSocket createServerSocket(int port) throws java.io.IOException
					{
						return new ServerSocket(port, 0, address);
					}
				};
				registry = LocateRegistry.createRegistry(jmxRemoteConfig.getRmiConnectorPort(), null, socketFactory);

				String host = jmxRemoteConfig.getIpAddress();
				// Remote objects are exported on rmiServerPort, while clients find the connector
				// under the name jmxrmi in the registry on rmiConnectorPort.
				JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + host + ":" + jmxRemoteConfig.getRmiServerPort() + "/jndi/rmi://" + host + ":"
						+ jmxRemoteConfig.getRmiConnectorPort() + "/jmxrmi");
				Map<String, Object> env = new HashMap<String, Object>();
				// Without this entry, the connector's exported RMI objects would use the default
				// socket factory instead of the address-bound one.
				env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, socketFactory);
				connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
				connectorServer.start();
				WMSLoggerFactory.getLogger(AdminAgent.class).info("AdminAgent: JMX connector listening: " + url, "server", "comment");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error("AdminAgent.start: " + e.toString());
		}
	}

	public void shutdown()
	{
		try
		{
			// The connector is stopped before its registry is unexported, and each field is
			// cleared after its step so that those steps are skipped on a later call.
			if (connectorServer != null)
				connectorServer.stop();
			connectorServer = null;
			if (registry != null)
				UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error("AdminAgent.shutdown: " + e.toString());
		}

		// Each name is unregistered in its own try so one failure does not skip the rest; the list
		// is then cleared, so a second shutdown unregisters nothing.
		for (ObjectName objectName : objectNames)
		{
			try
			{
				mbeanServer.unregisterMBean(objectName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error("AdminAgent.shutdown: " + objectName + ": " + e.toString());
			}
		}
		objectNames.clear();
	}

	public static boolean isMBeanServerRunning()
	{
		return mbeanServer != null;
	}

	/**
	 * Returns defaultValue when the MBean server is not yet set (the NullPointerException is
	 * caught), when the name is malformed or the attribute is missing, or when the value is not a
	 * Number; a fractional number is truncated by longValue.
	 */
	public static long getMBeanValueLong(String objectName, String attribute, long defaultValue)
	{
		try
		{
			Object value = mbeanServer.getAttribute(new ObjectName(objectName), attribute);
			if (value instanceof Number)
				return ((Number) value).longValue();
		}
		catch (Exception e)
		{
		}
		return defaultValue;
	}

	/**
	 * Exposes one object to JMX through reflection: its public methods are sorted into getters,
	 * setters and operations once in the constructor, and every later JMX call is dispatched to
	 * the matching Method through call.
	 */
	static class AdminObject implements DynamicMBean
	{
		private Object object = null;
		/**
		 * LinkedHashMap keeps getters in getMethods order, which sets the order of the attributes
		 * in the MBeanInfo.
		 */
		private Map<String, Method> getters = new LinkedHashMap<String, Method>();
		private Map<String, Method> setters = new HashMap<String, Method>();
		private List<Method> operations = new ArrayList<Method>();
		private MBeanInfo info = null;

		AdminObject(Object object)
		{
			this.object = object;
			// Methods declared by Object, static methods and @NoMBean methods are skipped.
			// getName() makes attribute "Name", and isRunning() makes "Running" only when it
			// returns primitive boolean. A one-argument void setName becomes a setter; every other
			// method becomes an operation.
			for (Method method : object.getClass().getMethods())
			{
				if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers()) || method.isAnnotationPresent(NoMBean.class))
					continue;
				String name = method.getName();
				int params = method.getParameterTypes().length;
				if (params == 0 && method.getReturnType() != void.class && name.startsWith("get") && name.length() > 3)
					getters.put(name.substring(3), method);
				else if (params == 0 && method.getReturnType() == boolean.class && name.startsWith("is") && name.length() > 2)
					getters.put(name.substring(2), method);
				else if (params == 1 && method.getReturnType() == void.class && name.startsWith("set") && name.length() > 3)
					setters.put(name.substring(3), method);
				else
					operations.add(method);
			}

			List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
			for (String name : getters.keySet())
			{
				Method getter = getters.get(name);
				Method setter = setters.get(name);
				// A setter whose parameter type differs from the getter's return type is
				// discarded, so the attribute is read-only and that setter is not offered as an
				// operation either.
				if (setter != null && setter.getParameterTypes()[0] != getter.getReturnType())
					setters.remove(name);
				attributes.add(new MBeanAttributeInfo(name, getter.getReturnType().getName(), name, true, setters.containsKey(name), getter.getName().startsWith("is")));
			}
			// The loop iterates a copy because it removes from setters; a setter with no matching
			// getter becomes an operation instead of a write-only attribute.
			for (String name : new ArrayList<String>(setters.keySet()))
			{
				if (!getters.containsKey(name))
					operations.add(setters.remove(name));
			}

			List<MBeanOperationInfo> operationInfos = new ArrayList<MBeanOperationInfo>();
			for (Method method : operations)
				operationInfos.add(new MBeanOperationInfo(method.getName(), method));

			// No constructors or notifications are advertised; the info is built once and returned
			// unchanged by getMBeanInfo.
			info = new MBeanInfo(object.getClass().getName(), object.getClass().getSimpleName(), attributes.toArray(new MBeanAttributeInfo[0]),
					new MBeanConstructorInfo[0], operationInfos.toArray(new MBeanOperationInfo[0]), new MBeanNotificationInfo[0]);
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
		{
			Method getter = getters.get(attribute);
			if (getter == null)
				throw new AttributeNotFoundException(attribute);
			return call(getter, new Object[0]);
		}

		public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
		{
			Method setter = setters.get(attribute.getName());
			if (setter == null)
				throw new AttributeNotFoundException(attribute.getName());
			call(setter, new Object[] { attribute.getValue() });
		}

		/**
		 * A name that fails is left out silently, so the result can be shorter than the request;
		 * setAttributes likewise returns only the attributes it applied.
		 */
		public AttributeList getAttributes(String[] attributes)
		{
			AttributeList list = new AttributeList();
			for (String name : attributes)
			{
				try
				{
					list.add(new Attribute(name, getAttribute(name)));
				}
				catch (Exception e)
				{
				}
			}
			return list;
		}

		public AttributeList setAttributes(AttributeList attributes)
		{
			AttributeList list = new AttributeList();
			for (Attribute attribute : attributes.asList())
			{
				try
				{
					setAttribute(attribute);
					list.add(attribute);
				}
				catch (Exception e)
				{
				}
			}
			return list;
		}

		/**
		 * An operation matches only on its name and on the exact class names in signature, such as
		 * "int" or "java.lang.String"; a null signature means no parameters. The first match in
		 * operations order is invoked with params unconverted, and no match raises a
		 * ReflectionException wrapping NoSuchMethodException.
		 */
		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
		{
			for (Method method : operations)
			{
				if (!method.getName().equals(actionName))
					continue;
				Class<?>[] types = method.getParameterTypes();
				int count = signature == null ? 0 : signature.length;
				if (types.length != count)
					continue;
				boolean match = true;
				for (int i = 0; i < count; i++)
					match &= types[i].getName().equals(signature[i]);
				if (match)
					return call(method, params == null ? new Object[0] : params);
			}
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}

		public MBeanInfo getMBeanInfo()
		{
			return info;
		}

		/**
		 * An exception thrown by the target method becomes an MBeanException carrying that
		 * exception, or carrying the InvocationTargetException when the cause is an Error; access
		 * or argument failures become ReflectionException.
		 */
		private Object call(Method method, Object[] args) throws MBeanException, ReflectionException
		{
			try
			{
				return method.invoke(object, args);
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				Throwable cause = e.getCause();
				throw new MBeanException(cause instanceof Exception ? (Exception) cause : e);
			}
			catch (Exception e)
			{
				throw new ReflectionException(e);
			}
		}
	}
}
