/*
 * Plays FLV files from the vod application over RTMP through RtmpTestClient and checks the
 * messages against the files' own tags. Each test makes its content with ffmpeg through media and
 * sends play, play2, seek, pause, receiveVideo or getStreamLength. It then reads with readUntil,
 * which collects the status codes and separates the audio and video frames from the codec configs.
 * span picks the expected tags of a time range, and assertFrames compares each tag's type, shifted
 * timecode and body. Every test has a timeout, because readUntil waits for its status code without
 * limit.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.TestServerHome;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

/** RTMP play of FLV files in the shipped vod application's content folder (the default, file, stream type). */
public class RtmpFilePlayTest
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

	/** Makes content/name.flv (H.264 with a key frame every 500 ms, AAC) and returns its audio and video tags. */
	private List<AMFPacket> media(String name, int seconds) throws Exception
	{
		// Uses ffmpeg's testsrc picture; other sources make files whose frames differ.
		return media(name, seconds, "testsrc");
	}

	private List<AMFPacket> media(String name, int seconds, String pictures) throws Exception
	{
		return RtmpTestClient.media(new File(home.home, "content/" + name + ".flv"), seconds, pictures);
	}

	private static boolean isConfig(int type, byte[] body)
	{
		// In FLV, audio with sound format 10 (AAC) in the high nibble and video with codec id 7
		// (AVC) in the low nibble are sequence headers when the second byte is 0; one-byte bodies
		// never count as configs.
		return body.length > 1 && body[1] == 0 && (type == 8 ? (body[0] & 0xff) >> 4 == 10 : (body[0] & 0x0f) == 7);
	}

	/** The code of a status: onStatus commands carry it in their fourth item, data messages in their second. */
	private static String code(RtmpTestClient.Message message)
	{
		AMFDataList list = message.command();
		// Takes the last item of the list, so both layouts work.
		return list.getObject(list.size() - 1).getString("code");
	}

	/**
	 * Reads until the status with the given code; the audio and video frames (no codec configs, no
	 * empty messages) go into frames, after checking that each kind's codec config came before its first frame.
	 */
	private List<String> readUntil(RtmpTestClient client, String stopCode, List<RtmpTestClient.Message> frames) throws Exception
	{
		List<String> codes = new ArrayList<String>();
		// Index 0 is audio (type 8) and 1 is video (type 9), so message.type - 8 picks the slot.
		boolean[] config = new boolean[2];
		while (true)
		{
			RtmpTestClient.Message message = client.read();
			// Empty audio or video messages carry nothing to compare and are skipped.
			if ((message.type == 8 || message.type == 9) && message.body.length > 0)
			{
				if (isConfig(message.type, message.body))
					config[message.type - 8] = true;
				else
				{
					assertTrue("codec config first", config[message.type - 8]);
					frames.add(message);
				}
			}
			else if ((message.type == 20 || message.type == 18) && message.body.length > 0)
			{
				String name = message.command().getString(0);
				if (!name.equals("onStatus") && !name.equals("onPlayStatus"))
					continue;
				codes.add(code(message));
				// The stop code is included in the returned list; messages after it stay unread
				// for the next call.
				if (stopCode.equals(code(message)))
					return codes;
			}
		}
	}

	/** The frames of packets with from <= timecode < to, in order. */
	private static List<AMFPacket> span(List<AMFPacket> packets, long from, long to)
	{
		List<AMFPacket> span = new ArrayList<AMFPacket>();
		for (AMFPacket packet : packets)
			if (packet.getTimecode() >= from && packet.getTimecode() < to && !isConfig(packet.getType(), packet.getData()))
				span.add(packet);
		return span;
	}

	private static void assertFrames(List<AMFPacket> expected, long offset, List<RtmpTestClient.Message> frames)
	{
		assertEquals(expected.size(), frames.size());
		for (int i = 0; i < expected.size(); i++)
		{
			assertEquals(expected.get(i).getType(), frames.get(i).type);
			// The expected timecode is shifted by offset: a tag at 500 with offset -500 must
			// arrive at 0.
			assertEquals(expected.get(i).getTimecode() + offset, frames.get(i).timecode);
			assertArrayEquals(expected.get(i).getData(), frames.get(i).body);
		}
	}

	@Test(timeout = 60000)
	public void playSendsTheFileInOrderWithTheCodecConfigFirst() throws Exception
	{
		List<AMFPacket> packets = media("clip", 2);
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			int streamId = client.createStream("vod");
			client.call(streamId, "play", new AMFDataItem("clip"));
			List<RtmpTestClient.Message> frames = new ArrayList<RtmpTestClient.Message>();
			List<String> codes = readUntil(client, "NetStream.Play.Stop", frames);
			// On a fresh play, Reset comes before Start; Complete must appear somewhere before the
			// Stop.
			assertEquals("NetStream.Play.Reset", codes.get(0));
			assertEquals("NetStream.Play.Start", codes.get(1));
			assertTrue(codes.contains("NetStream.Play.Complete"));
			// Without a start or length, the whole file goes out from 0, unshifted.
			assertFrames(span(packets, 0, Long.MAX_VALUE), 0, frames);
			assertEquals(streamId, frames.get(0).streamId);
		}
	}

	@Test(timeout = 60000)
	public void playlistOfThreeItemsPlaysTheirSpansInOrder() throws Exception
	{
		List<AMFPacket> packets = media("clip", 8);
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			int streamId = client.createStream("vod");
			// the player keeps about 4 s ahead of real time, so the other plays come while the first item (6 s) plays
			client.call(streamId, "play", new AMFDataItem("clip"), new AMFDataItem(500), new AMFDataItem(6000), new AMFDataItem(1));
			// items start at the key frame at or before their start: the file's first (0), then the one at 1000
			client.call(streamId, "play", new AMFDataItem("clip"), new AMFDataItem(250), new AMFDataItem(500), new AMFDataItem(0));
			client.call(streamId, "play", new AMFDataItem("clip"), new AMFDataItem(1250), new AMFDataItem(500), new AMFDataItem(0));
			List<RtmpTestClient.Message> frames = new ArrayList<RtmpTestClient.Message>();
			// Each Switch status ends one item, so the frames of the three items land in three
			// separate lists.
			readUntil(client, "NetStream.Play.Switch", frames);
			List<RtmpTestClient.Message> second = new ArrayList<RtmpTestClient.Message>();
			readUntil(client, "NetStream.Play.Switch", second);
			List<RtmpTestClient.Message> third = new ArrayList<RtmpTestClient.Message>();
			List<String> codes = readUntil(client, "NetStream.Play.Stop", third);
			assertEquals("NetStream.Play.Start", codes.get(0));
			assertTrue(codes.contains("NetStream.Play.Complete"));
			// the output timeline runs on: each item's key frame goes out where the items before it ended
			assertFrames(span(packets, 500, 6500), -500, frames);
			// Second item: start 250 falls back to the key frame at 0, and the item ends at 250 +
			// 500 = 750; it goes out from 6000, where the first item ended.
			assertFrames(span(packets, 0, 750), 6000, second);
			// Third item: 1250 falls back to the key frame at 1000 and the item ends at 1750; the
			// second covered 0 to 750 and so ended at 6000 + 750 = 6750, and 1000 + 5750 = 6750.
			assertFrames(span(packets, 1000, 1750), 5750, third);
		}
	}

	@Test(timeout = 60000)
	public void seekAndPauseAnswer() throws Exception
	{
		List<AMFPacket> packets = media("clip", 4);
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			int streamId = client.createStream("vod");
			client.call(streamId, "play", new AMFDataItem("clip"));
			// Waits for the first play to start; its frames are not checked here.
			readUntil(client, "NetStream.Play.Start", new ArrayList<RtmpTestClient.Message>());
			client.call(streamId, "seek", new AMFDataItem(3000));
			readUntil(client, "NetStream.Seek.Notify", new ArrayList<RtmpTestClient.Message>());
			List<RtmpTestClient.Message> frames = new ArrayList<RtmpTestClient.Message>();
			// After the seek the server sends a new Start; frames before it are collected but not
			// checked.
			readUntil(client, "NetStream.Play.Start", frames);
			RtmpTestClient.Message message;
			// Skips everything that is not a non-empty video frame, and skips the video config
			// too.
			while ((message = client.read()).type != 9 || message.body.length == 0 || isConfig(9, message.body))
				;
			// Key frames come every 500 ms, so a seek to 3000 lands exactly on one.
			assertEquals(3000, message.timecode);
			assertEquals(FLVUtils.FLV_KFRAME, (message.body[0] & 0xff) >> 4);
			// pause takes the flag and the position in ms.
			client.call(streamId, "pause", bool(true), new AMFDataItem(3000));
			readUntil(client, "NetStream.Pause.Notify", new ArrayList<RtmpTestClient.Message>());
			// pauseRaw of a file stream does nothing: no answer, and no frames until the pause(false)
			client.call(streamId, "pauseRaw", bool(false), new AMFDataItem(3000));
			client.call(streamId, "pause", bool(false), new AMFDataItem(3500));
			frames.clear();
			// The list holds only the Unpause code, so pauseRaw produced no status of its own, and
			// the empty frames list shows nothing was sent while paused.
			assertEquals(Arrays.asList("NetStream.Unpause.Notify"), readUntil(client, "NetStream.Unpause.Notify", frames));
			assertEquals(0, frames.size());
			while ((message = client.read()).type != 9 || message.body.length == 0 || isConfig(9, message.body))
				;
			// The unpause position 3500 is also a key frame, and playback resumes there.
			assertEquals(3500, message.timecode);
		}
	}

	@Test(timeout = 60000)
	public void receiveVideoOffDropsTheVideoAndMinusThreeSendsKeyFramesOnly() throws Exception
	{
		List<AMFPacket> packets = media("clip", 2);
		List<AMFPacket> audio = new ArrayList<AMFPacket>();
		List<AMFPacket> keyFrames = new ArrayList<AMFPacket>();
		for (AMFPacket packet : span(packets, 0, Long.MAX_VALUE))
		{
			if (packet.getType() == 8)
				audio.add(packet);
			// the first fill of the client's buffer (buffer time 0: the 1000 ms minimum) goes out whole, the mode thins what follows
			if (packet.getType() == 8 || packet.getTimecode() <= 1000 || (packet.getData()[0] & 0xff) >> 4 == FLVUtils.FLV_KFRAME)
				keyFrames.add(packet);
		}
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			int streamId = client.createStream("vod");
			// receiveVideo false is sent before play, so the whole playback should be audio only.
			client.call(streamId, "receiveVideo", bool(false));
			client.call(streamId, "play", new AMFDataItem("clip"));
			List<RtmpTestClient.Message> frames = new ArrayList<RtmpTestClient.Message>();
			readUntil(client, "NetStream.Play.Stop", frames);
			assertFrames(audio, 0, frames);
			// -3 selects the key-frames-only mode for the next play.
			client.call(streamId, "receiveVideo", new AMFDataItem(-3));
			client.call(streamId, "play", new AMFDataItem("clip"));
			frames.clear();
			readUntil(client, "NetStream.Play.Stop", frames);
			// The mode must drop at least one frame, or the comparison below would not test the
			// thinning.
			assertTrue(keyFrames.size() < span(packets, 0, Long.MAX_VALUE).size());
			assertFrames(keyFrames, 0, frames);
		}
	}

	@Test(timeout = 60000)
	public void play2SwitchGoesOnWithTheOtherFile() throws Exception
	{
		media("clip", 6);
		List<AMFPacket> other = media("other", 6, "testsrc2");
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			int streamId = client.createStream("vod");
			client.call(streamId, "play", new AMFDataItem("clip"));
			readUntil(client, "NetStream.Play.Start", new ArrayList<RtmpTestClient.Message>());
			AMFDataObj switchTo = new AMFDataObj();
			// play2's object names the new stream and the one it replaces.
			switchTo.put("streamName", "other");
			switchTo.put("oldStreamName", "clip");
			switchTo.put("transition", "switch");
			// Sent on chunk stream 8 as an AMF0 command (type 20) on the play stream; play2 below
			// builds the body.
			client.send(8, 20, streamId, 0, play2(switchTo));
			readUntil(client, "NetStream.Play.TransitionComplete", new ArrayList<RtmpTestClient.Message>());
			List<RtmpTestClient.Message> frames = new ArrayList<RtmpTestClient.Message>();
			readUntil(client, "NetStream.Play.Stop", frames);
			// from the switch on, the frames are the other file's, from a key frame on, at the same timecodes
			RtmpTestClient.Message first = frames.get(0);
			// The first frame after the switch sets where the other file's frames are expected to
			// begin; their timecodes go out unchanged.
			List<AMFPacket> rest = span(other, first.timecode, Long.MAX_VALUE);
			assertFrames(rest, 0, frames);
		}
	}

	@Test(timeout = 60000)
	public void play2StopEndsThePlayback() throws Exception
	{
		media("clip", 10);
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			int streamId = client.createStream("vod");
			client.call(streamId, "play", new AMFDataItem("clip"));
			readUntil(client, "NetStream.Play.Start", new ArrayList<RtmpTestClient.Message>());
			AMFDataObj stop = new AMFDataObj();
			stop.put("streamName", "clip");
			stop.put("transition", "stop");
			client.send(8, 20, streamId, 0, play2(stop));
			List<RtmpTestClient.Message> frames = new ArrayList<RtmpTestClient.Message>();
			List<String> codes = readUntil(client, "NetStream.Play.Stop", frames);
			// The playback was stopped early, so no Complete is sent, and the last frame of the 10
			// s clip comes before 8000 ms.
			assertFalse(codes.contains("NetStream.Play.Complete"));
			assertTrue(frames.get(frames.size() - 1).timecode < 8000);
		}
	}

	private static byte[] play2(AMFDataObj params)
	{
		// AMF0 command layout: name, transaction id 0, null command object, then the parameters
		// object.
		AMFDataList play2 = new AMFDataList();
		play2.add(new AMFDataItem("play2"));
		play2.add(new AMFDataItem(0));
		play2.add(new AMFDataItem());
		play2.add(params);
		return play2.serialize();
	}

	@Test(timeout = 60000)
	public void getStreamLengthIsTheFileDuration() throws Exception
	{
		List<AMFPacket> packets = media("clip", 2);
		long duration = 0;
		for (AMFPacket packet : packets)
			duration = Math.max(duration, packet.getTimecode());
		try (RtmpTestClient client = new RtmpTestClient(home.port))
		{
			client.createStream("vod");
			// Called on stream 0, the connection itself; the answer is the fourth item of _result.
			client.call(0, "getStreamLength", new AMFDataItem("clip"));
			assertEquals(duration / 1000.0, (Double) client.readCommand("_result").get(3).getValue(), 0.0001);
			client.call(0, "getStreamLength", new AMFDataItem("missing"));
			// An unknown name is answered with 0 rather than an error.
			assertEquals(0.0, (Double) client.readCommand("_result").get(3).getValue(), 0.0001);
			// A mixed array of names gets back a list of lengths in the same order.
			AMFDataMixedArray names = new AMFDataMixedArray();
			names.put("0", "missing");
			names.put("1", "clip");
			AMFDataList call = new AMFDataList();
			call.add(new AMFDataItem("getStreamLength"));
			call.add(new AMFDataItem(0));
			call.add(new AMFDataItem());
			call.add(names);
			// Chunk stream 3, type 20, stream 0, timecode 0.
			client.send(3, 20, 0, 0, call.serialize());
			List<?> lengths = (List<?>) client.readCommand("_result").get(3).getValue();
			assertEquals(0.0, (Double) ((AMFData) lengths.get(0)).getValue(), 0.0001);
			assertEquals(duration / 1000.0, (Double) ((AMFData) lengths.get(1)).getValue(), 0.0001);
		}
	}

	/** An AMF0 boolean, read from its bytes. */
	private static AMFDataItem bool(boolean value)
	{
		// 1 is the AMF0 boolean type marker, followed by a single value byte.
		return (AMFDataItem) new AMFDataList(new byte[] {1, (byte) (value ? 1 : 0)}).get(0);
	}
}
