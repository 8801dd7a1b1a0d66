/*
 * Drives the RTP de-packetizers directly, with no server, and checks the FLV-style packets they
 * hand to a capturing stream. rtpStream builds an RTPStream whose media stream is the test's
 * CaptureStream, track ties a 90 kHz track to it, rtp builds raw RTP packets, and send feeds them
 * in one at a time. The tests cover H.264 reassembly across STAP-A and fragmented units with a
 * lost packet, mapping of sender-report time, MPEG-TS carried in RTP as produced by ffmpeg, and
 * reordering by the packet sorter wrapper, which runs asynchronously and is polled.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.RTCPUtils;

public class RtpDePacketizerTest
{
	/**
	 * Collects every media packet the stream is handed, in arrival order.
	 */
	static class CaptureStream extends MediaStreamBase
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		protected void handleMediaPacket(AMFPacket packet)
		{
			packets.add(packet);
		}
	}

	/**
	 * JUnit creates a new test instance for each test, so each test starts with an empty list.
	 */
	private CaptureStream stream = new CaptureStream();

	private RTPStream rtpStream(int avSyncMethod)
	{
		// Returns the capturing stream, skips metadata and has no application instance, so
		// de-packetizer output lands in stream.packets.
		RTPStream rtpStream = new RTPStream(null, "test")
		{
			public IMediaStream getStream()
			{
				return stream;
			}

			public void checkSendMetadata(long timecode)
			{
			}

			public IApplicationInstance getAppInstance()
			{
				return null;
			}
		};
		rtpStream.setAVSyncMethod(avSyncMethod);
		return rtpStream;
	}

	private RTPTrack track(String id, int type, RTPStream rtpStream)
	{
		RTPTrack track = new RTPTrack(id);
		track.setTrackType(type);
		track.setTimescale(90000);
		track.setStream(rtpStream);
		return track;
	}

	private static byte[] rtp(int seq, long ts, boolean marker, byte[]... payload)
	{
		int len = 12;
		for (byte[] p : payload)
			len += p.length;
		byte[] packet = new byte[len];
		// RTP version 2 with no padding, extension or CSRCs, so the header is exactly 12 bytes.
		packet[0] = (byte)0x80;
		// Marker bit plus dynamic payload type 96.
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		BufferUtils.longToByteArray(seq, packet, 2, 2);
		BufferUtils.longToByteArray(ts, packet, 4, 4);
		// Fixed SSRC at bytes 8 to 11; sequence number and timestamp are big-endian at bytes 2 and
		// 4.
		BufferUtils.longToByteArray(0x1234, packet, 8, 4);
		int pos = 12;
		for (byte[] p : payload)
		{
			System.arraycopy(p, 0, packet, pos, p.length);
			pos += p.length;
		}
		return packet;
	}

	private static void send(IRTPDePacketizer dePacketizer, RTPTrack track, byte[] packet)
	{
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void h264ReassemblyAndGap()
	{
		RTPTrack track = track("video", 9, rtpStream(3));
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, new RTPDePacketizerItem("H264", RTPDePacketizerRFC3984H264.class.getName(), null));
		dePacketizer.startup(track);
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xBF, (byte)0xE5, (byte)0xC0, 0x44};
		byte[] pps = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
		byte[] stapA = new byte[1 + 2 + sps.length + 2 + pps.length];
		// STAP-A layout: type byte 24, then each unit preceded by a 2-byte big-endian size; only
		// the low size bytes are set because both units are shorter than 256 bytes.
		stapA[0] = 24;
		stapA[2] = (byte)sps.length;
		System.arraycopy(sps, 0, stapA, 3, sps.length);
		stapA[3 + sps.length + 1] = (byte)pps.length;
		System.arraycopy(pps, 0, stapA, 5 + sps.length, pps.length);
		// A single inter unit at timestamp 0, sent before any SPS or PPS.
		send(dePacketizer, track, rtp(0, 0, true, new byte[] {0x41, 0}));
		send(dePacketizer, track, rtp(1, 3000, false, stapA));
		// Three fragmentation units whose start and end flags bracket one IDR unit; reassembly
		// gives header 0x65 and payload 1 to 5, which is 6 bytes with a 4-byte length prefix.
		send(dePacketizer, track, rtp(2, 3000, false, new byte[] {0x7C, (byte)0x85, 1, 2}));
		send(dePacketizer, track, rtp(3, 3000, false, new byte[] {0x7C, 0x05, 3, 4}));
		send(dePacketizer, track, rtp(4, 3000, true, new byte[] {0x7C, 0x45, 5}));
		// The fragmented frame at 6000 loses its middle packet (sequence 6 is never sent).
		send(dePacketizer, track, rtp(5, 6000, false, new byte[] {0x5C, (byte)0x81, 9}));
		send(dePacketizer, track, rtp(7, 6000, true, new byte[] {0x5C, 0x41, 9}));
		send(dePacketizer, track, rtp(8, 9000, true, new byte[] {0x41, 6}));
		send(dePacketizer, track, rtp(9, 12000, true, new byte[] {0x41, 7, 7}));
		send(dePacketizer, track, rtp(10, 15000, true, new byte[] {0x41, 8}));
		send(dePacketizer, track, rtp(11, 18000, true, new byte[] {0x41, 9}));

		// Only three packets reach the stream: the codec config, the key frame at 3000 and the
		// inter frame at 12000.
		assertEquals(3, stream.packets.size());
		AMFPacket config = stream.packets.get(0);
		assertEquals(0x17, config.getData()[0]);
		assertEquals(0, config.getData()[1]);
		AMFPacket key = stream.packets.get(1);
		byte[] keyData = Arrays.copyOf(key.getData(), key.getSize());
		assertEquals(0x17, keyData[0]);
		assertEquals(1, keyData[1]);
		byte[] idr = {0, 0, 0, 6, 0x65, 1, 2, 3, 4, 5};
		assertArrayEquals(idr, Arrays.copyOfRange(keyData, keyData.length - idr.length, keyData.length));
		// The key frame holds the 5-byte FLV video header, then SPS, PPS and IDR, each with a
		// 4-byte length prefix, so the SPS and PPS travel in the frame as well.
		assertEquals(5 + 4 + sps.length + 4 + pps.length + idr.length, keyData.length);
		AMFPacket inter = stream.packets.get(2);
		assertEquals(0x27, inter.getData()[0]);
		assertArrayEquals(new byte[] {0, 0, 0, 3, 0x41, 7, 7}, Arrays.copyOfRange(inter.getData(), 5, inter.getSize()));
		// (12000 − 3000) / 90000 s = 100 ms.
		assertEquals(100, inter.getAbsTimecode() - key.getAbsTimecode());
	}

	@Test
	public void senderReportTimeMapping()
	{
		RTPTrack track = track("video", 9, rtpStream(1));
		RTCPHandler handler = new RTCPHandler(new RTPDePacketizerRFC3984H264());
		handler.setSendRTCPRR(false);
		assertTrue(!handler.isTimeSyncReady(track, 90000));
		// A sender report that ties NTP time 5000 to the track's 90 kHz clock, which makes time
		// sync ready.
		byte[] sr = RTCPUtils.createSenderReport(track, RTCPUtils.toNtpTime(5000), 90000, 0, 0);
		handler.handleRTCPPacket(null, track, sr, 0, sr.length);
		assertTrue(handler.isTimeSyncReady(track, 90000));
		long base = handler.convertTimeSyncTimecode(90000, 90000);
		// Timestamps convert linearly at 90 per millisecond: (225000 − 90000) / 90 = 1500, and a
		// timestamp before the reference gives (45000 − 90000) / 90 = −500.
		assertEquals(1500, handler.convertTimeSyncTimecode(225000, 90000) - base);
		assertEquals(-500, handler.convertTimeSyncTimecode(45000, 90000) - base);
	}

	@Test
	public void mpegtsOverRtp() throws Exception
	{
		File ts = File.createTempFile("rtp", ".ts");
		ts.deleteOnExit();
		Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=sample_rate=44100",
				"-t", "2", "-c:v", "libx264", "-g", "10", "-bf", "0", "-c:a", "aac", "-f", "mpegts", ts.getAbsolutePath()).inheritIO().start();
		assertEquals(0, process.waitFor());
		byte[] data = Files.readAllBytes(ts.toPath());
		RTPStream rtpStream = rtpStream(3);
		RTPTrack track = track("mpegts", 0, rtpStream);
		RTPDePacketizerMPEGTS dePacketizer = new RTPDePacketizerMPEGTS();
		dePacketizer.init(null, new RTPDePacketizerItem("MP2T", RTPDePacketizerMPEGTS.class.getName(), null));
		dePacketizer.startup(track);
		int seq = 0;
		// Each RTP payload holds seven 188-byte TS packets (1316 bytes); the last one may be
		// shorter.
		for (int pos = 0; pos < data.length; pos += 7 * 188)
		{
			byte[] chunk = Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 7 * 188));
			// seq++ runs before seq * 900, so the first packet has sequence 0 and timestamp 900.
			send(dePacketizer, track, rtp(seq++, seq * 900, false, chunk));
		}
		int video = 0, audio = 0, keys = 0;
		boolean videoConfig = false, audioConfig = false;
		for (AMFPacket packet : stream.packets)
		{
			if (packet.getType() == 9)
			{
				video++;
				videoConfig |= packet.getData()[0] == 0x17 && packet.getData()[1] == 0;
				keys += packet.getData()[0] == 0x17 && packet.getData()[1] == 1 ? 1 : 0;
			}
			else if (packet.getType() == 8)
			{
				audio++;
				audioConfig |= packet.getData()[0] == (byte)0xAF && packet.getData()[1] == 0;
			}
		}
		assertTrue(videoConfig && audioConfig);
		// ffmpeg's mpegts muxer numbers elementary streams from 0x100, and video is the first
		// stream mapped.
		assertEquals(0x100, rtpStream.getMPEGTSVideoPID());
		// Two seconds at 10 fps is 20 pictures, and 2 s of 44.1 kHz AAC in 1024-sample frames is
		// about 86 frames; the bounds leave room for frames still held at the end.
		assertTrue("video " + video, video >= 15);
		assertTrue("keys " + keys, keys >= 1);
		assertTrue("audio " + audio, audio >= 60);
	}

	@Test
	public void sorterReorders() throws Exception
	{
		final List<Integer> order = new ArrayList<Integer>();
		// Records each sequence number it receives (RTP bytes 2 and 3) instead of de-packetizing.
		RTPDePacketizerRFC3984H264 inner = new RTPDePacketizerRFC3984H264()
		{
			public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] packet, int offset, int len)
			{
				// The polling loop below reads the list under the same lock.
				synchronized(order)
				{
					order.add(BufferUtils.byteArrayToInt(packet, offset + 2, 2));
				}
			}
		};
		RTPTrack track = track("video", 9, rtpStream(3));
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(inner);
		WMSProperties properties = new WMSProperties();
		// The sorter holds packets for up to 100 ms to put them back in sequence order.
		properties.put("rtpDePacketizerPacketSorterBufferTime", "100");
		sorter.setProperties(properties);
		sorter.init((RTPContext)null, new RTPDePacketizerItem("H264", RTPDePacketizerRFC3984H264.class.getName(), RTPDePacketizerWrapperPacketSorter.class.getName()));
		sorter.startup(track);
		int[] seqs = {1, 3, 2, 5, 4, 6};
		for (int i = 0; i < seqs.length; i++)
			send(sorter, track, rtp(seqs[i], 3000 * i, true, new byte[] {0x41, 1}));
		// Waits up to 3 s for all six packets, since the sorter releases them after its buffer
		// time and not during send.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end)
		{
			synchronized(order)
			{
				if (order.size() == seqs.length)
					break;
			}
			Thread.sleep(20);
		}
		sorter.shutdown(track);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), order);
	}
}
