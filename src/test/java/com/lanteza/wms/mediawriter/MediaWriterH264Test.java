/*
 * Builds a real MP4 recording stream, fills it from an ffmpeg-made FLV, then replays that FLV's
 * tags through MediaWriterH264 the way a recorder does and checks the resulting files with
 * ffprobe. setUp gives the audio and video sequence headers to the stream and keeps every tag
 * except script data in packets. write turns those packets into per-kind timecode deltas and
 * batches. The tests compare ffprobe output between runs. Both ffmpeg and ffprobe must be on the
 * PATH.
 */
package com.lanteza.wms.mediawriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.stream.MediaStreamBase;

/** MediaWriterH264 fed directly, as the stream's recorder feeds it: FLV payloads, per-kind timecode deltas, batches. */
public class MediaWriterH264Test
{
	private TestServerHome home;
	private MediaStreamBase stream;
	/**
	 * Audio (8) and video (9) tags of the FLV in file order, sequence headers included; script
	 * tags are left out.
	 */
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		stream = new MediaStreamBase();
		stream.init(home.startVHost().getApplication("live").getAppInstance("_definst_").getStreams(), 1, new WMSProperties());
		stream.setName("w");
		stream.setExt("mp4");
		File flv = new File(home.home, "in.flv");
		// Two seconds of a 160x120, 10 fps test picture and a sine tone; -g 5 puts a key frame at
		// every fifth frame, that is every 500 ms.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "2", "-c:v", "libx264", "-g", "5", "-c:a", "aac", flv.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		try (InputStream in = new BufferedInputStream(new FileInputStream(flv)))
		{
			assertTrue(FLVUtils.readHeader(in));
			for (AMFPacket packet; (packet = FLVUtils.readChunk(in)) != null; )
			{
				// In FLV a second body byte of 0 marks the AAC or AVC sequence header; the stream
				// receives those as its codec data before anything is written.
				if (packet.getType() == 8 && packet.getSecondByte() == 0)
				{
					stream.setAudioSize(packet.getSize());
					stream.startAudioPacket();
					stream.addAudioData(packet.getData(), 0, packet.getSize());
				}
				else if (packet.getType() == 9 && packet.getSecondByte() == 0)
				{
					stream.setVideoSize(packet.getSize());
					stream.startVideoPacket();
					stream.addVideoData(packet.getData(), 0, packet.getSize());
				}
				// Type 18 is script data such as onMetaData, which the writer is not fed.
				if (packet.getType() != 18)
					packets.add(packet);
			}
		}
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	/** Writes the packets in batches of batchSize, every timecode of a real frame moved by offset. */
	private MediaWriterH264 write(long offset, int batchSize)
	{
		MediaWriterH264 writer = new MediaWriterH264();
		writer.setParent(stream);
		// Last absolute timecode per kind, index 0 for audio and 1 for video, so each packet gets
		// the delta from the previous packet of its own kind.
		long[] lastTCs = new long[2];
		for (int start = 0; start < packets.size(); start += batchSize)
		{
			List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
			List<ByteBuffer> video = new ArrayList<ByteBuffer>();
			List<Long> audioTCs = new ArrayList<Long>();
			List<Long> videoTCs = new ArrayList<Long>();
			for (AMFPacket packet : packets.subList(start, Math.min(packets.size(), start + batchSize)))
			{
				int index = packet.getType() == 8 ? 0 : 1;
				// Sequence headers keep their own timecode and only frames move: with offset 7000,
				// a video header at 0 followed by frames at 0 and 100 gives deltas 0, 7000 and
				// 100.
				long tc = packet.getTimecode() + (packet.getSecondByte() == 0 ? 0 : offset);
				(index == 0 ? audio : video).add(packet.getDataBuffer());
				(index == 0 ? audioTCs : videoTCs).add(tc - lastTCs[index]);
				lastTCs[index] = tc;
			}
			// The first flag is true only for the batch starting at 0, the second only for the
			// batch that reaches the end of the list.
			writer.writePackets(audio, video, new ArrayList<ByteBuffer>(), audioTCs, videoTCs, new ArrayList<Long>(), null, start == 0, start + batchSize >= packets.size());
		}
		return writer;
	}

	private static String ffprobe(File file) throws Exception
	{
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,duration", "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
		String out = new String(ffprobe.getInputStream().readAllBytes()).trim();
		assertEquals(out, 0, ffprobe.waitFor());
		return out;
	}

	@Test
	public void firstRealFrameIsTimeZero() throws Exception
	{
		write(0, 1000);
		String once = ffprobe(stream.getStreamFileForWrite());
		// the sequence headers stay at 0, the frames come 7 s later and in batches: the same file
		MediaWriterH264 writer = write(7000, 25);
		assertEquals(once, ffprobe(stream.getStreamFileForWrite()));
		// The clip lasts 2 s, so a duration under 2500 ms shows the 7000 ms gap was not counted.
		assertTrue(writer.getDuration() < 2500);
	}

	@Test
	public void oldFileThatCannotBeAppendedToIsVersioned() throws Exception
	{
		File mp4 = stream.getStreamFileForWrite();
		String probe = null;
		// moov in front of mdat, then a sample table that fails to parse (audio stts entry count past the moov)
		for (int i = 0; i < 2; i++)
		{
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", new File(home.home, "in.flv").getPath(), "-c", "copy", "-movflags", i == 0 ? "+faststart" : "-faststart", mp4.getPath()).inheritIO().start();
			assertEquals(0, ffmpeg.waitFor());
			byte[] old = Files.readAllBytes(mp4.toPath());
			if (i == 1)
				ByteBuffer.wrap(old).putInt(new String(old, "ISO-8859-1").lastIndexOf("stts") + 8, 0x100000);
			Files.write(mp4.toPath(), old);
			// With append on, the writer finds the old file already there; the assertion below
			// expects it to be moved aside unchanged as w_0.mp4, then w_1.mp4, with a fresh
			// recording in its place.
			stream.setAppend(true);
			write(0, 1000);
			assertArrayEquals(old, Files.readAllBytes(new File(mp4.getParentFile(), "w_" + i + ".mp4").toPath()));
			// The second recording, written over a damaged old file, must probe the same as the
			// first.
			if (probe != null)
				assertEquals(probe, ffprobe(mp4));
			probe = ffprobe(mp4);
			assertTrue(probe, probe.contains("h264") && probe.contains("aac"));
		}
	}
}
