/*
 * setUp starts a vhost and makes a MediaStreamBase named hls in the live application. It feeds
 * each packet of a generated FLV through that stream's buffers and then into a
 * CupertinoPacketHandler whose chunk writer is the local Chunks, cutting at a 2000 ms target with
 * 500 ms tolerance. Chunks turns the handler's holders into MPEG-TS bytes and records each chunk's
 * start, end and first video frame in parallel lists indexed by chunk. The tests check those
 * chunks with ffprobe and their boundaries, then separately check AES encryption, key file
 * parsing, ADTS and PES building, and the packetizer's licence refusal.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ICupertinoChunkWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.request.RtmpTestClient;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;

public class CupertinoTSTest
{
	private TestServerHome home;
	private MediaStreamBase stream;
	private Chunks chunks = new Chunks();

	// the writer side of the packetizer after its licence check: holders become TS bytes per chunk
	private static class Chunks implements ICupertinoChunkWriter
	{
		CupertinoTSPacketizer ts = new CupertinoTSPacketizer();
		/**
		 * data, starts and startsWithKey gain an entry as a chunk starts, ends only when it ends,
		 * so the last chunk can still be open with no end.
		 */
		List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
		List<Long> starts = new ArrayList<Long>();
		List<Long> ends = new ArrayList<Long>();
		List<Boolean> startsWithKey = new ArrayList<Boolean>();
		ByteArrayOutputStream current;
		boolean firstVideo;

		/**
		 * Each chunk's bytes begin with getTSHeader's output, so a chunk written to disk on its
		 * own can be probed; mode is not used.
		 */
		public void startChunk(int mode, int video, int audio, long start)
		{
			current = new ByteArrayOutputStream();
			current.writeBytes(ts.getTSHeader(video, audio));
			data.add(current);
			starts.add(start);
			firstVideo = true;
		}

		/**
		 * Audio holders are converted from their grouped holders, and video codec config is only
		 * ingested with no bytes out. Any other video frame is converted, and the first one in a
		 * chunk records whether it is a key frame.
		 */
		public void addToChunk(CupertinoPacketHolder holder)
		{
			byte[] bytes = null;
			if (holder.getType() == 8)
				bytes = ts.audioPacketsToTS(holder.getHolders());
			else if (holder.isCodecConfig())
				ts.videoCodecConfigIngest(holder.getPacket());
			else
			{
				if (firstVideo)
					startsWithKey.add(holder.isKey());
				firstVideo = false;
				bytes = ts.videoPacketToTS(holder);
			}
			if (bytes != null)
				current.writeBytes(bytes);
		}

		public void endChunk(long end)
		{
			ends.add(end);
		}

		public void resetStream()
		{
		}

		public boolean isPacketizeVideo()
		{
			return true;
		}

		public boolean isPacketizeAudio()
		{
			return true;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		stream = new MediaStreamBase();
		stream.init(home.startVHost().getApplication("live").getAppInstance("_definst_").getStreams(), 1, new WMSProperties());
		stream.setName("hls");
		List<AMFPacket> packets = RtmpTestClient.media(new File(home.home, "in.flv"), 7, "testsrc");
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(chunks);
		handler.setChunkDurationTarget(2000);
		handler.setChunkDurationTolerance(500);
		handler.startStream(stream);
		for (AMFPacket packet : packets)
		{
			// The handler is given absolute timecodes equal to the file's own timecodes.
			packet.setAbsTimecode(packet.getTimecode());
			if (packet.getType() == 8)
			{
				stream.setAudioSize(packet.getSize());
				stream.startAudioPacket();
				stream.addAudioData(packet.getData(), 0, packet.getSize());
			}
			else
			{
				stream.setVideoSize(packet.getSize());
				stream.startVideoPacket();
				stream.addVideoData(packet.getData(), 0, packet.getSize());
			}
			handler.handlePacket(stream, packet);
		}
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	@Test
	public void chunksAreH264AndAACFromTheirStartTime() throws Exception
	{
		assertTrue(chunks.ends.size() >= 2);
		for (int i = 0; i < chunks.ends.size(); i++)
		{
			byte[] ts = chunks.data.get(i).toByteArray();
			// MPEG-TS is made of 188-byte packets, so a whole chunk must be an exact multiple.
			assertEquals(0, ts.length % 188);
			File file = new File(home.home, "media_" + i + ".ts");
			Files.write(file.toPath(), ts);
			// With csv=p=0, ffprobe prints one "codec_name,start_time" line per stream.
			Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,start_time", "-of", "csv=p=0", file.getPath()).start();
			String out = new String(probe.getInputStream().readAllBytes()).trim();
			assertEquals(0, probe.waitFor());
			// Chunk start in milliseconds becomes seconds for ffprobe, e.g. 4000 gives 4.0, and
			// every stream must start within 0.35 s of it.
			double start = chunks.starts.get(i) / 1000.0;
			// Drops everything up to the last blank line, leaving just the two stream lines.
			String[] lines = out.replaceFirst("(?s).*\n\n", "").split("\n");
			assertEquals(out, 2, lines.length);
			assertTrue(out, out.contains("h264") && out.contains("aac"));
			for (String line : lines)
				assertEquals(out, start, Double.parseDouble(line.split(",")[1]), 0.35);
		}
	}

	@Test
	public void chunkIsCutAtAKeyFrameAfterTheTarget()
	{
		for (int i = 0; i < chunks.ends.size(); i++)
		{
			assertTrue(chunks.startsWithKey.get(i));
			// Needs starts to hold one more entry than ends, since the last chunk is still open;
			// each chunk ends where the next one starts.
			assertEquals(chunks.ends.get(i), chunks.starts.get(i + 1));
			// the next chunk may begin with the audio group that reaches the key frame, up to three AAC frames before it
			assertTrue(chunks.ends.get(i) - chunks.starts.get(i) >= 2000 - 500 - 3 * 24);
		}
	}

	@Test
	public void encryptedChunkDecryptsToTheSameBytes() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++)
			key[i] = (byte)(i * 17);
		byte[] plain = chunks.data.get(0).toByteArray();
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(new CupertinoEncInfo(null, key, "key.m3u8key"), 5);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The chunk goes in as 1000-byte slices, with the last flag true only on the slice that
		// reaches the end; a 2256-byte chunk gives slices of 1000, 1000 and 256, flagged only on
		// the third. The joined output must decrypt in one standard AES/CBC/PKCS5 pass.
		for (int pos = 0; pos < plain.length; pos += 1000)
			encrypted.writeBytes(encryptor.encryptChunk(plain, pos, Math.min(1000, plain.length - pos), pos + 1000 >= plain.length));
		byte[] iv = new byte[16];
		// The IV the test expects is all zero except the last byte, which is the 5 given to init.
		iv[15] = 5;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(plain, cipher.doFinal(encrypted.toByteArray()));
	}

	@Test
	public void keyFileAndChunkEncryption() throws Exception
	{
		// a key that is not 32 hex characters gives no encryption info, not one without key bytes
		File keyFile = new File(stream.getStreams().getAppInstance().getStreamKeyPath(), "hls.key");
		keyFile.getParentFile().mkdirs();
		// This key line has 30 hex characters, only 15 bytes' worth.
		Files.writeString(keyFile.toPath(), "url: key.m3u8key\nkey: 00112233445566778899AABBCCDDEE\n");
		assertNull(LiveStreamPacketizerCupertinoUtils.getEncInfo(stream.getStreams().getAppInstance(), "hls"));
		Files.writeString(keyFile.toPath(), "url: key.m3u8key\nkey: 00112233445566778899AABBCCDDEEFF\n");
		assertEquals(16, LiveStreamPacketizerCupertinoUtils.getEncInfo(stream.getStreams().getAppInstance(), "hls").getEncKeyBytes().length);

		// a chunk that cannot be encrypted keeps no clear bytes
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		byte[] plain = chunks.data.get(0).toByteArray();
		chunk.addBlock(plain, 0, plain.length);
		// A 5-byte key is not a valid AES key length, so encryption cannot succeed, and the chunk
		// must be left empty rather than holding its clear bytes.
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo(null, new byte[5], "key.m3u8key"));
		assertEquals(0, chunk.getBlockCount());
	}

	private static List<CupertinoPacketHolder> aacGroup(long timecode90)
	{
		AMFPacket config = new AMFPacket(8, 0, 4);
		// The first two bytes of each FLV audio body are the tag header; 0x00 after it marks the
		// codec config, and 0x01 below marks a raw frame.
		config.addData(new byte[] {(byte)0xAF, 0x00, 0x12, 0x10}, 0, 4);
		AMFPacket frame = new AMFPacket(8, 0, 12);
		frame.addData(new byte[] {(byte)0xAF, 0x01, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 0, 12);
		List<CupertinoPacketHolder> group = new ArrayList<CupertinoPacketHolder>();
		group.add(new CupertinoPacketHolder(config, 8, 10, true, 0, timecode90));
		group.add(new CupertinoPacketHolder(frame, 8, 10, false, 0, timecode90));
		return group;
	}

	@Test
	public void aacFramesGetAnADTSHeaderFromTheConfig()
	{
		byte[] adts = new CupertinoTSPacketizer().audioPacketsToAAC(aacGroup(0));
		// The expected 17 bytes are a 7-byte ADTS header built from the 0x12 0x10 config, then the
		// frame's 10 payload bytes after its 2 tag-header bytes.
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x02, 0x3F, (byte)0xFC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, adts);
	}

	@Test
	public void pesCarriesTheHolderTimestamp()
	{
		// 0x123456789 is 4886718345, above 2^32, so the 33rd bit of the PTS is exercised.
		long pts = 0x123456789L;
		byte[] ts = new CupertinoTSPacketizer().audioPacketsToTS(aacGroup(pts));
		assertEquals(188, ts.length);
		// The PES starts after the 4-byte TS header, plus the adaptation field when flag 0x20 is
		// set: its length byte and that many bytes. A length of 7 puts the PES at 12.
		int pes = 4 + ((ts[3] & 0x20) != 0 ? 1 + (ts[4] & 0xFF) : 0);
		// After the 00 00 01 start code, offset 3 holds the stream id 0xC0.
		assertEquals(0xC0, ts[pes + 3] & 0xFF);
		// The 33-bit PTS sits in five bytes at offset 9 as 3, 15 and 15 bits; the masks 0x0E and
		// 0xFE strip the marker bits before the pieces are shifted back together.
		long got = ((long)(ts[pes + 9] & 0x0E) << 29) | ((ts[pes + 10] & 0xFF) << 22) | ((ts[pes + 11] & 0xFE) << 14) | ((ts[pes + 12] & 0xFF) << 7) | ((ts[pes + 13] & 0xFE) >> 1);
		assertEquals(pts, got);
	}

	@Test
	public void packetizerRefusesWithoutLicence()
	{
		try
		{
			// The constructor must throw LicensingException; returning normally fails the test.
			new LiveStreamPacketizerCupertino();
			fail();
		}
		catch (LicensingException e)
		{
		}
	}
}
