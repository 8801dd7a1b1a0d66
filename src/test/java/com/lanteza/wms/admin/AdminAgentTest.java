/*
 * Starts the JMX admin agent on loopback ports and checks which members the server MBean exposes.
 * The check is made both in the platform MBean server and over the RMI connector, and afterwards
 * the test confirms that shutting the agent down unregisters the MBean.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;

public class AdminAgentTest
{
	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns the port
	 * number for the agent to use.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void registersTheServerWithoutNoMBeanMembers() throws Exception
	{
		Server server = new Server();
		JMXRemoteConfig config = new JMXRemoteConfig();
		config.setEnable(true);
		config.setIpAddress("127.0.0.1");
		config.setRmiConnectorPort(freePort());
		config.setRmiServerPort(freePort());
		AdminAgent agent = new AdminAgent(server, server.getVHostList());
		agent.start(config);

		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.lanteza.wms:type=Server");
		try
		{
			MBeanInfo info = mbeanServer.getMBeanInfo(name);
			StringBuilder members = new StringBuilder();
			// Each name is followed by a space, so the indexOf checks below match whole names
			// rather than prefixes of longer ones.
			for (MBeanAttributeInfo attribute : info.getAttributes())
				members.append(attribute.getName()).append(' ');
			for (MBeanOperationInfo operation : info.getOperations())
				members.append(operation.getName()).append(' ');
			assertTrue(members.toString(), members.indexOf("CoreTransportPoolSize ") >= 0);
			assertTrue(members.toString(), members.indexOf("stopVHost ") >= 0);
			assertFalse(members.toString(), members.indexOf("stopServer ") >= 0);
			assertFalse(members.toString(), members.indexOf("JmxRemoteConfig ") >= 0);

			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + config.getRmiConnectorPort() + "/jmxrmi");
			try (JMXConnector connector = JMXConnectorFactory.connect(url))
			{
				MBeanServerConnection connection = connector.getMBeanServerConnection();
				// Reading the attribute through the connector shows it is served on the configured
				// RMI connector port, and the value expected there is 16.
				assertEquals(16, connection.getAttribute(name, "CoreTransportPoolSize"));
			}
		}
		finally
		{
			agent.shutdown();
		}
		// agent.shutdown ran in finally even if an assertion failed, and after it the Server MBean
		// must no longer be registered.
		assertFalse(mbeanServer.isRegistered(name));
	}
}
