/*
 * Drives QTWriterUtils directly against MP4 and MOV files: writing a new file from hand-made
 * samples, reopening files for append, and appending to files ffmpeg wrote. Each write opens the
 * destination and a temporary file, and the calls run in one order: writeNewFileHeader or
 * loadForAppend, codec configs, addPacket per sample, flush, then writeMOOVAtom. Results are
 * checked by walking the box tree by hand and by ffprobe, whose mp4 reader must not complain.
 */
package com.lanteza.wms.mediawriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class QTWriterUtilsTest
{
	private static final byte[] AVCC = {1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 8, 0x67, 0x42, 0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4, 1, 0, 4, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

	@Test
	public void writesNewMp4WithVideoAndAudioTracks() throws Exception
	{
		File dir = Files.createTempDirectory("qtw").toFile();
		File out = new File(dir, "a.mp4");
		QTWriterContext ctx = writeNew(out, 1);

		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
		StringBuilder top = new StringBuilder();
		StringBuilder found = new StringBuilder();
		walk(file, 0, file.limit(), top, found, true);
		// Top-level boxes in order; the moov comes after the sample data, at the end of the file.
		assertEquals("ftyp wide mdat moov ", top.toString());
		// An mdhd of size 32 is the version 0 box with 32-bit times; stsz counts 3 video samples
		// and 2 audio samples.
		assertEquals("trak mdhd:32 stsz:3 trak mdhd:32 mp4a:0,44100 stsz:2 ", found.toString());
		assertEquals(320, ctx.getVideoTrack().getWidth());
		assertEquals(44100, ctx.getAudioTrack().getTimescale());
		// Video samples at 0, 40 and 80 ms give 0.12 s; audio at 0 and 23 ms is 0 and 1014 ticks
		// of 44100, and two samples of 1014 ticks make 2028/44100, about 0.045986 s.
		assertEquals("h264,0.120000,3\naac,0.045986,2\n", ffprobe(out, "stream=codec_name,duration,nb_frames"));
	}

	@Test
	public void reopensFilesForAppend() throws Exception
	{
		File dir = Files.createTempDirectory("qtw").toFile();

		// a file of ours whose audio track has 11 sample descriptions
		File own = new File(dir, "own.mp4");
		writeNew(own, 11);
		// Reading the file back must keep every sample description of the track, not only the
		// first.
		assertEquals(11, load(own, new File(dir, "own.tmp")).getAudioTrack().getCodecConfigCount());

		// 64-bit (version 1) mvhd and mdhd
		File wide = ffmpeg(dir, "wide.mp4", "-t", "3", "-c:v", "libx264", "-c:a", "aac", "-video_track_timescale", "1000000000", "-movie_timescale", "1500000000");
		QTWriterContext ctx = load(wide, new File(dir, "wide.tmp"));
		assertEquals(1500000000L, ctx.getTimescale());
		assertEquals(4500000000L, ctx.getAppendDuration());
		assertEquals(1000000000L, ctx.getVideoTrack().getTimescale());
		assertEquals(3000000000L, ctx.getVideoTrack().getAppendDuration());

		// moov in front of mdat, or a sample table that fails to parse (audio stts entry count past the moov): refused, file left as it was
		File fast = ffmpeg(dir, "fast.mp4", "-t", "1", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart");
		File bad = ffmpeg(dir, "bad.mp4", "-t", "1", "-c:v", "libx264", "-c:a", "aac");
		byte[] damaged = Files.readAllBytes(bad.toPath());
		// The index is the byte offset of the last stts type; the int 8 bytes further on is its
		// entry count.
		ByteBuffer.wrap(damaged).putInt(new String(damaged, "ISO-8859-1").lastIndexOf("stts") + 8, 0x100000);
		Files.write(bad.toPath(), damaged);
		for (File refused : new File[] {fast, bad})
		{
			byte[] before = Files.readAllBytes(refused.toPath());
			QTWriterContext fctx = new QTWriterContext();
			WowzaRandomAccessFile fdst = new WowzaRandomAccessFile(refused, "rw");
			WowzaRandomAccessFile ftmp = new WowzaRandomAccessFile(new File(refused.getPath() + ".tmp"), "rw");
			// loadForAppend answers false for both files, and the check below shows the
			// destination was not written.
			assertFalse(QTWriterUtils.loadForAppend(fdst, ftmp, fctx));
			fdst.close();
			ftmp.close();
			assertArrayEquals(before, Files.readAllBytes(refused.toPath()));
		}
	}

	@Test
	public void appendsToFilesFfmpegWrote() throws Exception
	{
		File dir = Files.createTempDirectory("qtw").toFile();

		// 32-bit stco: the appended samples must point at the appended data
		File mp4 = ffmpeg(dir, "x.mp4", "-t", "1", "-c:v", "libx264", "-c:a", "aac");
		long end = append(mp4, new File(dir, "x.tmp"), 6, 3);
		// ffmpeg's 10 video frames plus the 3 appended ones make 13.
		assertEquals("h264,13\naac,47\n", ffprobe(mp4, "stream=codec_name,nb_frames"));
		String[] pos = ffprobe(mp4, "packet=pos").split("\n");
		int appended = 0;
		// A packet at or past the old file length came from the append: 3 video plus 2 audio make
		// 5.
		for (String p : pos)
			appended += Long.parseLong(p) >= end ? 1 : 0;
		assertEquals(5, appended);

		// fixed sample sizes (stsz sample_size != 0): video samples differ from it, audio samples equal it
		File mov = ffmpeg(dir, "q.mov", "-t", "1", "-c:v", "rawvideo", "-pix_fmt", "uyvy422", "-s", "16x16", "-c:a", "pcm_s16le");
		// Video samples of 6 bytes and audio samples of 2 bytes.
		append(mov, new File(dir, "q.tmp"), 6, 2);
		// 16-bit mono PCM has a fixed sample size of 2 bytes, so the two appended 2-byte samples
		// match it, and the count grows from 44100 to 44102.
		assertEquals("rawvideo,13\npcm_s16le,44102\n", ffprobe(mov, "stream=codec_name,nb_frames"));
		// A 16x16 uyvy422 frame is 16*16*2 = 512 bytes; the 10 original frames keep that size and
		// the 3 appended ones are 6 bytes each.
		assertEquals("512\n".repeat(10) + "6\n6\n6\n", ffprobe(mov, "packet=size", "-select_streams", "v"));
	}

	private static QTWriterContext writeNew(File out, int audioConfigs) throws Exception
	{
		WowzaRandomAccessFile dst = new WowzaRandomAccessFile(out, "rw");
		WowzaRandomAccessFile tmp = new WowzaRandomAccessFile(new File(out.getPath() + ".tmp"), "rw");
		QTWriterContext ctx = new QTWriterContext();
		ctx.setOutPath(out.getPath());
		ctx.setTmpOut(tmp);
		QTWriterUtils.writeNewFileHeader(dst, ctx);

		QTWriterContextTrack video = ctx.getVideoTrack();
		QTWriterContextTrackCodecConfig vc = new QTWriterContextTrackCodecConfig();
		vc.setH264CodecConfig(AVCC);
		video.addCodecConfig(vc);
		video.setSampleType(0);
		QTWriterContextTrack audio = ctx.getAudioTrack();
		for (int i = 0; i < audioConfigs; i++)
		{
			QTWriterContextTrackCodecConfig ac = new QTWriterContextTrackCodecConfig();
			ac.setAACCodecConfig(new byte[] {0x12, 0x10});
			audio.addCodecConfig(ac);
		}
		audio.setSampleType(1);

		// A 4-byte big-endian length of 2 followed by two bytes, so each sample is one
		// length-prefixed NAL unit.
		byte[] nal = {0, 0, 0, 2, 0x65, (byte) 0x88};
		for (int i = 0; i < 3; i++)
			video.addPacket(dst, nal, 0, nal.length, i == 0, video.millisToTimecode(i * 40), 0);
		for (int i = 0; i < 2; i++)
			audio.addPacket(dst, new byte[] {0x21, 0x10, 0x04}, 0, 3, false, audio.millisToTimecode(i * 23));
		QTWriterUtils.flush(dst, tmp, ctx);
		QTWriterUtils.writeMOOVAtom(dst, ctx);
		dst.close();
		tmp.close();
		return ctx;
	}

	private static QTWriterContext load(File file, File tmpFile) throws Exception
	{
		QTWriterContext ctx = new QTWriterContext();
		ctx.setOutPath(file.getPath());
		WowzaRandomAccessFile dst = new WowzaRandomAccessFile(file, "rw");
		WowzaRandomAccessFile tmp = new WowzaRandomAccessFile(tmpFile, "rw");
		// load opens both files and closes them again, so callers must reopen them to write.
		assertEquals(true, QTWriterUtils.loadForAppend(dst, tmp, ctx));
		dst.close();
		tmp.close();
		return ctx;
	}

	// appends 3 video and 2 audio samples as the recorder does; returns where the appended data starts
	private static long append(File file, File tmpFile, int videoSize, int audioSize) throws Exception
	{
		QTWriterContext ctx = load(file, tmpFile);
		WowzaRandomAccessFile dst = new WowzaRandomAccessFile(file, "rw");
		// Appended samples go after the old end of the file; callers compare packet positions
		// against this offset.
		long end = dst.length();
		dst.seek(end);
		WowzaRandomAccessFile tmp = new WowzaRandomAccessFile(tmpFile, "rw");
		// Writing continues at the end of the temporary file rather than over what is already in
		// it.
		tmp.seek(tmp.length());
		ctx.setTmpOut(tmp);
		QTWriterContextTrack video = ctx.getVideoTrack();
		QTWriterContextTrack audio = ctx.getAudioTrack();
		for (int i = 0; i < 3; i++)
			video.addPacket(dst, new byte[videoSize], 0, videoSize, i == 0, video.millisToTimecode(i * 100));
		for (int i = 0; i < 2; i++)
			audio.addPacket(dst, new byte[audioSize], 0, audioSize, false, i * 1024);
		QTWriterUtils.flush(dst, tmp, ctx);
		QTWriterUtils.writeMOOVAtom(dst, ctx);
		dst.close();
		tmp.close();
		return end;
	}

	private static File ffmpeg(File dir, String name, String... opts) throws Exception
	{
		File out = new File(dir, name);
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine"));
		cmd.addAll(List.of(opts));
		cmd.add(out.getPath());
		// Errors are merged into stdout, so a failing run shows ffmpeg's log as the assertion
		// message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes());
		assertEquals(log, 0, p.waitFor());
		return out;
	}

	// stdout of ffprobe; fails on any complaint of its mp4 reader (the samples written here do not decode)
	private static String ffprobe(File file, String entries, String... opts) throws Exception
	{
		List<String> cmd = new ArrayList<String>(List.of("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0"));
		cmd.addAll(List.of(opts));
		cmd.add(file.getPath());
		File err = new File(file.getPath() + ".err");
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		for (String line : Files.readAllLines(err.toPath()))
			assertFalse(line, line.contains("mov,mp4") || line.startsWith(file.getPath()));
		return out;
	}

	private static void walk(ByteBuffer b, int pos, int end, StringBuilder top, StringBuilder found, boolean isTop)
	{
		// Each box needs 8 header bytes: a 32-bit size that includes the header, then the
		// 4-character type.
		while (pos + 8 <= end)
		{
			int size = b.getInt(pos);
			String type = new String(new byte[] {b.get(pos + 4), b.get(pos + 5), b.get(pos + 6), b.get(pos + 7)});
			if (isTop)
				top.append(type).append(' ');
			if (type.equals("trak"))
				found.append("trak ");
			if (type.equals("mdhd"))
				found.append("mdhd:" + size + " ");
			// This matches an stsd with one entry: the entry starts 16 bytes in and its type 4
			// bytes later, and the int at 48 holds the 16.16 fixed-point sample rate, so its upper
			// 16 bits are whole hertz.
			if (type.equals("stsd") && b.getInt(pos + 12) == 1 && b.getInt(pos + 20) == 0x6d703461)
				found.append("mp4a:" + b.getShort(pos + 44) + "," + (b.getInt(pos + 48) >>> 16) + " ");
			if (type.equals("stsz"))
				found.append("stsz:" + b.getInt(pos + 16) + " ");
			// Only these containers are entered, so boxes nested anywhere else are not counted.
			if (List.of("moov", "trak", "mdia", "minf", "stbl").contains(type))
				walk(b, pos + 8, pos + size, top, found, false);
			// Checked after the recursion: every box must be at least a header long and must end
			// inside its parent.
			assertEquals(true, size >= 8 && pos + size <= end);
			pos += size;
		}
		// The boxes must fill the range exactly, with no trailing bytes.
		assertEquals(end, pos);
	}
}
