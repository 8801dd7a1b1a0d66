package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFPacket;

/** Recording of a stream published over RTMP with "record" / "append" into the application's content folder. */
public class RtmpRecordTest
{
	private TestServerHome home;
	private List<AMFPacket> packets;

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		home.startVHost();
		packets = RtmpTestClient.media(new File(home.home, "in.flv"), 3, "testsrc");
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	/** Publishes the packets under name with the given mode, their timecodes moved by offset, then closes the stream. */
	private void publish(String name, String mode, long offset) throws Exception
	{
		try (RtmpTestClient publisher = new RtmpTestClient(home.port))
		{
			int publishId = publisher.createStream("live");
			publisher.call(publishId, "publish", new AMFDataItem(name), new AMFDataItem(mode));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			assertEquals("NetStream.Record.Start", publisher.readStatus());
			for (AMFPacket packet : packets)
				publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode() + offset, packet.getData());
			publisher.call(publishId, "closeStream");
			// the connection's commands run in order: this answer comes after the recording is closed
			publisher.call(0, "createStream");
			publisher.readCommand("_result");
		}
	}

	static String ffprobe(File file, String entries) throws Exception
	{
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
		String out = new String(ffprobe.getInputStream().readAllBytes()).trim();
		assertEquals(out, 0, ffprobe.waitFor());
		return out;
	}

	/** Seconds from the first frame of either kind (the writer's 0, and the first sample of each track) to the end of the last frame of a kind; sequence headers left out. */
	private double span(int type, long frameMillis)
	{
		long first = -1;
		long last = 0;
		for (AMFPacket packet : packets)
		{
			if (packet.getSecondByte() != 1)
				continue;
			if (first < 0)
				first = packet.getTimecode();
			if (packet.getType() == type)
				last = packet.getTimecode();
		}
		return (last - first + frameMillis) / 1000.0;
	}

	/** The mp4 holds an h264 and an aac track of the length published; an appended part of a track starts where the longer track of the old file ends. */
	private void assertMp4(File mp4, boolean appended) throws Exception
	{
		double before = appended ? Math.max(span(9, 100), span(8, 23)) : 0;
		String probe = ffprobe(mp4, "stream=codec_name,duration");
		String[] lines = probe.split("\n");
		assertEquals(probe, 2, lines.length);
		for (String line : lines)
		{
			String[] fields = line.split(",");
			assertTrue(probe, fields[0].equals("h264") || fields[0].equals("aac"));
			double expected = fields[0].equals("h264") ? span(9, 100) : span(8, 23);
			assertEquals(probe, before + expected, Double.parseDouble(fields[1]), 0.03);
		}
	}

	@Test
	public void recordsAndAppendsMp4() throws Exception
	{
		File mp4 = new File(home.home, "content/rec.mp4");
		publish("mp4:rec", "record", 5000);
		assertMp4(mp4, false);
		assertFalse(new File(home.home, "content/rec.mp4.tmp").exists());
		publish("mp4:rec", "append", 0);
		assertMp4(mp4, true);
		publish("mp4:rec", "record", 0);
		assertMp4(mp4, false);
	}

	@Test
	public void recordsFlv() throws Exception
	{
		File flv = new File(home.home, "content/rec.flv");
		publish("rec", "record", 5000);
		long last = 0;
		for (AMFPacket packet : packets)
			last = Math.max(last, packet.getTimecode());
		double duration = (last - packets.get(0).getTimecode()) / 1000.0;
		assertFlv(flv, duration);
		publish("rec", "append", 0);
		assertFlv(flv, 2 * duration);
	}

	/** The flv holds h264 and aac, starts at 0 and lasts duration seconds. */
	private void assertFlv(File flv, double duration) throws Exception
	{
		String probe = ffprobe(flv, "stream=codec_name:format=duration");
		String[] lines = probe.split("\n");
		assertEquals(probe, 3, lines.length);
		assertTrue(probe, (lines[0] + lines[1]).equals("h264aac") || (lines[0] + lines[1]).equals("aach264"));
		assertEquals(probe, duration, Double.parseDouble(lines[2]), 0.001);
		assertEquals("0.000000", ffprobe(flv, "packet=dts_time").split("\n")[0]);
	}
}
