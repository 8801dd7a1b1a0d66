/*
 * Starts a vhost whose live application also loads SessionModule, publishes a short clip over RTMP
 * as stream cam, and then sends raw HTTP GETs for its playlist and for a media segment. Both
 * answers must be empty 404s. SessionModule's static event list shows that the playlist request
 * made exactly one session, whose query holds an httpSessionId ahead of the caller's token. It
 * also shows that the segment request carrying that query made no new one.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.request.RtmpTestClient;

/**
 * HLS requests over a real socket to the vhost port, through the shipped HTTP provider and the live application's
 * cupertino streamer. The packetizer's constructor refuses without a licence and nothing else can make one, so these
 * requests meet a stream with no packetizer.
 */
public class HlsHttpTest
{
	/** Module that records the HTTP session events. */
	public static class SessionModule
	{
		/**
		 * Static so the test can read what the server-made instance recorded, and synchronized
		 * because server threads add to it. It outlives each test, so setUp clears it.
		 */
		public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
		{
			// Each entry is the stream name, a space, then the session's query string, such as
			// "cam httpSessionId=ab12&token=1", which is the shape the test's regex checks.
			events.add(httpSession.getStreamName() + " " + httpSession.getQueryStr());
		}
	}

	private TestServerHome home;

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		Path appXML = home.home.toPath().resolve("conf/live/Application.xml");
		String xml = new String(Files.readAllBytes(appXML));
		// Adds the module just before the closing Modules tag of the test home's live
		// Application.xml, so the vhost loads it when it starts; this has to happen before
		// startVHost.
		Files.write(appXML, xml.replace("</Modules>", "<Module><Name>sessions</Name><Class>" + SessionModule.class.getName() + "</Class></Module></Modules>").getBytes());
		SessionModule.events.clear();
		home.startVHost();
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	private String get(String uri) throws Exception
	{
		// Sends one request and reads until the server closes the connection, so headers and any
		// body come back as one string. The 5 s timeout makes a server that keeps the connection
		// open fail the read instead of hanging the test.
		try (Socket socket = new Socket("127.0.0.1", home.port))
		{
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) >= 0; )
				answer.write(buffer, 0, len);
			// ISO-8859-1 maps each byte to one char, so the answer's bytes survive unchanged for
			// the string checks.
			return answer.toString("ISO-8859-1");
		}
	}

	@Test
	public void playlistOfALiveStreamWithNoPacketizer() throws Exception
	{
		List<AMFPacket> packets = RtmpTestClient.media(new File(home.home, "in.flv"), 1, "testsrc");
		try (RtmpTestClient publisher = new RtmpTestClient(home.port))
		{
			int publishId = publisher.createStream("live");
			publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			for (AMFPacket packet : packets)
				publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode(), packet.getData());

			String answer = get("/live/cam/playlist.m3u8?token=1");
			assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));
			assertTrue(answer, answer.endsWith("\r\nContent-Length: 0\r\n\r\n"));
			assertEquals(1, SessionModule.events.size());
			assertTrue(SessionModule.events.get(0), SessionModule.events.get(0).matches("cam httpSessionId=[0-9a-z]+&token=1"));

			// substring(4) drops the "cam " prefix, leaving the session's own query to send back
			// with the segment request.
			String sessionQuery = SessionModule.events.get(0).substring(4);
			answer = get("/live/_definst_/cam/media_1.ts?" + sessionQuery);
			assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));
			assertEquals("the session's own id finds the session", 1, SessionModule.events.size());
		}
	}
}
