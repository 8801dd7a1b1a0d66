package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;

public class RtmpLiveTest
{
	private TestServerHome home;

	@Before
	public void setUp() throws Exception
	{
		home = new TestServerHome();
		home.startVHost();
	}

	@After
	public void tearDown()
	{
		home.stopVHost();
	}

	/** Audio and video packets of a short H.264/AAC FLV that ffmpeg makes. */
	private List<AMFPacket> media() throws Exception
	{
		File flv = new File(home.home, "in.flv");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "1", "-c:v", "libx264", "-g", "5", "-c:a", "aac", flv.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(flv)))
		{
			assertTrue(FLVUtils.readHeader(in));
			for (AMFPacket packet; (packet = FLVUtils.readChunk(in)) != null; )
				if (packet.getType() != 18)
					packets.add(packet);
		}
		return packets;
	}

	private int createStream(RtmpTestClient client) throws Exception
	{
		client.connect("live");
		assertEquals("NetConnection.Connect.Success", client.readCommand("_result").getObject(3).getString("code"));
		client.call(0, "createStream");
		return ((Double) client.readCommand("_result").get(3).getValue()).intValue();
	}

	@Test
	public void publishedPacketsReachThePlayer() throws Exception
	{
		List<AMFPacket> packets = media();
		try (RtmpTestClient publisher = new RtmpTestClient(home.port); RtmpTestClient player = new RtmpTestClient(home.port))
		{
			int publishId = createStream(publisher);
			publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			int playId = createStream(player);
			player.call(playId, "play", new AMFDataItem("cam"));
			assertEquals("NetStream.Play.Reset", player.readStatus());
			assertEquals("NetStream.Play.Start", player.readStatus());
			for (AMFPacket packet : packets)
				publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode(), packet.getData());
			int index = 0;
			while (index < packets.size())
			{
				RtmpTestClient.Message message = player.read();
				if (message.type != 8 && message.type != 9)
					continue;
				AMFPacket expected = packets.get(index++);
				assertEquals(expected.getType(), message.type);
				assertEquals(playId, message.streamId);
				assertEquals(expected.getTimecode(), message.timecode);
				assertArrayEquals(expected.getData(), message.body);
			}
		}
	}
}
