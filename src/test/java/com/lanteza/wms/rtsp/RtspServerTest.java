/*
 * Drives the RTSP server of a freshly started test vhost through raw sockets. Each test registers
 * its session directly in the vhost's RTP context before sending requests. The tests cover request
 * parsing and splitting, OPTIONS, refusal of an unknown application, authentication of
 * GET_PARAMETER, RTSP tunnelled over HTTP, and a full ANNOUNCE/SETUP/RECORD publish. In that
 * publish, ffmpeg-made H.264 RTP must reach an RTMP player. response() and readLine() read the
 * replies byte by byte, so bytes after the reply stay unread on the stream.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.request.RtmpTestClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.VHost;

public class RtspServerTest
{
	private TestServerHome home;
	private VHost vhost;

	/**
	 * Each test gets its own server home and running vhost. tearDown stops the vhost, so ports and
	 * sessions do not carry over.
	 */
	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		vhost = home.startVHost();
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	/** The RTSP session of the live application as RTSPRequestAdapter.getSession leaves it right after its licence checks. */
	private String session()
	{
		RTPSession rtpSession = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		rtpSession.setAppInstance(appInstance);
		rtpSession.setSessionValid(true);
		// One handler, built from the application's publish authentication method, serves both
		// publish and play. A test can replace the play handler afterwards.
		IAuthenticateRTSP authenticateHandler = (IAuthenticateRTSP)AuthenticationFactory.createInstance(appInstance, appInstance.getRTPPublishAuthenticationMethod());
		rtpSession.setAuthenticatePublishHandler(authenticateHandler);
		rtpSession.setAuthenticatePlayHandler(authenticateHandler);
		vhost.getRTPContext().getSessions().addSession(rtpSession);
		return rtpSession.getSessionId();
	}

	/** One RTSP response: "status", the headers by lower-case name, and "body". */
	private static Map<String, String> response(DataInputStream in) throws Exception
	{
		Map<String, String> headers = new HashMap<String, String>();
		// Headers end at the first empty line. The first line is the status, and later lines
		// without a colon past position 0 are dropped.
		for (String line; !(line = readLine(in)).isEmpty(); )
		{
			int colon = line.indexOf(':');
			if (headers.isEmpty())
				headers.put("status", line);
			else if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		in.readFully(body);
		headers.put("body", new String(body, "UTF-8"));
		return headers;
	}

	private static String readLine(DataInputStream in) throws Exception
	{
		StringBuilder line = new StringBuilder();
		// CR bytes are skipped, so both CRLF and bare LF end a line. End of stream throws
		// EOFException rather than returning a partial line.
		for (int b; (b = in.readUnsignedByte()) != '\n'; )
		{
			if (b != '\r')
				line.append((char) b);
		}
		return line.toString();
	}

	/** Two requests in one read: the first one's body ends at its Content-Length, the Session header loses its parameters. */
	@Test
	public void requestsAreSplitAtTheirContentLength() throws Exception
	{
		// The buffer holds a complete SET_PARAMETER with a 4-byte body, "ab\r\n", followed by an
		// OPTIONS request whose header block is never closed.
		byte[] data = ("SET_PARAMETER rtsp://h/live/cam RTSP/1.0\r\nCSeq: 5\r\nSession: 12;timeout=60\r\nContent-Length: 4\r\n\r\nab\r\nOPTIONS * RTSP/1.0\r\nCSeq: 6\r\n").getBytes();
		// info[0] + info[1] is the byte length of the first request, headers plus its
		// Content-Length body. It is used to cut that request out and as the start of the next
		// one.
		int[] info = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		RTSPRequestMessage request = new RTSPRequestMessage(null, data, 0, info[0] + info[1]);
		// 10 is the method code the parser is expected to give SET_PARAMETER.
		assertEquals(10, request.getMethod());
		assertEquals("rtsp://h/live/cam", request.getHeader("context"));
		// The ";timeout=60" parameter is removed, leaving only the session id.
		assertEquals("12", request.getHeader("session"));
		assertEquals(5, request.getCSeq());
		assertEquals("ab\r\n", request.getBodyString());
		// The remaining OPTIONS lacks the empty line that ends its headers, so it is not yet a
		// complete request and the parse returns null.
		assertEquals(null, RTSPRequestMessage.quickParseHeader(data, info[0] + info[1], data.length - info[0] - info[1]));
	}

	@Test(timeout = 30000)
	public void optionsIsAnsweredAndAnUnknownApplicationRefused() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", home.port))
		{
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write("OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 7\r\n\r\n".getBytes());
			Map<String, String> options = response(in);
			assertEquals("RTSP/1.0 200 OK", options.get("status"));
			assertEquals("7", options.get("cseq"));
			// The Public header must list the record-side methods as well as the play ones.
			assertTrue(options.get("public"), options.get("public").contains("ANNOUNCE") && options.get("public").contains("RECORD"));

			out.write("DESCRIBE rtsp://127.0.0.1/nosuchapp/cam RTSP/1.0\r\nCSeq: 8\r\n\r\n".getBytes());
			Map<String, String> describe = response(in);
			assertEquals("RTSP/1.0 403 Forbidden", describe.get("status"));
			assertEquals("8", describe.get("cseq"));
		}
	}

	/** GET_PARAMETER, a client's keepalive, is authenticated as the session's DESCRIBE was. */
	@Test(timeout = 30000)
	public void getParameterMustPassAuthentication() throws Exception
	{
		String sessionId = session();
		RTPSession rtpSession = vhost.getRTPContext().getSessions().getSession(sessionId);
		// A digest play handler is installed. Neither request carries an Authorization header, so
		// each must get 401.
		rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)AuthenticationFactory.createInstance(rtpSession.getAppInstance(), "digest"));
		try (Socket socket = new Socket("127.0.0.1", home.port))
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (String method : new String[] {"DESCRIBE", "GET_PARAMETER"})
			{
				socket.getOutputStream().write((method + " rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\nSession: " + sessionId + "\r\n\r\n").getBytes());
				assertEquals(method, "RTSP/1.0 401 Unauthorized", response(in).get("status"));
			}
		}
	}

	/** RTSP over HTTP: the base64 OPTIONS of a POST, sent in two pieces, is answered on the GET with the same x-sessioncookie. */
	@Test(timeout = 30000)
	public void tunnelledOptionsIsAnsweredOnTheGETConnection() throws Exception
	{
		try (Socket get = new Socket("127.0.0.1", home.port); Socket post = new Socket("127.0.0.1", home.port))
		{
			DataInputStream in = new DataInputStream(get.getInputStream());
			// The GET carries the session cookie that links it to the POST. Its HTTP reply is read
			// and its headers skipped before anything is sent on the POST.
			get.getOutputStream().write("GET /live/cam HTTP/1.0\r\nx-sessioncookie: abc123\r\nAccept: application/x-rtsp-tunnelled\r\n\r\n".getBytes());
			assertEquals("HTTP/1.0 200 OK", readLine(in));
			while (!readLine(in).isEmpty())
				;
			String options = java.util.Base64.getEncoder().encodeToString("OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 3\r\n\r\n".getBytes());
			OutputStream out = post.getOutputStream();
			// Content-Length 32767 only declares a long-lived body. The base64 OPTIONS is split
			// after 7 characters, which is not a multiple of 4, so the server must keep a partial
			// base64 group until the rest arrives.
			out.write(("POST /live/cam HTTP/1.0\r\nx-sessioncookie: abc123\r\nContent-Type: application/x-rtsp-tunnelled\r\nContent-Length: 32767\r\n\r\n" + options.substring(0, 7)).getBytes());
			out.flush();
			Thread.sleep(300);
			out.write(options.substring(7).getBytes());
			// The RTSP reply comes back on the GET connection, not on the POST that carried the
			// request.
			Map<String, String> response = response(in);
			assertEquals("RTSP/1.0 200 OK", response.get("status"));
			assertEquals("3", response.get("cseq"));
		}
	}

	/**
	 * ANNOUNCE (split over two writes, inside the headers and inside the body), SETUP interleaved and RECORD, then
	 * ffmpeg's H.264 RTP as interleaved frames: an RTMP player of the stream gets the AVC config and a key frame.
	 */
	@Test(timeout = 90000)
	public void announceSetupRecordThenInterleavedRTPMakeALiveStream() throws Exception
	{
		List<byte[]> rtp = new ArrayList<byte[]>();
		File sdpFile = new File(home.home, "in.sdp");
		try (DatagramSocket receiver = new DatagramSocket(0))
		{
			receiver.setSoTimeout(3000);
			// ffmpeg encodes 2 s of 25 fps test video with no B-frames and a key frame every 25
			// frames. global_header puts the parameter sets in the SDP it writes. The stream goes
			// as RTP in packets of at most 1200 bytes to the local receiver.
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-bf", "0", "-g", "25", "-flags", "+global_header", "-an",
					"-f", "rtp", "-sdp_file", sdpFile.getPath(), "rtp://127.0.0.1:" + receiver.getLocalPort() + "?pkt_size=1200").redirectErrorStream(true).start();
			try
			{
				// Collects packets until 3 s pass with none, which ends the loop through the
				// timeout.
				while (true)
				{
					DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
					receiver.receive(packet);
					rtp.add(Arrays.copyOf(packet.getData(), packet.getLength()));
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			ffmpeg.waitFor(10, TimeUnit.SECONDS);
		}
		assertTrue(rtp.size() > 10);
		// Line endings become CRLF, the "SDP:" line ffmpeg puts before the SDP is dropped, and a
		// control attribute is added so that SETUP can name trackID=1.
		String sdp = new String(Files.readAllBytes(sdpFile.toPath())).replaceAll("\r?\n", "\r\n").replaceAll("(?m)^SDP:\r\n", "") + "a=control:trackID=1\r\n";
		String sessionId = session();
		String url = "rtsp://127.0.0.1:" + home.port + "/live/cam";
		try (Socket socket = new Socket("127.0.0.1", home.port); RtmpTestClient player = new RtmpTestClient(home.port))
		{
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] announce = ("ANNOUNCE " + url + " RTSP/1.0\r\nCSeq: 1\r\nSession: " + sessionId + "\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.getBytes().length + "\r\n\r\n" + sdp).getBytes();
			// The ANNOUNCE goes out in three writes. The first ends 10 bytes past the request
			// line, which is inside the headers. The second ends about halfway into the SDP body.
			// The server must join them before answering.
			int split = announce.length - sdp.length() / 2;
			int inHeaders = new String(announce).indexOf("\r\n") + 10;
			out.write(Arrays.copyOfRange(announce, 0, inHeaders));
			out.flush();
			Thread.sleep(200);
			out.write(Arrays.copyOfRange(announce, inHeaders, split));
			out.flush();
			Thread.sleep(200);
			out.write(Arrays.copyOfRange(announce, split, announce.length));
			assertEquals("RTSP/1.0 200 OK", response(in).get("status"));

			out.write(("SETUP " + url + "/trackID=1 RTSP/1.0\r\nCSeq: 2\r\nSession: " + sessionId + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record\r\n\r\n").getBytes());
			Map<String, String> setup = response(in);
			assertEquals("RTSP/1.0 200 OK", setup.get("status"));
			// The Session header returned must be the same id followed by a timeout parameter.
			assertTrue(setup.get("session"), setup.get("session").startsWith(sessionId + ";timeout="));
			assertTrue(setup.get("transport"), setup.get("transport").contains("interleaved=0-1"));

			out.write(("RECORD " + url + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + sessionId + "\r\nRange: npt=0.000-\r\n\r\n").getBytes());
			assertEquals("RTSP/1.0 200 OK", response(in).get("status"));
			// RECORD alone must create the stream "cam" in the live application, before any media
			// arrives.
			assertNotNull(vhost.getApplication("live").getAppInstance("_definst_").getStreams().getStream("cam"));

			int playId = player.createStream("live");
			player.call(playId, "play", new AMFDataItem("cam"));
			for (byte[] packet : rtp)
			{
				// Each RTP packet is framed for interleaving: '$', channel 0 from interleaved=0-1,
				// and a 16-bit big-endian length.
				out.write(new byte[] {'$', 0, (byte) (packet.length >> 8), (byte) packet.length});
				out.write(packet);
				Thread.sleep(2);
			}
			boolean config = false;
			while (true)
			{
				// Reads player messages until a video body of 0x17, 1 (an AVC key frame NALU
				// packet). A body of 0x17, 0 seen before it is the AVC config. With no key frame,
				// the test's timeout ends the wait.
				RtmpTestClient.Message message = player.read();
				if (message.type != 9 || message.body.length < 2)
					continue;
				if (message.body[0] == 0x17 && message.body[1] == 0)
					config = true;
				else if (message.body[0] == 0x17 && message.body[1] == 1)
					break;
			}
			assertTrue(config);

			out.write(("GET_PARAMETER " + url + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + sessionId + "\r\n\r\n").getBytes());
			Map<String, String> keepalive = response(in);
			assertEquals("RTSP/1.0 200 OK", keepalive.get("status"));
			// A GET_PARAMETER keepalive is answered 200 without the Public header that OPTIONS
			// carries.
			assertEquals(null, keepalive.get("public"));

			out.write(("TEARDOWN " + url + " RTSP/1.0\r\nCSeq: 5\r\nSession: " + sessionId + "\r\n\r\n").getBytes());
			assertEquals("RTSP/1.0 200 OK", response(in).get("status"));
		}
	}
}
