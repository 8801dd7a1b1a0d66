/*
 * Checks that the server's command interface reads commands line by line from a TCP socket, across
 * writes that split a line. Each line gets either "OK" or an "ERROR …" reply. After
 * stopCommandInterface and the pool's termination, the port must stop accepting connections.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

public class CommandInterfaceTest
{
	@Test
	public void answersEachLine() throws Exception
	{
		Server server = new Server();
		ThreadPool pool = new ThreadPool(null, "ServerTransport");
		pool.init(2);
		// The command interface runs its connections on the server's transport thread pool. The
		// test sets that private field to a two-thread pool by reflection before starting the
		// interface.
		Field field = Server.class.getDeclaredField("transportThreadPool");
		field.setAccessible(true);
		field.set(server, pool);
		int port;
		// Picks a port that is free when probed, then closes the probe so the command interface
		// can bind it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		server.setCommandInterfaceHostPort(new HostPort(InetAddress.getByName("127.0.0.1"), port));
		server.startCommandInterface();
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// "restartEverything" is a complete unknown line and must be answered at once.
			// "stopVH" has no line end yet, so it must wait.
			out.write("restartEverything\r\nstopVH".getBytes("UTF-8"));
			out.flush();
			assertEquals("ERROR unknown command: restartEverything", in.readLine());
			Thread.sleep(200);
			// This completes the line as "stopVHost noSuchVHost", which gets "OK". A bare
			// "stopVHost" without a name gets the missing-name error.
			out.write("ost noSuchVHost\nstopVHost\n".getBytes("UTF-8"));
			out.flush();
			assertEquals("OK", in.readLine());
			assertEquals("ERROR missing vhost name: stopVHost", in.readLine());
		}
		finally
		{
			server.stopCommandInterface();
			pool.terminate();
		}
		// the acceptor's selector closes the listening channel on its next round
		for (int i = 0; ; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				if (i == 30)
					fail("still listening");
				Thread.sleep(100);
			}
			catch (ConnectException e)
			{
				break;
			}
		}
	}
}
