package com.lanteza.wms;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Test fixture: a server home in a temporary folder holding a copy of the shipped conf/ and applications/, with the
 * default vhost's port moved to a free port on 127.0.0.1.
 */
public class TestServerHome
{
	public static final String VHOST = "_defaultVHost_";
	public final File home;
	public final int port;
	public final Server server;

	public TestServerHome() throws IOException
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		home = Files.createTempDirectory("home").toFile();
		for (String folder : new String[] {"conf", "applications"})
		{
			Path source = Paths.get(folder);
			try (Stream<Path> files = Files.walk(source))
			{
				for (Path file : (Iterable<Path>) files::iterator)
					Files.copy(file, home.toPath().resolve(folder).resolve(source.relativize(file).toString()));
			}
		}
		Path vhostXML = home.toPath().resolve("conf/VHost.xml");
		String xml = new String(Files.readAllBytes(vhostXML));
		xml = xml.replace("<IpAddress>*</IpAddress>", "<IpAddress>127.0.0.1</IpAddress>").replace("<Port>1935</Port>", "<Port>" + port + "</Port>");
		Files.write(vhostXML, xml.getBytes());
		System.setProperty(Bootstrap.SERVER_HOME_PROPERTY, home.getAbsolutePath());
		server = new Server();
		server.getVHostList().loadConfig();
	}

	/** Starts the default vhost as it stands after Server.onNewVHost's licence check. */
	public VHost startVHost()
	{
		VHostSingleton.setServer(null);
		VHost vhost = (VHost) VHostSingleton.getInstance(VHOST, true);
		server.startVHost(VHOST);
		return vhost;
	}

	public void stopVHost()
	{
		server.stopVHost(VHOST);
	}
}
