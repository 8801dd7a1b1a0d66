/*
 * Starts the default virtual host on a free loopback port, checks that its single acceptor takes
 * connections, then stops the host and checks that it leaves VHostSingleton and frees the port.
 * The conf is copied into a temporary home with IpAddress and Port rewritten. The server home
 * property is set before the Server is created and its vhost config is loaded.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;

public class VHostBindTest
{
	@Test
	public void startAndStopTheDefaultVHost() throws Exception
	{
		int port;
		// Binding port 0 gets a free port from the OS; the probe closes before the vhost binds, so
		// the port is only likely to still be free.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		File home = Files.createTempDirectory("vhost").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.copy(new File("conf/VHosts.xml").toPath(), new File(conf, "VHosts.xml").toPath());
		String vhostXML = new String(Files.readAllBytes(new File("conf/VHost.xml").toPath()));
		// These plain string replaces only take effect if VHost.xml holds exactly these elements.
		vhostXML = vhostXML.replace("<IpAddress>*</IpAddress>", "<IpAddress>127.0.0.1</IpAddress>").replace("<Port>1935</Port>", "<Port>" + port + "</Port>");
		Files.write(new File(conf, "VHost.xml").toPath(), vhostXML.getBytes());
		System.setProperty(Bootstrap.SERVER_HOME_PROPERTY, home.getAbsolutePath());

		Server server = new Server();
		server.getVHostList().loadConfig();
		// the vhost as it stands after Server.onNewVHost's licence check
		VHostSingleton.setServer(null);
		assertNotNull(VHostSingleton.getInstance("_defaultVHost_", true));
		server.startVHost("_defaultVHost_");

		VHost vhost = (VHost) VHostSingleton.getInstance("_defaultVHost_");
		assertEquals(1, vhost.getAcceptors().size());
		// A successful connect shows the acceptor is listening on the rewritten address and port.
		new Socket("127.0.0.1", port).close();

		server.stopVHost("_defaultVHost_");
		assertTrue(VHostSingleton.getVHostNames().isEmpty());
		// Retries every 100 ms; each accepted connection means the port is still bound. The loop
		// ends at the first refused connection and fails once 30 tries have passed.
		for (int i = 0; ; i++)
		{
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
				assertTrue("port still bound", i < 30);
				Thread.sleep(100);
			}
			catch (ConnectException e)
			{
				break;
			}
		}
	}
}
