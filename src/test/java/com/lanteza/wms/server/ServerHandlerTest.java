package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class ServerHandlerTest
{
	private static final String NAME = "_defaultVHost_";
	private Server server = null;
	private int port = 0;

	@Before
	public void setUp() throws Exception
	{
		// The port is free when probed. The probe is closed so the vhost can bind the same number.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		File conf = new File(Files.createTempDirectory("handler").toFile(), "conf");
		conf.mkdirs();
		Files.copy(new File("conf/VHosts.xml").toPath(), new File(conf, "VHosts.xml").toPath());
		String xml = new String(Files.readAllBytes(new File("conf/VHost.xml").toPath()));
		// Binds the vhost to loopback on the probed port instead of every address on 1935, so
		// tests do not clash with a running server.
		xml = xml.replace("<IpAddress>*</IpAddress>", "<IpAddress>127.0.0.1</IpAddress>").replace("<Port>1935</Port>", "<Port>" + port + "</Port>");
		Files.write(new File(conf, "VHost.xml").toPath(), xml.getBytes());
		System.setProperty(Bootstrap.SERVER_HOME_PROPERTY, conf.getParent());
		// With no server set, getInstance creates the vhost without passing through the server;
		// licenceCheckRefusesConnection sets it to show the other path.
		VHostSingleton.setServer(null);
		server = new Server();
		server.getVHostList().loadConfig();
	}

	@After
	public void tearDown()
	{
		VHostSingleton.setServer(null);
	}

	@Test
	public void plainHandshakeBehindTheLicenceCheck() throws Exception
	{
		// the vhost as it stands after Server.onNewVHost's licence check
		VHost vhost = (VHost) VHostSingleton.getInstance(NAME, true);
		server.startVHost(NAME);
		byte[] c1 = new byte[1536];
		new Random().nextBytes(c1);
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			// Sends version 3 and C1 in two writes, 700 bytes then 836, so that the handshake must
			// wait for the full 1536 bytes.
			out.write(3);
			out.write(c1, 0, 700);
			out.flush();
			Thread.sleep(200);
			out.write(c1, 700, 836);
			// The reply is S0 plus S1 plus S2. S2 starts at byte 1537 and must echo C1.
			byte[] s = new byte[1 + 2 * 1536];
			new DataInputStream(socket.getInputStream()).readFully(s);
			assertEquals(3, s[0]);
			assertArrayEquals(c1, Arrays.copyOfRange(s, 1537, s.length));
			// A C2 of zeros completes the handshake. The loop then waits up to 5 s for a single
			// session whose session info reports the handshake done.
			out.write(new byte[1536]);
			out.flush();
			for (int i = 0; vhost.getSessions().size() != 1 || ((RtmpSessionInfo) vhost.getSessions().get(0).getAttribute("wmsSessionInfo")).getHandshakeState() != RtmpSessionInfo.HANDSHAKE_DONE; i++)
			{
				assertTrue(i < 50);
				Thread.sleep(100);
			}
		}
		finally
		{
			server.stopVHost(NAME);
		}
	}

	@Test
	public void connectionCountedAndNotifiedBehindTheLicenceCheck() throws Exception
	{
		// Listener callbacks may run on server threads, so every access to events is synchronized.
		final List<String> events = new ArrayList<String>();
		VHost vhost = (VHost) VHostSingleton.getInstance(NAME, true);
		final ConnectionCounter counter = vhost.getConnectionCounter();
		counter.addConnectionListener(new IConnectionNotify()
		{
			public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date time, long millis)
			{
				assertSame(counter, connectionCounter);
				synchronized (events)
				{
					events.add("accept");
				}
			}

			public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int reason, Date time, long millis)
			{
				synchronized (events)
				{
					events.add("reject");
				}
			}

			public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean rejected, Date time, long millis)
			{
				synchronized (events)
				{
					events.add(rejected ? "rejected disconnect" : "disconnect");
				}
			}
		});
		server.startVHost(NAME);
		try
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				// Waits up to 5 s for the accepted socket to become a session. The counter must
				// then show one connection and only "accept" must have been reported.
				for (int i = 0; vhost.getSessions().size() != 1; i++)
				{
					assertTrue(i < 50);
					Thread.sleep(100);
				}
				assertEquals(1, counter.getCurrent());
				synchronized (events)
				{
					assertEquals(Arrays.asList("accept"), events);
				}
			}
			// After the client closes, waits until the session is gone and the count is back to
			// zero. The listener must then have added a plain "disconnect", not a rejected one.
			for (int i = 0; !vhost.getSessions().isEmpty() || counter.getCurrent() != 0; i++)
			{
				assertTrue(i < 50);
				Thread.sleep(100);
			}
			synchronized (events)
			{
				assertEquals(Arrays.asList("accept", "disconnect"), events);
			}
		}
		finally
		{
			server.stopVHost(NAME);
		}
	}

	@Test
	public void licenceCheckRefusesConnection() throws Exception
	{
		VHostSingleton.setServer(server);
		try
		{
			// With the server set, creating the vhost must throw RuntimeException and leave no
			// instance registered under the name.
			VHostSingleton.getInstance(NAME, true);
			fail("onNewVHost passed its licence check");
		}
		catch (RuntimeException e)
		{
		}
		assertNull(VHostSingleton.getInstance(NAME));
		VHostSingleton.setServer(null);
		// what VHostSingleton would set if the vhost had passed: the server's validator refuses every connection
		VHost vhost = (VHost) VHostSingleton.getInstance(NAME, true);
		vhost.getConnectionCounter().setConnectionValidator(server.getConnectionValidator(), server.getConnectionCounter());
		server.startVHost(NAME);
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(5000);
			// The server closes the refused connection without sending anything, so the first read
			// returns end of stream, and no session remains.
			assertEquals(-1, socket.getInputStream().read());
			assertTrue(vhost.getSessions().isEmpty());
		}
		finally
		{
			server.stopVHost(NAME);
		}
	}
}
