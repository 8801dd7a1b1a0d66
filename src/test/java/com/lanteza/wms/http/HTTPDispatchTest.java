/*
 * Starts the default vhost from a temporary server home with a test HTTP provider added to
 * VHost.xml. Over a raw socket it then checks that HTTP requests reach that provider, and it also
 * checks that the live application's modules are registered.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.vhost.VHost;

public class HTTPDispatchTest
{
	private TestServerHome home;
	private VHost vhost;

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		Path vhostXML = home.home.toPath().resolve("conf/VHost.xml");
		String xml = new String(Files.readAllBytes(vhostXML));
		// The provider entry is spliced in before the closing HTTPProviders tag, and the file has
		// to be rewritten before startVHost reads the configuration.
		xml = xml.replace("</HTTPProviders>", "\t<HTTPProvider>\n\t\t\t\t\t\t<BaseClass>" + TestHTTPProvider.class.getName()
				+ "</BaseClass>\n\t\t\t\t\t</HTTPProvider>\n\t\t\t\t</HTTPProviders>");
		Files.write(vhostXML, xml.getBytes());
		vhost = home.startVHost();
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	/** Sends the request in two pieces and reads the answer up to the server's close. */
	private String exchange(String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", home.port))
		{
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			// Sending the request in two writes 200 ms apart makes the server handle a request
			// that arrives across separate reads.
			int half = request.length() / 2;
			out.write(request.substring(0, half).getBytes());
			out.flush();
			Thread.sleep(200);
			out.write(request.substring(half).getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop ends only when the server closes the connection; the 5-second timeout turns
			// a missing close into a failure.
			for (int len; (len = in.read(buffer)) >= 0; )
				answer.write(buffer, 0, len);
			// ISO-8859-1 maps each byte to one character, so the answer text matches the received
			// bytes one to one.
			return answer.toString("ISO-8859-1");
		}
	}

	@Test
	public void httpRequestsReachTheHostPortProvider() throws Exception
	{
		String answer = exchange("POST /test/echo?a=1 HTTP/1.1\r\nHost: localhost\r\nX-Test: yes\r\nContent-Length: 5\r\n\r\nhello");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(answer, answer.contains("\r\nContent-Type: text/plain\r\n"));
		assertTrue(answer, answer.contains("\r\nX-VHost: " + TestServerHome.VHOST + "\r\n"));
		// The expected body is the method, path, query, X-Test header value and request body
		// joined by spaces, 29 characters, which also fixes the Content-Length checked below.
		String body = "POST /test/echo a=1 yes hello";
		assertTrue(answer, answer.endsWith("\r\nContent-Length: " + body.length() + "\r\n\r\n" + body));

		// A path the provider does not handle gets a 404 with an empty body.
		answer = exchange("GET /other HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));
		assertTrue(answer, answer.endsWith("\r\nContent-Length: 0\r\n\r\n"));
	}

	@Test
	public void applicationModulesAreRegistered()
	{
		// getApplication finds "live" only because the test home holds a copy of the applications
		// folder.
		assertTrue(vhost.getApplication("live").getAppInstance("_definst_").getModFunctions().exists("play"));
	}
}
