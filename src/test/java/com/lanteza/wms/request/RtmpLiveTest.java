/*
 * Publishes FLV tags to the live application over one RTMP connection and reads them back on
 * another, checking that each tag arrives whole, in order and with its timecode. relay does the
 * publish-and-play round trip. sync uses a getClientID call as a marker and returns what arrived
 * before its answer. The other tests cover pause, seek, closeStream and deleteStream on live
 * streams, a module named in Application.xml, and connections that send malformed chunks.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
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
		// One second of media, written to in.flv in the server home.
		return RtmpTestClient.media(new File(home.home, "in.flv"), 1, "testsrc");
	}

	/** Reads until the _result of a getClientID call and returns the messages that came before it. */
	private List<RtmpTestClient.Message> sync(RtmpTestClient client) throws Exception
	{
		client.call(0, "getClientID");
		List<RtmpTestClient.Message> before = new ArrayList<RtmpTestClient.Message>();
		// Relies on the server answering getClientID only after everything it had already queued
		// for this client, so the list holds all that was sent up to that point.
		for (RtmpTestClient.Message message; !((message = client.read()).type == 20 && "_result".equals(message.command().getString(0))); )
			before.add(message);
		return before;
	}

	/** An AMF0 boolean, read from its bytes. */
	private static AMFDataItem bool(boolean value)
	{
		return (AMFDataItem) new AMFDataList(new byte[] {1, (byte) (value ? 1 : 0)}).get(0);
	}

	private static int countMedia(List<RtmpTestClient.Message> messages)
	{
		int count = 0;
		for (RtmpTestClient.Message message : messages)
			if (message.type == 8 || message.type == 9)
				count++;
		return count;
	}

	/**
	 * Publishes the packets, timecodes moved by offset, and checks that the player gets each of them whole. With
	 * splitWrites, the publisher's commands go in TCP writes of 5 bytes (splits inside their 12-byte headers) and the
	 * media in writes of splitWrites bytes.
	 */
	private void relay(List<AMFPacket> packets, long offset, int splitWrites) throws Exception
	{
		try (RtmpTestClient publisher = new RtmpTestClient(home.port); RtmpTestClient player = new RtmpTestClient(home.port))
		{
			// Commands are split into 5-byte writes only when splitting is asked for; the media
			// write size applies once the publish has started.
			publisher.splitWrites = splitWrites > 0 ? 5 : 0;
			int publishId = publisher.createStream("live");
			publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			publisher.splitWrites = splitWrites;
			int playId = player.createStream("live");
			player.call(playId, "play", new AMFDataItem("cam"));
			assertEquals("NetStream.Play.Reset", player.readStatus());
			assertEquals("NetStream.Play.Start", player.readStatus());
			for (AMFPacket packet : packets)
				publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode() + offset, packet.getData());
			int index = 0;
			// Non-media messages are skipped; media must arrive in the order it was sent.
			while (index < packets.size())
			{
				RtmpTestClient.Message message = player.read();
				if (message.type != 8 && message.type != 9)
					continue;
				AMFPacket expected = packets.get(index++);
				assertEquals(expected.getType(), message.type);
				assertEquals(playId, message.streamId);
				assertEquals(expected.getTimecode() + offset, message.timecode);
				assertArrayEquals(expected.getData(), message.body);
			}
		}
	}

	@Test
	public void publishedPacketsReachThePlayer() throws Exception
	{
		relay(media(), 0, 0);
	}

	/** Every message split over several TCP writes, timecodes from 0xFFFFFF up: extended timecodes on both sides. */
	@Test
	public void chunksSplitOverReadsAndExtendedTimecodes() throws Exception
	{
		// 0xFFFFFF is the largest value of the 24-bit timestamp field, so every timecode needs the
		// extended timestamp; 61-byte writes cut through chunk headers and bodies.
		relay(media(), 0xFFFFFF, 61);
	}

	@Test
	public void pauseSeekCloseAndDeleteStream() throws Exception
	{
		List<AMFPacket> packets = media();
		try (RtmpTestClient publisher = new RtmpTestClient(home.port); RtmpTestClient player = new RtmpTestClient(home.port))
		{
			int publishId = publisher.createStream("live");
			publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			int playId = player.createStream("live");
			player.call(playId, "play", new AMFDataItem("cam"));
			assertEquals("NetStream.Play.Reset", player.readStatus());
			assertEquals("NetStream.Play.Start", player.readStatus());
			for (AMFPacket packet : packets)
				publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode(), packet.getData());
			// The publisher's sync shows the server has read all the media before the player is
			// checked.
			sync(publisher);
			assertEquals(packets.size(), countMedia(sync(player)));

			// pause without a flag toggles; while paused no media reaches the player; unpause resends the codec configs
			player.call(playId, "pause");
			assertEquals("NetStream.Pause.Notify", player.readStatus());
			for (AMFPacket packet : packets)
				publisher.send(packet.getType() == 8 ? 4 : 5, packet.getType(), publishId, packet.getTimecode() + 1000, packet.getData());
			sync(publisher);
			player.call(playId, "pause");
			List<RtmpTestClient.Message> messages = sync(player);
			// Exactly three messages: the Unpause status, then the video and audio codec configs,
			// with none of the media sent during the pause.
			assertEquals(3, messages.size());
			assertEquals("NetStream.Unpause.Notify", messages.get(0).command().getObject(3).getString("code"));
			// 0x17 is an FLV key frame with codec id 7 (AVC), and a second byte of 0 marks the
			// sequence header.
			assertArrayEquals(new int[] {9, 0x17, 0}, new int[] {messages.get(1).type, messages.get(1).body[0], messages.get(1).body[1]});
			// The high nibble 0xA is sound format 10 (AAC); the low nibble holds rate and size
			// bits and is masked off.
			assertArrayEquals(new int[] {8, 0xA0, 0}, new int[] {messages.get(2).type, messages.get(2).body[0] & 0xF0, messages.get(2).body[1]});
			player.call(playId, "pause", bool(true));
			assertEquals("NetStream.Pause.Notify", player.readStatus());
			// With an explicit flag, pause sets the state instead of toggling it.
			player.call(playId, "pause", bool(false));
			assertEquals("NetStream.Unpause.Notify", player.readStatus());
			player.call(playId, "seek", new AMFDataItem(1500));
			AMFDataObj seek = player.readCommand("onStatus").getObject(3);
			assertEquals("NetStream.Seek.Notify", seek.getString("code"));
			// On a live stream, seek only answers with this status.
			assertEquals("Seeking 1500 (stream ID: " + playId + ").", seek.getString("description"));

			// the publisher's closeStream and deleteStream unpublish: the player hears it; a new publish of the name is announced
			publisher.call(publishId, "closeStream");
			assertEquals("NetStream.Play.UnpublishNotify", player.readStatus());
			publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			assertEquals("NetStream.Play.PublishNotify", player.readStatus());
			// deleteStream goes on stream 0 and takes the stream id as its argument.
			publisher.call(0, "deleteStream", new AMFDataItem(publishId));
			assertEquals("NetStream.Play.UnpublishNotify", player.readStatus());

			// after the player's closeStream, a new publish of the name sends it nothing
			player.call(playId, "closeStream");
			// Makes sure the closeStream was handled before the new publish.
			sync(player);
			publisher.call(0, "createStream");
			// The new stream's id is the fourth item of _result, an AMF0 number read as a double.
			publishId = ((Double) publisher.readCommand("_result").get(3).getValue()).intValue();
			publisher.call(publishId, "publish", new AMFDataItem("cam"), new AMFDataItem("live"));
			assertEquals("NetStream.Publish.Start", publisher.readStatus());
			// Nothing at all arrives for the closed play stream, not even a PublishNotify.
			assertEquals(new ArrayList<RtmpTestClient.Message>(), sync(player));
		}
	}

	@Test
	public void moduleMethodNamedInTheConfigurationIsCalled() throws Exception
	{
		Path appXML = home.home.toPath().resolve("conf/live/Application.xml");
		String xml = new String(Files.readAllBytes(appXML));
		// The module is added to the live application's Modules list before this test's client
		// connects.
		Files.write(appXML, xml.replace("</Modules>", "<Module><Name>echo</Name><Class>com.lanteza.wms.module.EchoModule</Class></Module></Modules>").getBytes());
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			client.createStream("live");
			// The two arguments come back in the array in order; AMF0 numbers are doubles, so 42
			// comes back as 42.0.
			client.call(0, "echo", new AMFDataItem("abc"), new AMFDataItem(42));
			List<?> args = (List<?>) client.readCommand("_result").get(3).getValue();
			assertEquals(2, args.size());
			assertEquals("abc", ((AMFDataItem) args.get(0)).getValue());
			assertEquals(42.0, ((AMFDataItem) args.get(1)).getValue());
		}
	}

	/** A Set Chunk Size of 0, or a new message header on a chunk stream whose message is not complete, ends that connection only. */
	@Test
	public void malformedChunkEndsThatConnection() throws Exception
	{
		// Keeps the first 12-byte header and 128 body bytes of a 300-byte command, and leaves room
		// for 13 more bytes.
		byte[] newHeaderMidMessage = Arrays.copyOf(RtmpTestClient.chunks(3, 20, 0, 0, new byte[300]), 12 + 128 + 13);
		// A new 12-byte header with a 1-byte body on the same chunk stream 3 fills those 13 bytes
		// while 300 - 128 = 172 bytes of the first message are still due.
		System.arraycopy(RtmpTestClient.chunks(3, 20, 0, 0, new byte[] {5}), 0, newHeaderMidMessage, 12 + 128, 13);
		// A message of type 1 (Set Chunk Size) whose 4-byte body is zero.
		byte[][] malformed = {RtmpTestClient.chunks(2, 1, 0, 0, new byte[4]), newHeaderMidMessage};
		try (RtmpTestClient other = new RtmpTestClient(home.port))
		{
			int streamId = other.createStream("live");
			for (byte[] bytes : malformed)
			{
				try (RtmpTestClient client = new RtmpTestClient(home.port))
				{
					client.createStream("live");
					client.write(bytes);
					try
					{
						// Reads until the server closes the connection, which shows up as an
						// EOFException.
						while (true)
							client.read();
					}
					catch (EOFException e)
					{
					}
				}
				// The other connection must still work: each createStream returns the next id.
				other.call(0, "createStream");
				assertEquals(++streamId, ((Double) other.readCommand("_result").get(3).getValue()).intValue());
			}
		}
	}
}
