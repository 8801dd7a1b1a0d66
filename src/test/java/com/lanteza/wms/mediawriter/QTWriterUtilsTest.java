package com.lanteza.wms.mediawriter;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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
		WowzaRandomAccessFile dst = new WowzaRandomAccessFile(out, "rw");
		WowzaRandomAccessFile tmp = new WowzaRandomAccessFile(new File(dir, "a.mp4.tmp"), "rw");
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
		QTWriterContextTrackCodecConfig ac = new QTWriterContextTrackCodecConfig();
		ac.setAACCodecConfig(new byte[] {0x12, 0x10});
		audio.addCodecConfig(ac);
		audio.setSampleType(1);

		byte[] nal = {0, 0, 0, 2, 0x65, (byte) 0x88};
		for (int i = 0; i < 3; i++)
			video.addPacket(dst, nal, 0, nal.length, i == 0, video.millisToTimecode(i * 40), 0);
		for (int i = 0; i < 2; i++)
			audio.addPacket(dst, new byte[] {0x21, 0x10, 0x04}, 0, 3, false, audio.millisToTimecode(i * 23));
		QTWriterUtils.flush(dst, tmp, ctx);
		QTWriterUtils.writeMOOVAtom(dst, ctx);
		dst.close();
		tmp.close();

		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
		StringBuilder top = new StringBuilder();
		StringBuilder found = new StringBuilder();
		walk(file, 0, file.limit(), top, found, true);
		assertEquals("ftyp wide mdat moov ", top.toString());
		assertEquals("trak stsz:3 trak stsz:2 ", found.toString());
		assertEquals(320, video.getWidth());
		assertEquals(44100, audio.getTimescale());
	}

	private static void walk(ByteBuffer b, int pos, int end, StringBuilder top, StringBuilder found, boolean isTop)
	{
		while (pos + 8 <= end)
		{
			int size = b.getInt(pos);
			String type = new String(new byte[] {b.get(pos + 4), b.get(pos + 5), b.get(pos + 6), b.get(pos + 7)});
			if (isTop)
				top.append(type).append(' ');
			if (type.equals("trak"))
				found.append("trak ");
			if (type.equals("stsz"))
				found.append("stsz:" + b.getInt(pos + 16) + " ");
			if (List.of("moov", "trak", "mdia", "minf", "stbl").contains(type))
				walk(b, pos + 8, pos + size, top, found, false);
			assertEquals(true, size >= 8 && pos + size <= end);
			pos += size;
		}
		assertEquals(end, pos);
	}
}
