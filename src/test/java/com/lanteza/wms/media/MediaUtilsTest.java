/*
 * Has ffmpeg synthesize a 440 Hz sine as ADTS AAC and as MP3, then walks each file frame by frame
 * with the project's AAC parser and the buffered MP3 header decoder. It checks that frame sizes
 * tile the whole file and that rate, channels and samples per frame match what was encoded. The
 * AAC test also round-trips the codec config through the encode and decode helpers.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.junit.Test;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaUtilsTest
{
	private static byte[] ffmpeg(String suffix, String... args) throws Exception
	{
		File file = File.createTempFile("media", suffix);
		file.deleteOnExit();
		// Four fixed entries, then the caller's arguments, then the output path last: 10 arguments
		// give a 15-entry command with the temp file at index 14.
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg";
		cmd[1] = "-y";
		cmd[2] = "-loglevel";
		cmd[3] = "error";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 1] = file.getAbsolutePath();
		// inheritIO lets ffmpeg's error output appear in the test log when the exit code check
		// fails.
		Process process = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, process.waitFor());
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void adtsFramesAndAACConfig() throws Exception
	{
		byte[] adts = ffmpeg(".aac", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=1", "-ac", "2", "-c:a", "aac", "-f", "adts");
		int pos = 0;
		int frames = 0;
		AACFrame frame = null;
		while (pos < adts.length)
		{
			frame = AACUtils.decodeFrame(adts, pos);
			assertNotNull("frame at " + pos, frame);
			assertTrue(AACUtils.compareFrameParams(adts, pos, 4, 2));
			pos += frame.getSize();
			frames++;
		}
		assertEquals(adts.length, pos);
		// One second at 44100 Hz in 1024-sample frames is 43.07 frames, so at least 43.
		assertTrue(frames >= 43);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());
		// Bytes that do not start with the ADTS sync word must give null rather than a frame.
		assertEquals(null, AACUtils.decodeFrame(new byte[] {0x12, 0x10, 0, 0, 0, 0, 0}, 0));

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		assertEquals(0x12, config[0]);
		assertEquals(0x10, config[1]);
		AACFrame decoded = AACUtils.decodeAACCodecConfig(config, 0);
		assertEquals(44100, decoded.getSampleRate());
		assertEquals(2, decoded.getChannels());
		assertEquals("LC", AACUtils.profileObjectTypeToString(decoded.getProfileObjectType()));
	}

	@Test
	public void mp3FrameSizes() throws Exception
	{
		// ID3v2 tag and Xing frame are turned off, so the file begins with an audio frame and
		// every step of the loop lands on a frame header.
		byte[] mp3 = ffmpeg(".mp3", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2", "-ac", "2", "-c:a", "libmp3lame", "-b:a", "128k", "-id3v2_version", "0", "-write_xing", "0", "-f", "mp3");
		MP3HeaderData data = new MP3HeaderData();
		byte[] header = new byte[4];
		int pos = 0;
		int frames = 0;
		while (pos + 4 <= mp3.length)
		{
			System.arraycopy(mp3, pos, header, 0, 4);
			int sync = MP3BufferedDecoder.syncHeader((byte)0, header, data);
			assertTrue("sync at " + pos, sync != 0);
			MP3BufferedDecoder.decodeHeader(sync, 0, data);
			assertEquals(44100, MP3BufferedDecoder.frequency(data));
			assertEquals(1152, MP3BufferedDecoder.samples_per_frame(data));
			// The 4 header bytes are added to calculateFrameSize's result to get the step to the
			// next frame.
			int size = MP3BufferedDecoder.calculateFrameSize(data) + 4;
			// At 128 kb/s and 44100 Hz a Layer III frame is 144 × 128000 / 44100 = 417.96 bytes,
			// so 417, or 418 with the padding byte.
			assertTrue(size == 417 || size == 418);
			pos += size;
			frames++;
		}
		assertEquals(mp3.length, pos);
		// Two seconds hold 88200 / 1152 = 76.6 frames.
		assertTrue(frames >= 76);
	}
}
