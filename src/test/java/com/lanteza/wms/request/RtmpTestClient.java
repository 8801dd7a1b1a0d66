/*
 * Plays one side of an RTMP connection over a loopback socket for tests. The constructor performs
 * the plain handshake, so every other call must come after it. chunks and send frame each outgoing
 * message with one full header and 128-byte chunks; call, connect and createStream build AMF
 * commands numbered by a shared transaction counter. read rebuilds incoming messages from
 * interleaved chunk streams, using the per-stream headers, partial bodies and chunk size that
 * persist between calls. readCommand and readStatus sit on top of read, and media produces the FLV
 * tags that tests publish.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

/**
 * Test peer: the player or publisher side of an RTMP connection, over a real socket.
 */
public class RtmpTestClient implements AutoCloseable
{
	/**
	 * One complete incoming message; the same type also serves as the remembered header of a chunk
	 * stream, where only the length of body (the expected message length) is used.
	 */
	public static class Message
	{
		public int type;
		public int streamId;
		public long timecode;
		public byte[] body;
		/**
		 * Whether the last header on this chunk stream carried an extended timecode, so a later
		 * fmt 3 chunk knows four more header bytes follow.
		 */
		private boolean extended;

		/**
		 * Reads the body as the AMF value list of a command (type 20) or data (type 18) message.
		 */
		public AMFDataList command()
		{
			return new AMFDataList(body);
		}
	}

	private Socket socket;
	private OutputStream out;
	private DataInputStream in;
	/**
	 * 128 until the peer sends a Set Chunk Size message, which read applies.
	 */
	private int inChunkSize = 128;
	/**
	 * Last header seen per chunk stream id, so fmt 1 to 3 chunks can reuse the fields they leave
	 * out.
	 */
	private Map<Integer, Message> inHeaders = new HashMap<Integer, Message>();
	/**
	 * Partial body per chunk stream id; it is removed once the message is complete, which lets
	 * chunks of different streams interleave.
	 */
	private Map<Integer, ByteArrayOutputStream> inBodies = new HashMap<Integer, ByteArrayOutputStream>();
	/**
	 * Shared by connect and call and raised by one per command; replies are matched by name in
	 * readCommand, never by this id.
	 */
	private double transactionId = 1;
	/**
	 * 0 writes each message in a single write.
	 */
	public int splitWrites = 0;

	public RtmpTestClient(int port) throws IOException
	{
		socket = new Socket("127.0.0.1", port);
		// A reply that never comes fails the read with a timeout after 5 s instead of hanging the
		// test.
		socket.setSoTimeout(5000);
		out = socket.getOutputStream();
		in = new DataInputStream(socket.getInputStream());
		// C0 (version 3) and a zero-filled 1536-byte C1.
		out.write(3);
		out.write(new byte[1536]);
		out.flush();
		// S0, S1 and S2: 1 + 2 × 1536 = 3073 bytes.
		byte[] s = new byte[1 + 2 * 1536];
		in.readFully(s);
		// C2 echoes S1, which sits at bytes 1 to 1536.
		out.write(Arrays.copyOfRange(s, 1, 1537));
		out.flush();
	}

	/** The chunks of one message: a 12-byte header, 128-byte chunks, the extended timecode where the RTMP rules put it. */
	public static byte[] chunks(int csid, int type, int streamId, long timecode, byte[] body)
	{
		// For example timecode 0x1000000 puts 0xFFFFFF in the header and the real value in four
		// bytes after every chunk header.
		boolean extended = timecode >= 0xFFFFFF;
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		// A one-byte basic header with fmt 0, so csid must lie between 2 and 63.
		chunk.write(csid);
		write24(chunk, extended ? 0xFFFFFF : (int) timecode);
		write24(chunk, body.length);
		chunk.write(type);
		// The message stream id is little-endian, unlike every other header field.
		for (int i = 0; i < 4; i++)
			chunk.write(streamId >> (8 * i));
		// A 300-byte body gives chunks of 128, 128 and 44 bytes; each one after the first starts
		// with a fmt 3 header (0xC0 | csid).
		for (int pos = 0; pos < body.length; pos += 128)
		{
			if (pos > 0)
				chunk.write(0xC0 | csid);
			if (extended)
				for (int i = 24; i >= 0; i -= 8)
					chunk.write((int) (timecode >> i));
			chunk.write(body, pos, Math.min(128, body.length - pos));
		}
		return chunk.toByteArray();
	}

	private static void write24(ByteArrayOutputStream out, int value)
	{
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	public void send(int csid, int type, int streamId, long timecode, byte[] body) throws IOException
	{
		write(chunks(csid, type, streamId, timecode, body));
	}

	/** Writes the bytes, in TCP writes of splitWrites bytes 2 ms apart when splitWrites is set. */
	public void write(byte[] bytes) throws IOException
	{
		// With splitWrites 100, a 250-byte message goes out as writes of 100, 100 and 50 bytes.
		for (int pos = 0; pos < bytes.length; pos += splitWrites > 0 ? splitWrites : bytes.length)
		{
			if (pos > 0)
				sleep(2);
			out.write(bytes, pos, Math.min(bytes.length - pos, splitWrites > 0 ? splitWrites : bytes.length));
			out.flush();
		}
	}

	private static void sleep(long millis) throws IOException
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Turns the interrupt into an IOException, the only checked exception the callers
			// declare.
			throw new InterruptedIOException();
		}
	}

	/** Sends a command with the next transaction id, a null command object and the given arguments. */
	public void call(int streamId, String name, AMFDataItem... args) throws IOException
	{
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem(name));
		params.add(new AMFDataItem(transactionId++));
		params.add(new AMFDataItem());
		for (AMFDataItem arg : args)
			params.add(arg);
		// Chunk stream 3 carries connection-level commands (stream 0) and 8 carries stream
		// commands; type 20 is an AMF0 command.
		send(streamId == 0 ? 3 : 8, 20, streamId, 0, params.serialize());
	}

	/** Connects to the application, creates a stream and returns its id. */
	public int createStream(String app) throws IOException
	{
		connect(app);
		// The connect reply's info object is the fourth value (index 3).
		assertEquals("NetConnection.Connect.Success", readCommand("_result").getObject(3).getString("code"));
		call(0, "createStream");
		// The reply carries the new stream id as an AMF number, which arrives as a Double.
		return ((Double) readCommand("_result").get(3).getValue()).intValue();
	}

	/** Makes an H.264 (a key frame every 5 pictures) / AAC FLV with ffmpeg and returns its audio and video tags. */
	public static List<AMFPacket> media(File flv, int seconds, String pictures) throws Exception
	{
		// Creates missing parent folders so ffmpeg can write the file.
		flv.getParentFile().mkdirs();
		// At rate=10 the key frame every 5 pictures falls every 0.5 s; -sc_threshold 0 stops scene
		// cuts from adding key frames in between.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", pictures + "=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "" + seconds, "-c:v", "libx264", "-g", "5", "-keyint_min", "5", "-sc_threshold", "0", "-c:a", "aac", flv.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(flv)))
		{
			assertTrue(FLVUtils.readHeader(in));
			// Type 18 script tags (the file's metadata) are dropped, so only audio (8) and video
			// (9) tags are returned.
			for (AMFPacket packet; (packet = FLVUtils.readChunk(in)) != null; )
				if (packet.getType() != 18)
					packets.add(packet);
		}
		return packets;
	}

	public void connect(String app) throws IOException
	{
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("connect"));
		params.add(new AMFDataItem(transactionId++));
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", app);
		obj.put("tcUrl", "rtmp://127.0.0.1/" + app);
		params.add(obj);
		// Sent on chunk stream 3, stream 0, with the command object and no further arguments.
		send(3, 20, 0, 0, params.serialize());
	}

	public Message read() throws IOException
	{
		while (true)
		{
			int first = in.readUnsignedByte();
			// The top two bits give the header format, and the low six bits give the chunk stream
			// id or an escape.
			int fmt = first >> 6;
			int csid = first & 0x3F;
			if (csid == 0)
				csid = 64 + in.readUnsignedByte();
			else if (csid == 1)
				csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
			Message header = inHeaders.get(csid);
			if (header == null)
				header = new Message();
			// fmt 0 carries timecode, length, type and stream id, fmt 1 all but the stream id, fmt
			// 2 only the timecode, and fmt 3 nothing.
			if (fmt < 3)
			{
				long tc = read24();
				if (fmt < 2)
				{
					// Only the length of this array matters; the data collects in inBodies.
					header.body = new byte[read24()];
					header.type = in.readUnsignedByte();
					if (fmt == 0)
						header.streamId = Integer.reverseBytes(in.readInt());
				}
				header.extended = tc == 0xFFFFFF;
				if (header.extended)
					tc = in.readInt() & 0xFFFFFFFFL;
				// fmt 0 sets an absolute timecode; fmt 1 and 2 add a delta, so a previous 1000
				// followed by delta 40 gives 1040.
				header.timecode = fmt == 0 ? tc : header.timecode + tc;
			}
			else if (header.extended)
				in.readInt();
			inHeaders.put(csid, header);
			ByteArrayOutputStream body = inBodies.get(csid);
			if (body == null)
				inBodies.put(csid, body = new ByteArrayOutputStream());
			// Reads at most one chunk: a 300-byte message at chunk size 128 arrives as 128, 128
			// and 44 bytes.
			byte[] data = new byte[Math.min(inChunkSize, header.body.length - body.size())];
			in.readFully(data);
			body.write(data);
			// The next chunk may belong to another chunk stream, so the loop reads on until some
			// message is complete.
			if (body.size() < header.body.length)
				continue;
			inBodies.remove(csid);
			// A fresh object is returned so later chunks, which change the stored header, don't
			// alter it.
			Message message = new Message();
			message.type = header.type;
			message.streamId = header.streamId;
			message.timecode = header.timecode;
			message.body = body.toByteArray();
			// Set Chunk Size applies to every following chunk; the top bit is masked off and the
			// message is still returned to the caller.
			if (message.type == 1)
				inChunkSize = (int) (readInt(message.body, 0) & 0x7FFFFFFF);
			return message;
		}
	}

	/** Reads until a command or data message whose name is given, and returns its parameters. */
	public AMFDataList readCommand(String name) throws IOException
	{
		while (true)
		{
			Message message = read();
			// Control, audio and video messages, and commands with other names, are discarded;
			// with no match the read ends on the socket timeout.
			if (message.type == 20 || message.type == 18)
			{
				AMFDataList params = message.command();
				if (name.equals(params.getString(0)))
					return params;
			}
		}
	}

	/** Reads until an onStatus message and returns its code. */
	public String readStatus() throws IOException
	{
		return readCommand("onStatus").getObject(3).getString("code");
	}

	private int read24() throws IOException
	{
		// Three bytes, big-endian.
		return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
	}

	private static long readInt(byte[] data, int offset)
	{
		// Big-endian unsigned 32-bit value; the first byte is widened to long so values of
		// 0x80000000 and above stay positive.
		return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
