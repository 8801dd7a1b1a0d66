/*
 * Tests the RTP model with ffmpeg as the RTP sender. ffmpegRTP sends a test H.264 picture stream
 * to a port, with RTCP on the next port, and returns the SDP that ffmpeg writes. The first test
 * only decodes that SDP into a stream and track; the second builds a publish session on a running
 * vhost in the order announce, createStream, setup, record, and then checks what arrived over UDP;
 * the third checks that a VOD play range sets the play length.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RtmpTestClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

public class RtpModelTest
{
	private static String ffmpegRTP(int port, int seconds, boolean realTime) throws Exception
	{
		File sdp = File.createTempFile("rtp", ".sdp");
		// The trailing space keeps the split below correct; the command is split on single spaces,
		// so no argument may contain one.
		String re = realTime ? "-re " : "";
		// +global_header puts SPS and PPS into the SDP, where the decoder finds the codec config.
		Process process = new ProcessBuilder(("ffmpeg -y -loglevel error " + re + "-f lavfi -i testsrc=size=320x240:rate=25 -t " + seconds + " -c:v libx264 -g 25 -bf 0 -flags +global_header -f rtp rtp://127.0.0.1:" + port + "?rtcpport=" + (port + 1) + " -sdp_file " + sdp.getPath()).split(" ")).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// Waits at most the stream length plus 30 s; ffmpeg's output is discarded.
		assertTrue(process.waitFor(seconds + 30, TimeUnit.SECONDS));
		String text = new String(Files.readAllBytes(sdp.toPath()));
		sdp.delete();
		return text;
	}

	@Test
	public void decodeStreamInfoGivesH264TrackWithCodecConfig() throws Exception
	{
		// The SDP is written whether or not anyone receives the packets, and only the SDP is used
		// here.
		RTPStream rtpStream = RTPUtils.decodeStreamInfo(null, "live/_definst_/test", ffmpegRTP(40000, 1, false));
		RTPTrack track = rtpStream.getVideoTrack();
		assertNotNull(track);
		assertEquals("H264", track.getSampleType());
		assertEquals(90000, track.getTimescale());
		assertEquals(40000, track.getRTPInPortNum());
		byte[] config = track.getCodecConfig();
		assertNotNull(config);
		assertEquals(1, config[0]);
		// The codec config is an AVC decoder configuration record: version 1, then 5 fixed bytes
		// and a 2-byte SPS length, so byte 8 begins the SPS, whose NAL header is 0x67.
		assertEquals(0x67, config[8] & 0xFF);
		// The stream name is the last segment of the path.
		assertEquals("test", rtpStream.getStreamName());
	}

	@Test
	public void udpSetupHandsDatagramsToTheDepacketizer() throws Exception
	{
		TestServerHome home = new TestServerHome();
		VHost vhost = home.startVHost();
		try
		{
			IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(vhost.getRTPContext(), "live/_definst_/rtptest", ffmpegRTP(40002, 1, false));
			RTPSession session = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
			session.setAppInstance(appInstance);
			session.setIp("127.0.0.1");
			session.addRTSPStream(rtpStream);
			vhost.getRTPContext().getSessions().addSession(session);
			rtpStream.setMode(RTPStream.MODE_PUBLISH);
			RTPRequestStatus status = new RTPRequestStatus();
			rtpStream.announce(status);
			assertTrue(rtpStream.createStream(status));
			RTPTrack track = rtpStream.getVideoTrack();
			// Only the video track is set up, on the client port pair 5000-5001.
			track.setup(status, "RTP/AVP;unicast;client_port=5000-5001;mode=record");
			assertTrue(status.isGood());
			assertTrue(track.getTransportResponse().endsWith(";server_port=" + track.getRTPInPortNum() + "-" + track.getRTCPInPortNum()));
			rtpStream.record(status);
			// -re paces sending at the frame rate; waitFor returns only after all 2 s have been
			// sent to the server's RTP port.
			ffmpegRTP(track.getRTPInPortNum(), 2, true);
			IMediaStream stream = rtpStream.getStream();
			boolean keyFrame = false;
			for (AMFPacket packet : stream.getPlayPackets())
				keyFrame |= packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getFirstByte() == 0x17 && packet.getSecondByte() == 1;
			assertTrue(keyFrame);
			assertNotNull(stream.getVideoCodecConfigPacket(Long.MAX_VALUE));
			vhost.getRTPContext().shutdownRTPSession(session);
			// Shutting down the session also removes it from the session list.
			assertEquals(null, vhost.getRTPContext().getSessions().getSession(session.getSessionId()));
		}
		finally
		{
			home.stopVHost();
		}
	}

	/** A play of a 4 s file (vod application) whose range ends at 1 s plays up to 1 s. */
	@Test
	public void vodPlayLengthIsTheEndOfTheRange() throws Exception
	{
		TestServerHome home = new TestServerHome();
		VHost vhost = home.startVHost();
		try
		{
			// A 4 s clip in the content folder, found by the vod application as clip.flv.
			RtmpTestClient.media(new File(home.home, "content/clip.flv"), 4, "testsrc");
			RTPSession session = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
			session.setAppInstance(vhost.getApplication("vod").getAppInstance("_definst_"));
			RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), session.getSessionId());
			rtpStream.setAppName("vod");
			rtpStream.setAppInstanceName("_definst_");
			rtpStream.setStreamName("clip");
			rtpStream.setStreamExt("flv");
			rtpStream.setMode(RTPStream.MODE_PLAY);
			session.addRTSPStream(rtpStream);
			vhost.getRTPContext().getSessions().addSession(session);
			RTPRequestStatus status = new RTPRequestStatus();
			assertTrue(rtpStream.createStream(status));
			// Leaves room for the measured length to fall a little short of 4 s.
			assertTrue(rtpStream.getDuration() > 3.5);
			rtpStream.play(status, 0.0, 1.0);
			// Play length is (1.0 − 0.0) s × 1000 = 1000 ms.
			assertEquals(1000, rtpStream.getVODPlayLen());
			vhost.getRTPContext().shutdownRTPSession(session);
		}
		finally
		{
			home.stopVHost();
		}
	}
}
