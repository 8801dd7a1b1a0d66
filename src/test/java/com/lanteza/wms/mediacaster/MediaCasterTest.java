/*
 * makeMedia runs once: it captures the RTP packets and SDP that ffmpeg produces for a three-second
 * H.264 clip into static fields that every RtspSource replays. Each test starts a vhost whose
 * rtplive application has a 2000 ms streamTimeout, then pulls a stream through the media caster by
 * RTMP play or by acquire. It then polls the RtspSource's volatile counters, or the application's
 * streams, with waitFor until the expected state appears. RtspSource accepts on a loopback port,
 * serves each connection on its own thread, and is closed in tearDown after the casters are shut
 * down.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.IRTPSessionDescriptionSessionHandler;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionData;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.request.RtmpTestClient;

/**
 * The rtp media caster pulling from an RTSP source on loopback, written here: it answers DESCRIBE with the SDP that
 * ffmpeg wrote for an H.264 RTP stream (Digest authentication when it has a password), SETUP interleaved and PLAY,
 * then sends the RTP packets that ffmpeg sent, as interleaved frames, and falls silent.
 */
public class MediaCasterTest
{
	/**
	 * The captured packets in arrival order, replayed in full after each PLAY.
	 */
	private static List<byte[]> rtp = new ArrayList<byte[]>();
	private static String sdp = null;

	private TestServerHome home;
	private IApplicationInstance appInstance;
	private RtspSource source;

	@BeforeClass
	public static void makeMedia() throws Exception
	{
		File sdpFile = Files.createTempDirectory("rtp").resolve("src.sdp").toFile();
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			// 4 MiB lets a burst of datagrams wait in the kernel while the loop copies them out
			// one at a time.
			socket.setReceiveBufferSize(4 << 20);
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-bf", "0", "-g", "5", "-flags:v", "+global_header", "-bsf:v", "dump_extra", "-an", "-f", "rtp", "-sdp_file", sdpFile.getPath(), "rtp://127.0.0.1:" + socket.getLocalPort()).inheritIO().start();
			// The first wait is 20 s to cover ffmpeg's start; after the first packet it drops to 1
			// s, so one second of silence ends the loop through the timeout.
			socket.setSoTimeout(20000);
			try
			{
				while (true)
				{
					DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
					socket.receive(packet);
					rtp.add(Arrays.copyOf(packet.getData(), packet.getLength()));
					socket.setSoTimeout(1000);
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			assertEquals(0, ffmpeg.waitFor());
		}
		// Adds a control attribute after the video media line, so the track URL is Content-Base
		// plus trackID=1, the same URL PLAY names in RTP-Info.
		sdp = new String(Files.readAllBytes(sdpFile.toPath())).replaceFirst("(m=video[^\n]*\n)", "$1a=control:trackID=1\r\n");
		assertTrue(rtp.size() > 20);
	}

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		Path appXML = home.home.toPath().resolve("conf/rtplive/Application.xml");
		String xml = new String(Files.readAllBytes(appXML));
		// The 2000 ms streamTimeout is what the watchdog test waits out.
		Files.write(appXML, xml.replace("</Properties>", "<Property><Name>streamTimeout</Name><Value>2000</Value><Type>Integer</Type></Property></Properties>").getBytes());
		appInstance = home.startVHost().getApplication("rtplive").getAppInstance("_definst_");
	}

	@After
	public void tearDown() throws Exception
	{
		appInstance.getMediaCasterStreams().shutdown(true);
		if (source != null)
			source.close();
		home.stopVHost();
	}

	/**
	 * Polls every 50 ms and returns false once the deadline passes with the condition still false.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** An RTMP play of the source's URL in the rtp-live application pulls it: the player gets the AVC config and key frames. */
	@Test
	public void pullPlaysOverRtmp() throws Exception
	{
		source = new RtspSource(null);
		assertPlaysConfigAndKeyFrames(source.url(null));
	}

	/** Debian's rtsp-server-perl relays what ffmpeg publishes to it; the caster pulls that over UDP RTP. */
	@Test
	public void pullOverUdpFromADebianRtspServer() throws Exception
	{
		int clientPort = freePort(), sourcePort = freePort();
		// The RTP port range comes from the client port so different runs use different ranges:
		// client port 45123 gives 20000 + 5123 × 4 = 40492.
		Process server = new ProcessBuilder("rtsp-server-perl", "-c", "" + clientPort, "-s", "" + sourcePort, "--rtp_start_port", "" + (20000 + clientPort % 10000 * 4)).redirectErrorStream(true).redirectOutput(new File(home.home, "rtsp-server.log")).start();
		Process publisher = null;
		try
		{
			// The pauses give the server time to listen and the publisher time to start sending
			// before the caster connects.
			Thread.sleep(1000);
			publisher = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "30", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-bf", "0", "-g", "5", "-f", "rtsp", "rtsp://127.0.0.1:" + sourcePort + "/cam").inheritIO().start();
			Thread.sleep(2000);
			// With interleaving off, the caster takes the RTP over UDP.
			appInstance.getMediaCasterProperties().setProperty("forceInterleaved", false);
			assertPlaysConfigAndKeyFrames("rtsp://127.0.0.1:" + clientPort + "/cam");
		}
		finally
		{
			if (publisher != null)
				publisher.destroy();
			server.destroy();
		}
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private void assertPlaysConfigAndKeyFrames(String url) throws Exception
	{
		try (RtmpTestClient player = new RtmpTestClient(home.port))
		{
			int playId = player.createStream("rtplive");
			player.call(playId, "play", new AMFDataItem(url));
			boolean config = false;
			int keyFrames = 0;
			long end = System.currentTimeMillis() + 20000;
			// Reads until two key frames have followed a config, or 20 s pass; key frames seen
			// before the config are not counted.
			while (keyFrames < 2 && System.currentTimeMillis() < end)
			{
				RtmpTestClient.Message message = player.read();
				// Only video messages (type 9) whose first byte is 0x17, an AVC key frame in FLV,
				// count; a second byte of 0 marks the AVC config.
				if (message.type != 9 || message.body.length < 2 || message.body[0] != 0x17)
					continue;
				if (message.body[1] == 0)
					config = true;
				else if (config)
					keyFrames++;
			}
			assertTrue(config);
			assertEquals(2, keyFrames);
		}
	}

	/** A wrong password gets the source's 401 on each attempt and the caster tries again; the right one pulls the stream. */
	@Test
	public void digestAuthentication() throws Exception
	{
		source = new RtspSource("secret");
		String url = source.url("user:wrong");
		assertNotNull(appInstance.getMediaCasterStreams().acquire(url, "rtp-live"));
		// Each refused try closes its connection, so two refusals mean the caster came back at
		// least once.
		assertTrue(waitFor(() -> source.refused >= 2, 15000));
		assertNull(appInstance.getStreams().getStream(url));
		// Setting the source's password to "wrong" makes the URL's unchanged credentials correct
		// on the next attempt.
		source.password = "wrong";
		assertTrue(waitFor(() -> appInstance.getStreams().getStream(url) != null, 15000));
	}

	/** A challenge with qop=auth is answered with the caster's own client nonce and count. */
	@Test
	public void digestAuthenticationWithQop() throws Exception
	{
		source = new RtspSource("secret");
		source.qop = true;
		String url = source.url("user:secret");
		appInstance.getMediaCasterStreams().acquire(url, "rtp-live");
		assertTrue(waitFor(() -> appInstance.getStreams().getStream(url) != null, 15000));
	}

	/** When the source falls silent, the watchdog tears the session down after streamTimeout and the caster connects again. */
	@Test
	public void watchdogResetsStalledCaster() throws Exception
	{
		source = new RtspSource(null);
		String url = source.url(null);
		appInstance.getMediaCasterStreams().acquire(url, "rtp-live");
		assertTrue(waitFor(() -> source.plays == 1, 15000));
		// The source falls silent after sending its packets, so after streamTimeout a teardown and
		// a second DESCRIBE show the caster was reset and reconnected.
		assertTrue(waitFor(() -> source.teardowns >= 1 && source.describes >= 2, 15000));
	}

	/** A description provider (rtpSessionDescriptionDataProviderClass) whose first fetch fails with an exception. */
	public static class FailingOnceProvider extends RTPSessionDescriptionDataProviderBasic
	{
		/**
		 * Static so the class the caster instantiates by name shares the count with the test.
		 */
		static volatile int calls = 0;

		public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int attemptIndex, IRTPSessionDescriptionSessionHandler sessionHandler, RTPMediaCaster rtpMediaCaster)
		{
			// Only the first call throws; every later call delegates to the basic provider.
			if (calls++ == 0)
				throw new IllegalStateException("first fetch fails");
			return super.getSessionDescriptionData(appInstance, streamName, attemptIndex, sessionHandler, rtpMediaCaster);
		}
	}

	/** A connect attempt that ends in an exception ends its reconnector, so a reset of the caster connects again. */
	@Test
	public void resetAfterAFailedConnectConnectsAgain() throws Exception
	{
		source = new RtspSource(null);
		appInstance.getMediaCasterProperties().setProperty("rtpSessionDescriptionDataProviderClass", FailingOnceProvider.class.getName());
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(source.url(null), "rtp-live");
		assertTrue(waitFor(() -> FailingOnceProvider.calls == 1, 15000));
		// Lets the failed attempt run to its end before the reset.
		Thread.sleep(500);
		item.reset();
		assertTrue(waitFor(() -> source.plays == 1, 15000));
	}

	/** An interleaved message that comes while another thread still decodes the one before is left for that thread to decode next. */
	@Test
	public void messageDuringADecodeWaitsForIt() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		// One interleaved frame: '$', channel 0, a two-byte big-endian length of 1, and one
		// payload byte.
		byte[] frame = {'$', 0, 0, 1, 0};
		Thread first = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(frame)));
		// The test waits until the first thread is BLOCKED while this thread holds the worker's
		// monitor, then delivers a second message from inside it; the first thread must then
		// finish within 5 s.
		synchronized (worker)
		{
			first.start();
			assertTrue(waitFor(() -> first.getState() == Thread.State.BLOCKED, 5000));
			worker.onMessage(null, ByteBuffer.wrap(frame));
		}
		first.join(5000);
		assertTrue(!first.isAlive());
	}

	static String md5(String value) throws Exception
	{
		// Signum 1 keeps the digest positive, and %032x restores leading zeros, so a digest
		// beginning with 0x0a still prints as 32 hex characters.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(value.getBytes())));
	}

	class RtspSource implements AutoCloseable
	{
		/**
		 * Port 0 picks a free port, bound to loopback only.
		 */
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		/**
		 * Accepted sockets are kept so close() can cut live connections too.
		 */
		final List<Socket> sockets = new ArrayList<Socket>();
		/**
		 * Volatile because serve threads read these fields while the test thread sets or polls
		 * them.
		 */
		volatile String password;
		volatile boolean qop = false;
		volatile int describes = 0;
		volatile int refused = 0;
		volatile int plays = 0;
		volatile int teardowns = 0;

		RtspSource(String password) throws IOException
		{
			this.password = password;
			// The accept loop ends when close() closes the server socket and accept throws.
			Thread thread = new Thread(() -> {
				try
				{
					while (true)
					{
						Socket socket = server.accept();
						synchronized (sockets)
						{
							sockets.add(socket);
						}
						new Thread(() -> serve(socket)).start();
					}
				}
				catch (IOException e)
				{
				}
			});
			thread.setDaemon(true);
			thread.start();
		}

		String url(String userInfo)
		{
			return "rtsp://" + (userInfo == null ? "" : userInfo + "@") + "127.0.0.1:" + server.getLocalPort() + "/src";
		}

		/** The request line's method and URI under "method" and "uri", the headers under their lower-case names; null at the end. */
		Map<String, String> readRequest(InputStream in) throws IOException
		{
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			// Reads one byte at a time up to the blank line; the end of the stream gives null,
			// which ends serve's loop.
			while (!header.toString().endsWith("\r\n\r\n"))
			{
				int b = in.read();
				if (b < 0)
					return null;
				header.write(b);
			}
			String[] lines = header.toString().split("\r\n");
			Map<String, String> request = new HashMap<String, String>();
			request.put("method", lines[0].split(" ")[0]);
			request.put("uri", lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++)
				request.put(lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(), lines[i].substring(lines[i].indexOf(':') + 1).trim());
			return request;
		}

		boolean authorized(Map<String, String> request) throws Exception
		{
			String authorization = request.get("authorization");
			if (authorization == null)
				return false;
			Map<String, String> values = new HashMap<String, String>();
			// Only quoted name="value" pairs from the Authorization header are collected.
			for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization); m.find(); )
				values.put(m.group(1), m.group(2));
			// Digest with the user fixed to "user", realm "src" and nonce "n0nce": HA1 =
			// MD5(user:src:password), HA2 = MD5(method:uri). The response is MD5(HA1:n0nce:HA2),
			// or with qop MD5(HA1:n0nce:nc:cnonce:auth:HA2), and a qop answer without cnonce is
			// refused.
			String ha1 = md5("user:src:" + password);
			String ha2 = md5(request.get("method") + ":" + values.get("uri"));
			String counted = qop ? values.get("nc") + ":" + values.get("cnonce") + ":auth:" : "";
			return authorization.startsWith("Digest ") && (!qop || values.containsKey("cnonce")) && md5(ha1 + ":n0nce:" + counted + ha2).equals(values.get("response"));
		}

		void serve(Socket socket)
		{
			try (Socket s = socket)
			{
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				String base = url(null) + "/";
				for (Map<String, String> request; (request = readRequest(in)) != null; )
				{
					String method = request.get("method");
					// Every reply echoes the request's CSeq.
					String reply = "RTSP/1.0 200 OK\r\nCSeq: " + request.get("cseq") + "\r\n";
					String body = "";
					if (method.equals("DESCRIBE"))
					{
						describes++;
						// A DESCRIBE without credentials gets the challenge and the connection
						// stays open. A failed attempt is counted, challenged and the connection
						// closed, so the caster must reconnect.
						if (password != null && !authorized(request))
						{
							boolean wasTry = request.containsKey("authorization");
							if (wasTry)
								refused++;
							out.write(("RTSP/1.0 401 Unauthorized\r\nCSeq: " + request.get("cseq") + "\r\nWWW-Authenticate: Digest realm=\"src\", nonce=\"n0nce\"" + (qop ? ", qop=\"auth\"" : "") + "\r\n\r\n").getBytes());
							if (wasTry)
								return;
							continue;
						}
						body = sdp;
						reply += "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
					}
					else if (method.equals("SETUP"))
						reply += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 4711;timeout=60\r\n";
					else if (method.equals("PLAY"))
					{
						plays++;
						byte[] first = rtp.get(0);
						// RTP-Info takes the sequence number from bytes 2-3 and the timestamp from
						// bytes 4-7 of the first packet. 0xFFL keeps a top byte such as 0x80 from
						// making the value negative.
						reply += "Session: 4711\r\nRTP-Info: url=" + base + "trackID=1;seq=" + (((first[2] & 0xFF) << 8) | (first[3] & 0xFF)) + ";rtptime=" + (((first[4] & 0xFFL) << 24) | ((first[5] & 0xFF) << 16) | ((first[6] & 0xFF) << 8) | (first[7] & 0xFF)) + "\r\n";
					}
					else if (method.equals("TEARDOWN"))
						teardowns++;
					out.write((reply + "\r\n" + body).getBytes());
					if (method.equals("PLAY"))
					{
						// Each packet goes out as an interleaved frame on channel 0 with its
						// 16-bit length; after the last one the connection stays open but silent.
						for (byte[] packet : rtp)
						{
							out.write(new byte[] {'$', 0, (byte) (packet.length >> 8), (byte) packet.length});
							out.write(packet);
						}
					}
					out.flush();
				}
			}
			catch (Exception e)
			{
			}
		}

		public void close() throws IOException
		{
			// Closing the server socket ends the accept loop, and closing the accepted sockets
			// makes each serve thread's read fail, so it returns.
			server.close();
			synchronized (sockets)
			{
				for (Socket socket : sockets)
					socket.close();
			}
		}
	}
}
