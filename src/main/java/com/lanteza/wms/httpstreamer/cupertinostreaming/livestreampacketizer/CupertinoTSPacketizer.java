/*
 * Turns FLV-style audio and video packets into MPEG-2 transport stream bytes for HLS chunks, or
 * into raw ADTS AAC or MP3 audio. getTSHeader writes the PAT and PMT. Codec config must reach the
 * instance before the frames it describes, because frames are converted with the stored SPS/PPS,
 * NAL length size and AAC config. Each media call builds one PES and cuts it into 188-byte
 * packets, and all calls share the per-PID continuity counters, so one instance should write one
 * stream's packets in order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public class CupertinoTSPacketizer
{
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	private static final byte[] STARTCODE = {0, 0, 0, 1};
	private static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte)0xF0};

	/**
	 * One 4-bit continuity counter for each of the 8192 possible 13-bit PIDs, kept across calls so
	 * each PID's count runs on from one chunk to the next.
	 */
	private int[] continuityCounters = new int[0x2000];
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	/**
	 * Codec state from config packets: the AAC sequence header, and the SPS, first PPS and NAL
	 * length prefix size (4 until an AVC config says otherwise).
	 */
	private AACFrame aacConfig = null;
	private byte[] sps = null;
	private byte[] pps = null;
	private int nalLengthSize = 4;

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * Writes the PAT and PMT in one 188-byte packet each. Codec numbers are FLV ids: video 7
	 * (H.264) gets stream type 0x1B, audio 10 (AAC) 0x0F and audio 2 (MP3) 0x03, and other codecs
	 * get no entry. The PCR goes on the video PID when there is video, else on the audio PID.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] pat = {0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)(0xE0 | (PID_PMT >> 8)), (byte)PID_PMT, 0, 0, 0, 0};
		writeSection(out, PID_PAT, pat);
		int streamCount = (videoCodec == 7 ? 1 : 0) + (audioCodec == 10 || audioCodec == 2 ? 1 : 0);
		int pcrPid = videoCodec == 7 ? PID_VIDEO : PID_AUDIO;
		// The PMT is 12 fixed bytes, five per stream entry and four CRC bytes. section_length
		// counts from after its own field, hence minus 3. With video and AAC: 12 + 10 + 4 = 26
		// bytes, sectionLen 23.
		byte[] pmt = new byte[12 + 5 * streamCount + 4];
		int sectionLen = pmt.length - 3;
		pmt[0] = 0x02;
		pmt[1] = (byte)(0xB0 | (sectionLen >> 8));
		pmt[2] = (byte)sectionLen;
		pmt[3] = 0x00;
		pmt[4] = 0x01;
		pmt[5] = (byte)0xC1;
		pmt[8] = (byte)(0xE0 | (pcrPid >> 8));
		pmt[9] = (byte)pcrPid;
		// pmt[11] stays 0, so program_info_length is 0 under these reserved bits; bytes 6 and 7
		// (section numbers) also stay 0.
		pmt[10] = (byte)0xF0;
		int pos = 12;
		if (videoCodec == 7)
			pos = writeStreamEntry(pmt, pos, 0x1B, PID_VIDEO);
		if (audioCodec == 10)
			pos = writeStreamEntry(pmt, pos, 0x0F, PID_AUDIO);
		else if (audioCodec == 2)
			pos = writeStreamEntry(pmt, pos, 0x03, PID_AUDIO);
		writeSection(out, PID_PMT, pmt);
		return out.toByteArray();
	}

	private int writeStreamEntry(byte[] pmt, int pos, int streamType, int pid)
	{
		// Each entry is stream_type, reserved bits over the 13-bit PID (0x0101 gives E1 01), then
		// ES_info_length 0 as F0 00.
		pmt[pos++] = (byte)streamType;
		pmt[pos++] = (byte)(0xE0 | (pid >> 8));
		pmt[pos++] = (byte)pid;
		pmt[pos++] = (byte)0xF0;
		pmt[pos++] = 0x00;
		return pos;
	}

	// section with its CRC in the last four bytes, in one TS packet after a zero pointer field
	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// Overwrites the section's last four bytes with the big-endian CRC of everything before
		// them, so callers must leave room for it. The section must fit in the 183 bytes after the
		// header and pointer field, and the rest of the packet stays 0xFF.
		int crc = crc32(section, 0, section.length - 4);
		for (int i = 0; i < 4; i++)
			section[section.length - 4 + i] = (byte)(crc >> (24 - 8 * i));
		byte[] packet = new byte[188];
		java.util.Arrays.fill(packet, (byte)0xFF);
		packet[0] = 0x47;
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)pid;
		// 0x40 marks payload unit start; 0x10 means payload only, with no adaptation field.
		packet[3] = (byte)(0x10 | nextContinuityCounter(pid));
		packet[4] = 0x00;
		System.arraycopy(section, 0, packet, 5, section.length);
		out.write(packet, 0, packet.length);
	}

	private static int crc32(byte[] buffer, int offset, int len)
	{
		// MPEG-2 CRC-32: polynomial 0x04C11DB7, most significant bit first, initial value all
		// ones, no final inversion.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buffer[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	private int nextContinuityCounter(int pid)
	{
		// Returns the current count and advances it, wrapping from 15 to 0.
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	/**
	 * Builds an ID3 tag with one PRIV frame: the owner string, its zero terminator (the byte left
	 * untouched), then the PTS cut to 33 bits as an 8-byte big-endian value.
	 */
	public byte[] getAudioID3TagHeader(long pts90)
	{
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		byte[] body = new byte[owner.length + 1 + 8];
		System.arraycopy(owner, 0, body, 0, owner.length);
		long ts = pts90 & 0x1FFFFFFFFL;
		for (int i = 0; i < 8; i++)
			body[owner.length + 1 + i] = (byte)(ts >> (56 - 8 * i));
		ID3Frames frames = new ID3Frames();
		frames.putFrame("PRIV", body);
		return frames.serialize(true, true, 0);
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// The PTS is taken from the first holder whose frame is written; config and skipped
		// packets don't set it. All frames go into one PES with no DTS, PCR or random access flag.
		long pts = -1;
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (!writeAudioFrame(frames, packet))
				continue;
			if (pts == -1)
				pts = holder.getTimecode90();
		}
		// Null when nothing was written, for example a list holding only an AAC sequence header,
		// or frames that came before any config.
		if (frames.size() == 0)
			return null;
		byte[] pes = makePES(0xC0, frames.toByteArray(), pts, -1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePackets(out, PID_AUDIO, pes, false, -1);
		return out.toByteArray();
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	/**
	 * Both raw methods share this path. Each packet's own codec byte picks AAC (ADTS) or MP3, so
	 * the method name selects no format.
	 */
	private byte[] audioPacketsToRaw(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
			writeAudioFrame(frames, holder.getPacket());
		return frames.size() == 0 ? null : frames.toByteArray();
	}

	// AAC raw frames get an ADTS header, MP3 frames lose the FLV byte; a codec config only updates the state
	private boolean writeAudioFrame(ByteArrayOutputStream out, AMFPacket packet)
	{
		// Needs the FLV audio tag byte plus at least one more byte; the codec id comes from the
		// first byte.
		if (packet == null || packet.getSize() < 2)
			return false;
		byte[] data = packet.getData();
		int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
		if (codec == 10)
		{
			// AAC packet type 0 is the sequence header. It replaces the stored config only when it
			// decodes, and it yields no frame.
			if (data[1] == 0)
			{
				AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
				if (frame != null)
					aacConfig = frame;
				return false;
			}
			// Raw AAC frames that arrive before any config are dropped, because the ADTS header
			// needs the profile, rate and channels.
			if (aacConfig == null)
				return false;
			int rawLen = packet.getSize() - 2;
			// The ADTS frame length includes the 7 header bytes. Example: rawLen 371 gives 378 =
			// 0x17A, so the low bits of adts[3] are 0, adts[4] is 0x2F and adts[5] is 0x5F.
			int frameLen = rawLen + 7;
			int profile = forceAACProfile >= 0 ? forceAACProfile : aacConfig.getProfileObjectType();
			int rateIndex = aacConfig.getRateIndex();
			int channelIndex = aacConfig.getChannelIndex();
			byte[] adts = new byte[7];
			// Sync word, MPEG-4, layer 0, no CRC. The profile field is the object type minus 1
			// (type 2 gives 1). Buffer fullness is all ones across bytes 5 and 6, with one raw
			// block.
			adts[0] = (byte)0xFF;
			adts[1] = (byte)0xF1;
			adts[2] = (byte)((((profile - 1) & 0x03) << 6) | ((rateIndex & 0x0F) << 2) | ((channelIndex >> 2) & 0x01));
			adts[3] = (byte)(((channelIndex & 0x03) << 6) | ((frameLen >> 11) & 0x03));
			adts[4] = (byte)(frameLen >> 3);
			adts[5] = (byte)(((frameLen & 0x07) << 5) | 0x1F);
			adts[6] = (byte)0xFC;
			out.write(adts, 0, 7);
			out.write(data, 2, rawLen);
			return true;
		}
		else if (codec == 2)
		{
			// MP3 frames only lose the FLV tag byte.
			out.write(data, 1, packet.getSize() - 1);
			return true;
		}
		return false;
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			byte[] data = packet.getData();
			// The AVC decoder configuration record starts after the 5-byte FLV video tag header;
			// its fifth byte holds the NAL length size minus one in its low 2 bits.
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, 5, packet.getSize() - 5);
			if (parts == null)
				return;
			nalLengthSize = (data[5 + 4] & 0x03) + 1;
			sps = parts.sps;
			pps = parts.ppss.size() > 0 ? parts.ppss.get(0) : null;
			// sps[0] is the NAL header, so sps[1..3] are profile_idc, the constraint flags and
			// level_idc. Profiles 66, 77 and 88 become 66 in the stored array itself; any other
			// profile is kept and logged. In both cases constraint_set1 is set and the level
			// becomes 30.
			if (forceH264BaselineProfile && sps.length > 3)
			{
				int profile = sps[1] & 0xFF;
				if (profile == 66 || profile == 77 || profile == 88)
					sps[1] = 66;
				else
					WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).warn("CupertinoTSPacketizer.videoCodecConfigIngest: profile " + profile + " kept: its SPS has fields Baseline lacks");
				sps[2] = (byte)(sps[2] | 0x40);
				sps[3] = 30;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.videoCodecConfigIngest: " + e.toString());
		}
	}

	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Bytes 2 to 4 hold the signed 24-bit composition time offset in ms, sign-extended here:
		// 0xFFFFC4 gives -60.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// Each access unit starts with an access unit delimiter. Key frames then get the SPS and
		// PPS in start-code form, once a config has been ingested.
		es.write(AUD, 0, AUD.length);
		if (holder.isKey() && sps != null)
		{
			es.write(STARTCODE, 0, 4);
			es.write(sps, 0, sps.length);
			if (pps != null)
			{
				es.write(STARTCODE, 0, 4);
				es.write(pps, 0, pps.length);
			}
		}
		boolean hasNal = false;
		int pos = 5;
		// Converts length-prefixed NAL units into start-code ones. The loop stops at a zero or
		// overrunning length, and it drops input AUDs (type 9) because one was already written.
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			if ((data[pos] & 0x1F) != 9)
			{
				es.write(STARTCODE, 0, 4);
				es.write(data, pos, nalLen);
				hasNal = true;
			}
			pos += nalLen;
		}
		// Null when the packet has only AUDs or no whole NAL unit.
		if (!hasNal)
			return null;
		long dts = holder.getTimecode90();
		// PTS = DTS + cts*90, converting ms to 90 kHz: a DTS of 180000 with cts 40 gives 183600.
		// The DTS is also the PCR of the first packet, and key frames set the random access flag.
		byte[] pes = makePES(0xE0, es.toByteArray(), dts + cts * 90L, dts);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePackets(out, PID_VIDEO, pes, holder.isKey(), dts);
		return out.toByteArray();
	}

	private static byte[] makePES(int streamId, byte[] payload, long pts, long dts)
	{
		// The DTS is written only when given and different from the PTS. The header is 9 bytes
		// plus 5 (PTS) or 10 (PTS and DTS).
		boolean hasDts = dts >= 0 && dts != pts;
		int headerDataLen = hasDts ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payload.length];
		int pesLen = 3 + headerDataLen + payload.length;
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		// PES_packet_length counts the bytes after itself; above 0xFFFF it stays 0, meaning
		// unbounded.
		if (pesLen <= 0xFFFF)
		{
			pes[4] = (byte)(pesLen >> 8);
			pes[5] = (byte)pesLen;
		}
		pes[6] = (byte)0x80;
		// PTS_DTS_flags are 11 or 10. The 4-bit prefixes written next are 0011 and 0001 when a DTS
		// is present, and 0010 without one.
		pes[7] = (byte)(hasDts ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, hasDts ? 3 : 2, pts);
		if (hasDts)
			writeTimestamp(pes, 14, 1, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);
		return pes;
	}

	private static void writeTimestamp(byte[] buffer, int offset, int prefix, long ts)
	{
		// The 33 bits are split into 3, 15 and 15, and each group ends with a marker bit of 1.
		ts &= 0x1FFFFFFFFL;
		buffer[offset] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buffer[offset + 1] = (byte)(ts >> 22);
		buffer[offset + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buffer[offset + 3] = (byte)(ts >> 7);
		buffer[offset + 4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	// cuts a PES into 188-byte packets; the first carries the PCR and random access flag, the last is filled by adaptation field stuffing
	private void writePackets(ByteArrayOutputStream out, int pid, byte[] pes, boolean randomAccess, long pcr)
	{
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] packet = new byte[188];
			boolean pcrHere = first && pcr >= 0;
			boolean raiHere = first && randomAccess;
			// Adaptation field length is one flags byte plus six PCR bytes when needed, or -1 for
			// no field. The first packet with a PCR has a 12-byte header and 176 payload bytes; a
			// packet with no field has 4 and 184.
			int afLen = (pcrHere || raiHere) ? 1 + (pcrHere ? 6 : 0) : -1;
			int headerLen = 4 + (afLen >= 0 ? afLen + 1 : 0);
			int remaining = pes.length - pos;
			// A short tail is padded by growing the adaptation field. With 100 bytes left and a
			// 4-byte header, 84 bytes are stuffed, afLen is 83 and the header is 88. When the
			// stuffing is a single byte, afLen is 0: just the length byte, with no flags byte.
			if (remaining < 188 - headerLen)
			{
				int stuff = 188 - headerLen - remaining;
				afLen = afLen < 0 ? stuff - 1 : afLen + stuff;
				headerLen = 4 + afLen + 1;
			}
			packet[0] = 0x47;
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[2] = (byte)pid;
			// 0x30 means adaptation field plus payload; 0x10 means payload only.
			packet[3] = (byte)((afLen >= 0 ? 0x30 : 0x10) | nextContinuityCounter(pid));
			if (afLen >= 0)
			{
				packet[4] = (byte)afLen;
				if (afLen > 0)
				{
					packet[5] = (byte)((raiHere ? 0x40 : 0) | (pcrHere ? 0x10 : 0));
					int i = 6;
					if (pcrHere)
					{
						// 33-bit PCR base, then 6 reserved bits set, then a 9-bit extension of 0.
						long base = pcr & 0x1FFFFFFFFL;
						packet[i++] = (byte)(base >> 25);
						packet[i++] = (byte)(base >> 17);
						packet[i++] = (byte)(base >> 9);
						packet[i++] = (byte)(base >> 1);
						packet[i++] = (byte)(((base & 1) << 7) | 0x7E);
						packet[i++] = 0;
					}
					while (i < headerLen)
						packet[i++] = (byte)0xFF;
				}
			}
			int payloadLen = 188 - headerLen;
			System.arraycopy(pes, pos, packet, headerLen, payloadLen);
			pos += payloadLen;
			out.write(packet, 0, 188);
			first = false;
		}
	}
}
