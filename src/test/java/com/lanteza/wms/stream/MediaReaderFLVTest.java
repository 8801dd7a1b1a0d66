/*
 * Makes one FLV with ffmpeg once per class and checks MediaReaderFLV against its known key frame
 * spacing. A reader is init-ed and then opened on the temporary folder and the name "clip". Seeks
 * return result objects whose timecodes are asserted. getDuration is checked after open and also
 * on a reader that was never opened. The tests need ffmpeg on the path.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.mediareader.flv.MediaReaderFLV;

/** The rules a playlist item's start/length cut rests on: the flv reader's seek modes and duration. */
public class MediaReaderFLVTest
{
	private static File folder;

	/** A 3 s H.264/AAC FLV with a video key frame every 500 ms; its last tag (AAC) is at about 3.2 s. */
	@BeforeClass
	public static void makeFile() throws Exception
	{
		folder = Files.createTempDirectory("content").toFile();
		// At 10 fps, -g 5 and -keyint_min 5 give a key frame every 5 frames (500 ms), and
		// -sc_threshold 0 stops extra scene-cut key frames, so video seeks land on multiples of
		// 500.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "3", "-c:v", "libx264", "-g", "5", "-keyint_min", "5", "-sc_threshold", "0", "-c:a", "aac", new File(folder, "clip.flv").getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
	}

	private MediaReaderFLV open()
	{
		MediaReaderFLV reader = new MediaReaderFLV();
		// init must run before open, with the same folder and name as open.
		reader.init(null, null, "flv", folder.getPath(), "clip");
		assertTrue(reader.open(folder.getPath(), "clip"));
		return reader;
	}

	@Test
	public void seekFindsTheVideoKeyFrameByMode()
	{
		MediaReaderFLV reader = open();
		// Worked case: 1200 ms falls between key frames at 1000 and 1500; mode 1 gives the one
		// before, mode 2 the one after, and mode 3 the nearer one, so 1400 in mode 3 gives 1500.
		assertEquals(1000, reader.seek(1200, 1).getResultVideoTimecode());
		assertEquals(1500, reader.seek(1200, 2).getResultVideoTimecode());
		assertEquals(1000, reader.seek(1200, 3).getResultVideoTimecode());
		assertEquals(1500, reader.seek(1400, 3).getResultVideoTimecode());
		// A time that is exactly on a key frame gives that frame in mode 1.
		assertEquals(1000, reader.seek(1000, 1).getResultVideoTimecode());
		assertTrue(reader.seek(1200, 1).getVideoStreamPos().isValid());
		// a stop time is the time itself, or the end of the file
		assertEquals(1700, reader.seek(1700, 4).getResultTimecode());
		assertEquals(reader.getDuration(), reader.seek(60000, 4).getResultTimecode());
		// The first metadata buffer must parse as an AMF list whose first string is onMetaData.
		assertEquals("onMetaData", new com.lanteza.wms.amf.AMFDataList(reader.getMetadata().get(0).array()).getString(0));
		reader.close();
		assertFalse(reader.isOpen());
		// After close, seek returns null rather than a result.
		assertNull(reader.seek(1000, 1));
	}

	@Test
	public void durationWithoutOpenIsTheLastTimecode()
	{
		MediaReaderFLV reader = new MediaReaderFLV();
		reader.init(null, null, "flv", folder.getPath(), "clip");
		long duration = reader.getDuration();
		// Dividing both values by 1000 means only the whole-second parts have to match.
		assertEquals(FLVUtils.getLastTC(new File(folder, "clip.flv")) / 1000, duration / 1000);
		// The 2900 to 3300 range covers 3 s of video plus the last audio tag near 3.2 s.
		assertTrue("" + duration, duration >= 2900 && duration < 3300);
		assertFalse(reader.isOpen());
	}
}
