/*
 * Starts a test vhost with a publisher that pushes H.264/AAC over RTMP, then checks the RTP that
 * the server produces from it. Two tests call the H.264 and AAC packetizers directly and check
 * fragmentation, sequence numbers and timestamps. The others register an RTSP session, run
 * DESCRIBE, SETUP and PLAY over TCP interleaving or UDP, and collect the video RTP packets.
 * decodedPictures then feeds those packets to ffmpeg through a rewritten SDP and counts the
 * decoded frames. The shared fields connect publish() to tearDown(), which stops the sender and
 * the vhost after each test.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.request.RtmpTestClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.VHost;

public class RtpPacketizerTest
{
	/**
	 * Set by publish() and read by the RTSP tests for its port and home directory; it stays null
	 * in the packetizer-only tests, so tearDown skips it.
	 */
	private TestServerHome home;

	private RtmpTestClient publisher;
	private Thread sender;

	@After
	public void tearDown() throws Exception
	{
		// The sender and publisher exist only when publish() ran. Interrupting the sender wakes it
		// from its pacing sleep, and closing the client makes any further send fail, so the thread
		// ends.
		if (sender != null)
		{
			sender.interrupt();
			publisher.close();
		}
		if (home != null)
			home.stopVHost();
	}

	/** Starts the vhost and publishes seconds of H.264/AAC on live/cam over RTMP, paced by the timecodes. */
	private VHost publish(int seconds) throws Exception
	{
		home = new TestServerHome();
		VHost vhost = home.startVHost();
		// Builds the media as a list of AMF packets from a generated test source. Their timecodes
		// are in milliseconds from zero and drive the pacing below.
		List<AMFPacket> packets = RtmpTestClient.media(new File(home.home, "in.flv"), seconds, "testsrc");
		publisher = new RtmpTestClient(home.port);
		int publishId = publisher.createStream("live");
		publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
		assertEquals("NetStream.Publish.Start", publisher.readStatus());
		// Packets go out at the rate their timecodes give. A 2000 ms packet is sent about 2 s
		// after start, so the server sees a live stream rather than a burst. Any exception,
		// including the interrupt from tearDown, ends the thread silently.
		sender = new Thread(() -> {
			try
			{
				long start = System.currentTimeMillis();
				for (AMFPacket packet : packets)
				{
					long wait = packet.getTimecode() - (System.currentTimeMillis() - start);
					if (wait > 0)
						Thread.sleep(wait);
					// Audio (type 8) goes on chunk stream 4 and video on 5, on the message stream
					// that the publish was opened on.
					publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode(), packet.getData());
				}
			}
			catch (Exception e)
			{
			}
		});
		sender.start();
		// Gives the server time to receive the stream's first packets, including the config
		// packets, before any RTSP client asks for it.
		Thread.sleep(1500);
		return vhost;
	}

	/** The id of an RTSP session on live as RTSPRequestAdapter.getSession leaves it right after its licence checks. */
	private static String newSession(VHost vhost)
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		RTPSession rtpSession = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		rtpSession.setAppInstance(appInstance);
		rtpSession.setSessionValid(true);
		rtpSession.setIp("127.0.0.1");
		// Only a play authentication handler is set, created from the application's configured RTP
		// play method. These tests never publish over RTSP.
		rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)AuthenticationFactory.createInstance(appInstance, appInstance.getRTPPlayAuthenticationMethod()));
		vhost.getRTPContext().getSessions().addSession(rtpSession);
		return rtpSession.getSessionId();
	}

	/**
	 * Sends one request with CSeq and Session plus any extra header lines, which must each end in
	 * CRLF. The bare CRLF appended after them ends the header block. Any status without " 200 "
	 * fails the test, and the message names the method.
	 */
	private static Map<String, String> request(OutputStream out, DataInputStream in, String method, String url, int cseq, String sessionId, String headers) throws Exception
	{
		out.write((method + " " + url + " RTSP/1.0\r\nCSeq: " + cseq + "\r\nSession: " + sessionId + "\r\n" + headers + "\r\n").getBytes());
		// Passing null frames means interleaved data that arrives before the reply is read and
		// dropped.
		Map<String, String> response = response(in, null);
		assertTrue(method + " " + response.get("status"), response.get("status").contains(" 200 "));
		return response;
	}

	/** RTP packets that reach the socket within millis. */
	private static List<byte[]> receive(DatagramSocket socket, long millis) throws Exception
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		long end = System.currentTimeMillis() + millis;
		// Recomputes the time left before each receive, so the whole call never waits much longer
		// than millis. A quiet socket ends the loop early through the timeout.
		for (long left; (left = end - System.currentTimeMillis()) > 0; )
		{
			socket.setSoTimeout((int)left);
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try
			{
				socket.receive(packet);
			}
			catch (SocketTimeoutException e)
			{
				break;
			}
			// The 2048-byte buffer is reused per packet only by length: the copy trims it to the
			// datagram actually received.
			packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		return packets;
	}

	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		// The AMF packet's absolute timecode is what the packetizers turn into an RTP timestamp.
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** An FLV AVC NALU packet (composition offset cts) holding the NAL units with 4-byte lengths. */
	private static AMFPacket video(long timecode, int cts, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x17 and 1 are the first two FLV video tag bytes. The three bytes after them carry the
		// composition offset cts, added to the timecode for the RTP time.
		out.write(0x17);
		out.write(1);
		out.writeBytes(BufferUtils.intToByteArray(cts, 3));
		for (byte[] nal : nals)
		{
			out.writeBytes(BufferUtils.intToByteArray(nal.length));
			out.writeBytes(nal);
		}
		return packet(9, timecode, out.toByteArray());
	}

	/**
	 * Byte 0 is the NAL header. The rest count 1, 2, 3… as bytes, so a reassembled fragment can be
	 * compared byte for byte.
	 */
	private static byte[] nal(int header, int len)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)header;
		for (int i = 1; i < len; i++)
			nal[i] = (byte)i;
		return nal;
	}

	private static long rtpTime(byte[] rtpPacket)
	{
		// Bytes 4 to 7 of the 12-byte RTP header hold the 32-bit timestamp, read here as unsigned.
		return BufferUtils.byteArrayToLong(rtpPacket, 4, 4);
	}

	@Test
	public void largeNALUnitsAreSplitIntoFUAAtTheMTU()
	{
		// 100 bytes fits one RTP packet as a single NAL unit. 3000 bytes does not, and it must
		// become three FU-A fragments. The first sequence number, 0xfffe, makes the numbering wrap
		// to 0 within the run.
		byte[] small = nal(0x06, 100);
		byte[] idr = nal(0x65, 3000);
		List<byte[]> out = new ArrayList<byte[]>();
		int next = new RTPPacketizerRFC3984H264().handlePacket(new RTPTrack("trackID=1"), video(0, 0, small, idr), 0xfffe, out);

		assertEquals(1 + 3, out.size());
		// handlePacket returns the next sequence number. After four packets from 0xfffe that is
		// (0xfffe + 4) & 0xffff = 2.
		assertEquals((0xfffe + out.size()) & 0xffff, next);
		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		for (int i = 0; i < out.size(); i++)
		{
			byte[] rtp = out.get(i);
			assertTrue(rtp.length <= RTPPacketizerBase.MAXPACKETSIZE);
			// The top two bits of the first byte are the RTP version and must be binary 10
			// (version 2).
			assertEquals(0x80, rtp[0] & 0xc0);
			assertEquals((0xfffe + i) & 0xffff, BufferUtils.byteArrayToInt(rtp, 2, 2));
			// The marker bit is set only on the last packet of the access unit, which is the final
			// fragment here.
			assertEquals(i == out.size() - 1, (rtp[1] & 0x80) != 0);
			if (i == 0)
			{
				assertEquals(12 + small.length, rtp.length);
				continue;
			}
			// The FU indicator keeps the NRI bits 0x60 of the header 0x65 and uses type 28, the
			// FU-A type of RFC 3984.
			assertEquals(0x60 | 28, rtp[12] & 0xff);
			// In the FU header, the start bit is set on the first fragment only and the end bit on
			// the last only. The low five bits carry the original type, 0x65 & 0x1f = 5.
			assertEquals(i == 1, (rtp[13] & 0x80) != 0);
			assertEquals(i == out.size() - 1, (rtp[13] & 0x40) != 0);
			assertEquals(5, rtp[13] & 0x1f);
			rebuilt.write(rtp, 14, rtp.length - 14);
		}
		// FU-A drops the original header byte, so the payloads joined after their two FU bytes
		// must equal the NAL unit minus byte 0.
		byte[] expected = new byte[idr.length - 1];
		System.arraycopy(idr, 1, expected, 0, expected.length);
		assertArrayEquals(expected, rebuilt.toByteArray());
	}

	@Test
	public void rtpTimestampsComeFromTheTimecodes()
	{
		List<byte[]> out = new ArrayList<byte[]>();
		RTPPacketizerRFC3984H264 h264 = new RTPPacketizerRFC3984H264();
		h264.handlePacket(new RTPTrack("trackID=2"), video(1000, 40, nal(0x41, 50)), 0, out);
		h264.handlePacket(new RTPTrack("trackID=2"), video(0x100000000L / 90 + 10, 0, nal(0x41, 50)), 1, out);
		// The timestamp is the timecode plus the composition offset, times 90 kHz: (1000 + 40) ×
		// 90 = 93600.
		assertEquals(1040L * 90, rtpTime(out.get(0)));
		// A timecode just past 2^32/90 ms gives a 90 kHz value above 2^32. The 32-bit RTP field
		// must wrap it modulo 2^32 rather than overflow.
		assertEquals((0x100000000L / 90 + 10) * 90 % 0x100000000L, rtpTime(out.get(1)));

		RTPPacketizerMPEG4AAC aac = new RTPPacketizerMPEG4AAC();
		RTPTrack audio = new RTPTrack("trackID=1");
		// The AAC packet with second byte 0 is the config packet. It yields no RTP output but sets
		// the track's timescale that getDescribeInfo reports.
		aac.handlePacket(audio, packet(8, 0, new byte[] { (byte)0xaf, 0, 0x11, (byte)0x90 }), 0, out);
		assertEquals(48000, aac.getDescribeInfo(audio, null, null, null, 0, -1).getTimescale());
		aac.handlePacket(audio, packet(8, 1500, new byte[] { (byte)0xaf, 1, 1, 2, 3 }), 0, out);
		byte[] rtp = out.get(2);
		// The frame's 1500 ms at the 48000 Hz timescale is 1500 × 48 = 72000.
		assertEquals(72000, rtpTime(rtp));
		// The payload starts with a 16-bit AU-headers length of 16 bits, which is one AU header.
		// Its top 13 bits give the access unit size: 3, the bytes after the two-byte FLV prefix.
		assertEquals(16, BufferUtils.byteArrayToInt(rtp, 12, 2));
		assertEquals(3, BufferUtils.byteArrayToInt(rtp, 14, 2) >> 3);
	}


	/** Reads one RTSP response (skipping interleaved frames) into a header map; the body is under "body". */
	static Map<String, String> response(DataInputStream in, List<byte[]> frames) throws Exception
	{
		Map<String, String> headers = new HashMap<String, String>();
		StringBuilder line = new StringBuilder();
		while (true)
		{
			int b = in.readUnsignedByte();
			// A '$' at the start of a line opens an interleaved frame: one channel byte, then a
			// 16-bit length and that many bytes. Frames can arrive before or between responses
			// once PLAY starts. Only channel 0 (RTP for interleaved=0-1) is kept, and only when a
			// list is given.
			if (line.length() == 0 && b == '$')
			{
				int channel = in.readUnsignedByte();
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				if (channel == 0 && frames != null)
					frames.add(frame);
				continue;
			}
			if (b != '\n')
			{
				if (b != '\r')
					line.append((char)b);
				continue;
			}
			// An empty line ends the header block. CR bytes are never appended, so "\r\n\r\n"
			// gives an empty line here.
			if (line.length() == 0)
				break;
			int colon = line.indexOf(":");
			// The first line is the status line. Later lines without a colon after position 0 are
			// ignored. Header names are lower-cased so lookups do not depend on the server's
			// casing.
			if (headers.isEmpty())
				headers.put("status", line.toString());
			else if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			line.setLength(0);
		}
		// With no Content-Length the body is empty and nothing more is read.
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		in.readFully(body);
		headers.put("body", new String(body, "UTF-8"));
		return headers;
	}

	/** Number of pictures ffmpeg decodes, as H.264, from the RTP packets sent to the port of the SDP's video section. */
	static int decodedPictures(String sdp, List<byte[]> rtpPackets, File dir) throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			// Clearing bit 0 gives the even port of an RTP/RTCP pair that ffmpeg will bind from
			// the SDP. For example, 50123 becomes 50122.
			port = probe.getLocalPort() & ~1;
		}
		String session = sdp.substring(0, sdp.indexOf("m=")).replaceAll("(?m)^c=.*\r\n", "");
		// The server's SDP gives the video port as 0. ffmpeg needs a real port to listen on, and
		// this substitutes the chosen one.
		String video = sdp.substring(sdp.indexOf("m=video")).replaceFirst("m=video 0 ", "m=video " + port + " ");
		// Cuts off any following m= section, such as audio, so ffmpeg reads only the video track.
		// The "+ 2" keeps the CRLF ending the video section.
		if (video.indexOf("\r\nm=", 1) > 0)
			video = video.substring(0, video.indexOf("\r\nm=", 1) + 2);
		File sdpFile = new File(dir, "play.sdp");
		Files.write(sdpFile.toPath(), (session + "c=IN IP4 127.0.0.1\r\n" + video).getBytes());
		// framecrc writes one line per decoded frame, prefixed by the stream index. The run stops
		// after 10 video frames, with audio disabled.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-protocol_whitelist", "file,udp,rtp", "-i", sdpFile.getPath(), "-an", "-frames:v", "10", "-f", "framecrc", "-").redirectErrorStream(true).start();
		// Gives ffmpeg time to read the SDP and bind its UDP port before the first packet. Packets
		// sent earlier would be lost.
		Thread.sleep(1500);
		try (DatagramSocket socket = new DatagramSocket())
		{
			for (byte[] rtp : rtpPackets)
			{
				socket.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("127.0.0.1"), port));
				// A 1 ms gap between datagrams limits loss in the local UDP receive buffer.
				Thread.sleep(1);
			}
		}
		// If ffmpeg has not finished within 5 s, it has not decoded its 10 frames. It is killed
		// and the result counts as none.
		if (!ffmpeg.waitFor(5, TimeUnit.SECONDS))
		{
			ffmpeg.destroy();
			return 0;
		}
		int pictures = 0;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream())))
		{
			for (String line; (line = out.readLine()) != null; )
				if (line.matches("^0,.*"))
					pictures++;
		}
		return pictures;
	}

	@Test
	public void describeSetupPlayOfAnRTMPStreamGivesH264ThatFFmpegDecodes() throws Exception
	{
		// The SDP must offer H.264 at 90 kHz with sprop-parameter-sets and an AAC mpeg4-generic
		// track, and the PLAY reply must carry RTP-Info.
		assertTrue(interleavedPlayDecodes(publish(8), true, "H264/90000", "sprop-parameter-sets=", "mpeg4-generic/") >= 10);
	}

	@Test
	public void forceMPEGTSOutPlaysOneMP2TTrackThatFFmpegDecodesAsH264() throws Exception
	{
		VHost vhost = publish(8);
		// With this property set, the SDP must have a single MP2T track with payload type 33 and
		// PLAY carries no RTP-Info. The decode check still has to yield 10 pictures.
		vhost.getApplication("live").getAppInstance("_definst_").getRTPProperties().setProperty("forceMPEGTSOut", true);
		assertTrue(interleavedPlayDecodes(vhost, false, "RTP/AVP 33\r\na=rtpmap:33 MP2T/90000") >= 10);
	}

	/** DESCRIBE (its SDP holds sdpParts), SETUP of the first video track interleaved, PLAY (with RTP-Info or not); the pictures ffmpeg decodes from 3 s of channel 0. */
	private int interleavedPlayDecodes(VHost vhost, boolean rtpInfo, String... sdpParts) throws Exception
	{
		String sessionId = newSession(vhost);

		String url = "rtsp://127.0.0.1:" + home.port + "/live/cam";
		List<byte[]> frames = new ArrayList<byte[]>();
		try (Socket socket = new Socket("127.0.0.1", home.port))
		{
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\nSession: " + sessionId + "\r\nAccept: application/sdp\r\n\r\n").getBytes());
			Map<String, String> describe = response(in, null);
			assertTrue(describe.get("status"), describe.get("status").contains(" 200 "));
			String sdp = describe.get("body");
			for (String part : sdpParts)
				assertTrue(sdp, sdp.contains(part));
			// Takes the first a=control value after "m=video", such as "trackID=1". The SETUP URL
			// is built from it.
			String control = sdp.substring(sdp.indexOf("m=video")).replaceAll("(?s).*?a=control:(\\S+).*", "$1");

			out.write(("SETUP " + url + "/" + control + " RTSP/1.0\r\nCSeq: 2\r\nSession: " + sessionId + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n").getBytes());
			Map<String, String> setup = response(in, null);
			assertTrue(setup.get("status"), setup.get("status").contains(" 200 "));
			assertTrue(setup.get("transport"), setup.get("transport").contains("interleaved=0-1"));

			out.write(("PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + sessionId + "\r\nRange: npt=0.000-\r\n\r\n").getBytes());
			// Interleaved frames that arrive ahead of the PLAY reply go into frames, so the start
			// of the stream is not lost.
			Map<String, String> play = response(in, frames);
			assertTrue(play.get("status"), play.get("status").contains(" 200 "));
			assertEquals(rtpInfo, play.get("rtp-info") != null);

			// After PLAY only interleaved frames are expected, and any other byte fails the '$'
			// check. The 5 s timeout turns a stalled stream into an error rather than a hang.
			socket.setSoTimeout(5000);
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end)
			{
				int b = in.readUnsignedByte();
				assertEquals('$', b);
				int channel = in.readUnsignedByte();
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				if (channel == 0)
					frames.add(frame);
			}
			// The decode check uses the DESCRIBE SDP, so the frames must match the payload type
			// and parameters it announced.
			return decodedPictures(sdp, frames, home.home);
		}
	}

	@Test
	public void udpSetupPlayPauseAndResumeAndDescribeOfNoPublisher() throws Exception
	{
		VHost vhost = publish(8);
		String url = "rtsp://127.0.0.1:" + home.port + "/live/cam";
		try (Socket socket = new Socket("127.0.0.1", home.port); DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// A stream name with no publisher must be refused with 404, even with a valid session.
			out.write(("DESCRIBE " + url + "/none RTSP/1.0\r\nCSeq: 1\r\nSession: " + newSession(vhost) + "\r\n\r\n").getBytes());
			String status = response(in, null).get("status");
			assertTrue(status, status.contains(" 404 "));

			String sessionId = newSession(vhost);
			String sdp = request(out, in, "DESCRIBE", url, 2, sessionId, "Accept: application/sdp\r\n").get("body");
			String control = sdp.substring(sdp.indexOf("m=video")).replaceAll("(?s).*?a=control:(\\S+).*", "$1");
			int port = rtp.getLocalPort();
			// The client port pair is the bound socket's port and the next one. The reply must
			// echo it and name a server port pair.
			String transport = request(out, in, "SETUP", url + "/" + control, 3, sessionId, "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n").get("transport");
			assertTrue(transport, transport.contains("client_port=" + port + "-" + (port + 1)) && transport.matches(".*server_port=[0-9]+-[0-9]+.*"));

			request(out, in, "PLAY", url, 4, sessionId, "Range: npt=0.000-\r\n");
			List<byte[]> packets = receive(rtp, 2500);
			request(out, in, "PAUSE", url, 5, sessionId, "");
			// Drains packets sent before the PAUSE took effect. The next full second must then
			// bring none.
			receive(rtp, 300);
			assertEquals(0, receive(rtp, 1000).size());
			request(out, in, "PLAY", url, 6, sessionId, "");
			// A PLAY without Range on a paused session must restart delivery to the same client
			// port.
			List<byte[]> resumed = receive(rtp, 1500);
			assertTrue(resumed.size() > 0);
			packets.addAll(resumed);
			// Packets from before the pause and after the resume together must still decode to at
			// least 10 pictures.
			assertTrue(decodedPictures(sdp, packets, home.home) >= 10);
		}
	}
}
