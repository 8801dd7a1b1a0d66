/*
 * Turns an MPEG transport stream, carried in raw UDP datagrams or behind a 12-byte RTP header,
 * into separate audio and video packets written to internal tracks. handleRTPPacket strips any RTP
 * header and passes the rest to handleRTPPacketInner, which walks the payload in 188-byte TS
 * packets. Those packets are routed by PID: the PAT gives the program map PID, the program map
 * picks the H.264, AAC or MP3 and SCTE-35 PIDs, and PES packets on the chosen PIDs carry the
 * media. A PES start flushes the previous frame and opens a new buffer stamped with its PTS/DTS.
 * Payload bytes then go through addToAudioBuffer or addToVideoBuffer into fragments, and
 * flushAudioBuffer or flushVideoBuffer writes them out. All parsing state lives in instance fields
 * that persist across calls, so init and startup must run before the first packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Depacketizer that also acts as the timecode provider for its own RTCP listener; getAdjTimecode
 * answers from the RTP timestamp of the last RTP-wrapped packet.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "mpegts-video";
	public static final String MPEGTSTRACKNAME_AUDIO = "mpegts-audio";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "mpegts-transport";

	/**
	 * Every transport stream packet is exactly this long; handleRTPPacketInner steps through the
	 * payload in multiples of it and checks every field bound against it.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of a fixed RTP header with no CSRC list or extension; handleRTPPacket only looks for a
	 * sync byte at exactly this distance.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * Splice command type codes from the SCTE-35 section; only SPLICEINSERT is decoded, and any
	 * other type is logged and stops parsing of that section.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

	/**
	 * Parsed form of one descriptor filled by getDescriptor; totalLen is the number of bytes
	 * consumed, counting the tag and length bytes.
	 */
	class H222Descriptor
	{
		public int descriptorTag = 0;		// 8 bits descriptor tag
		public int descriptorLen = 0; 		// 8 bits length of descriptor following
		public int systemId = 0;			// 16 bits system ID
		public int pid = 0;					// 13 bits PID
		public byte[] data = null;
		public int totalLen = 0;

		public H222Descriptor()
		{
		}

		public String toString()
		{
			return "tag: " + descriptorTag + " len:" + descriptorLen + " systemId:" + systemId + " pid:0x" + Integer.toHexString(pid) + " data" + (data == null ? ":null" : ("[" + data.length + "]:" + DebugUtils.formatBytesShort(data)));
		}
	}

	/**
	 * Result of splice_time; bytes is how far the caller must advance, 5 when a time is present
	 * and 1 otherwise.
	 */
	class SpliceTime
	{
		boolean time_specified_flag = false;
		long pts_time = 0;
		int bytes = 0;

		public String toString()
		{
			return "pts_time: " + pts_time;
		}
	}

	/**
	 * The static offset is shared by every instance and is added to each PTS and DTS parsed after
	 * the call.
	 */
	static public void setDebugTSOffset(long offset)
	{
		System.out.println("RTPDePacketizerMPEGTS.setDebugTSOffset: " + offset);
		debugTSOffset = offset;
	}

	/**
	 * Prints the TS packet whose sync byte was read last, using the buffer, base offset and
	 * relative position saved by handleRTPPacketInner.
	 */
	@SuppressWarnings("unused")
	private void dumpLastSyncBlock()
	{
		if (lastSyncBuffer != null)
			System.out.println(DebugUtils.formatBytes(lastSyncBuffer, lastSyncOffset + lastSyncPtr, TS_PACKETLEN));
	}

	/**
	 * Holds a reference to a slice of a caller's packet array, not a copy; flushVideoBuffer later
	 * reads the bytes back from that same array when it replays the chunks.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] b, int o, int l)
		{
			bytes = b;
			offset = o;
			len = l;
		}
	}

	/**
	 * Parsed splice descriptor; bytes is the total consumed, two header bytes plus the four
	 * identifier bytes plus any private bytes.
	 */
	class SpliceDescriptor
	{
		int splice_descriptor_tag = 0;
		int descriptor_length = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int bytes = 0;

		public String toString()
		{
			return "splice_descriptor_tag:" + splice_descriptor_tag + " descriptor_length:" + descriptor_length + " identifier:" + identifier + " privateBytes:" + (privateBytes == null ? "null" : DebugUtils.formatBytesShort(privateBytes));
		}
	}

	/**
	 * Reads a descriptor that starts at offset: tag and length bytes, a 2-byte system ID, then a
	 * 13-bit PID if the length leaves room, then any bytes after those four as data. For example,
	 * a length of 6 yields systemId, pid and 2 data bytes, with totalLen 8.
	 */
	private H222Descriptor getDescriptor(byte[] buffer, int offset)
	{
		H222Descriptor descriptor = new H222Descriptor();
		int pos = 0;
		int base = 0;
		descriptor.descriptorTag = buffer[offset + base + pos] & 0xFF;
		pos++;
		descriptor.descriptorLen = buffer[offset + base + pos] & 0xFF;
		pos++;

		// bytes of the descriptor body read so far
		int bodyRead = 0;
		descriptor.systemId = BufferUtils.byteArrayToInt(buffer, offset + base + pos, 2);
		pos += 2;
		bodyRead += 2;
		if (bodyRead < descriptor.descriptorLen)
		{
			descriptor.pid = BufferUtils.byteArrayToInt(buffer, offset + base + pos, 2);
			descriptor.pid &= 0x1FFF;
			pos += 2;
			bodyRead += 2;
			if (bodyRead < descriptor.descriptorLen)
			{
				// Four body bytes, systemId and pid, are already consumed, so the rest of the
				// declared length is opaque data.
				int dataLen = descriptor.descriptorLen - 4;
				descriptor.data = new byte[dataLen];
				System.arraycopy(buffer, offset + base + pos, descriptor.data, 0, dataLen);
				pos += dataLen;
			}
		}
		descriptor.totalLen = pos;
		return descriptor;
	}

	/**
	 * Parses each 188-byte TS packet in the payload. rtpOffset stays fixed and streamOffset is
	 * relative to it; i marks the start of the current TS packet, so (streamOffset - i) is the
	 * position inside that packet. Every continue drops the rest of the current TS packet and
	 * moves on to the next 188-byte slot.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack track, byte[] rtpBuffer, int rtpOffset, int rtpLen)
	{
		// there can be multiple MPEG-TS frames per packet; the first one is always parsed, later ones only if complete
		for (int i = 0; ; i += TS_PACKETLEN)
		{
			// Later slots stop cleanly at the exact end of the payload and warn on a short tail.
			// For example, 1316 bytes (7 × 188) break when i reaches 1316, while 1320 bytes warn
			// at i = 1316 because 1504 > 1320.
			if (i > 0)
			{
				if (i == rtpLen)
					break;

				if (i + TS_PACKETLEN > rtpLen)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: Incomplete packet: " + (i + TS_PACKETLEN) + ":" + rtpLen);
					break;
				}
			}

			// offset into rtpBuffer relative to rtpOffset, starts at the current TS packet
			int streamOffset = i;

			// sync_byte 8 IDR 47
			lastSyncPtr = streamOffset;
			lastSyncBuffer = rtpBuffer;
			lastSyncOffset = rtpOffset;
			int pktByte1 = rtpBuffer[rtpOffset + streamOffset];
			streamOffset++;
			if (pktByte1 != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: Out of sync: 0x" + Integer.toHexString(0xFF & pktByte1));
				// No resynchronisation search is made; parsing only retries at the next fixed
				// 188-byte boundary.
				continue;
			}

			// transport_error_indicator 1 IDR 0
			boolean tsErrorIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80;

			// payload_unit_start_indicator 1 IDR 1
			boolean tsPayloadUnitStartIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x40) == 0x40;

			// transport priority 1 IDR 0
			boolean tsTransportPriority = (rtpBuffer[rtpOffset + streamOffset] & 0x20) == 0x20;

			// PID 13 IDR
			int tsPID = (rtpBuffer[rtpOffset + streamOffset] & 0x1F);
			streamOffset++;
			tsPID = (tsPID << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
			streamOffset++;

			// transport scrambling control 2 IDR 00
			int tsScramblingCtrl = (rtpBuffer[rtpOffset + streamOffset] >> 6) & 0x03;

			// adaptation_field_control 2 IDR 00
			int tsAdaptionFieldCtrl = (rtpBuffer[rtpOffset + streamOffset] >> 4) & 0x03;

			// continutity_counter 4 IDR 00
			int tsContinutityCounter = (rtpBuffer[rtpOffset + streamOffset] >> 0) & 0x0F;
			streamOffset++;

			if (debugDetails)
			{
				System.out.println("tsPID: 0x" + Integer.toHexString(tsPID));
				System.out.println("tsSyncByte: 0x" + Integer.toHexString(pktByte1));
				System.out.println("tsErrorIdr: " + tsErrorIdr);
				System.out.println("tsPayloadUnitStartIdr: " + tsPayloadUnitStartIdr);
				System.out.println("tsTransportPriority: " + tsTransportPriority);
				System.out.println("tsScramblingCtrl: " + tsScramblingCtrl);
				System.out.println("tsAdaptionFieldCtrl: " + tsAdaptionFieldCtrl);
				System.out.println("tsContinutityCounter: " + tsContinutityCounter);
			}

			// adaption_field_length 8 UIMSBF
			int afLen = 0;
			// discontinuity_indicator 1 BSLBF
			boolean afDiscontinuityIdr = false;
			// random_access_indicator 1 BSLBF
			boolean afRandomAccessIdr = false;
			// elementary_stream_priority_indicator 1 BSLBF
			boolean afElementaryStreamPriorityIdr = false;
			// PCR_ flag 1 BSLBF
			boolean afPCRFlag = false;
			// OPCR_ flag 1 BSLBF
			boolean afOPCRFlag = false;
			// splicing_point_flag 1 BSLBF
			boolean afSplicingPointFlag = false;
			// transport_private_data_flag 1 BSLBF
			boolean afTransportPrivateDataFlag = false;
			// adaptation_field_extension_flag 1 BSLBF
			boolean afAdaptionFieldExtFlag = false;
			// program_clock_reference_base 33 uimsbf
			long afProgramClockReferenceBase = 0;
			// reserved 6 bslbf
			// program_clock_reference_extension 9 uimsbf
			long afProgramClockReferenceExt = 0;
			// original_program_clock_reference_base 33 uimsbf
			long afOrigProgramClockReferenceBase = 0;
			// reserved 6 bslbf
			// original_program_clock_reference_extension 9 uimsbf
			long afOrigProgramClockReferenceExt = 0;
			// splice_countdown 8 tcimsbf
			int sfSplicingCountdown = 0;
			// transport_private_data_length 8 uimsbf
			// private_data_byte 8 bslbf
			byte[] afTransportPrivateData = null;

			// A zero control value is only logged. With both bits clear, neither the adaptation
			// branch nor the payload branch below runs, so the packet contributes nothing.
			if (tsAdaptionFieldCtrl == 0)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: Adaption field control is zero, strange.");
			}

			//	adaptation_field_control of '01', '10', or '11'
			if ((tsAdaptionFieldCtrl & 0x02) == 0x02)
			{
				afLen = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
				streamOffset++;
				// The field must fit in what is left of the packet; after the length byte, 5
				// header bytes are used, so afLen may be at most 183.
				if (afLen > TS_PACKETLEN - (streamOffset - i))
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: Adaption field length exceeds packet: " + afLen);
					continue;
				}
				if (afLen > 0)
				{
					int afDataStart = streamOffset;
					if (debugDetails)
					{
						System.out.println("AdaptionField[" + afLen + "]\n" + DebugUtils.formatBytes(rtpBuffer, rtpOffset + streamOffset, afLen));
					}

					int afFlagByte = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
					afDiscontinuityIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80;
					afRandomAccessIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x40) == 0x40;
					afElementaryStreamPriorityIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x20) == 0x20;
					afPCRFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x10) == 0x10;
					afOPCRFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x08) == 0x08;
					afSplicingPointFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x04) == 0x04;
					afTransportPrivateDataFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x02) == 0x02;
					afAdaptionFieldExtFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x01) == 0x01;

					streamOffset++;

					if (debugDetails)
					{
						System.out.println("  afLen: " + afLen);
						System.out.println("  fByte: 0x" + Integer.toHexString(afFlagByte));
						System.out.println("  afDiscontinuityIdr: " + afDiscontinuityIdr);
						System.out.println("  afRandomAccessIdr: " + afRandomAccessIdr);
						System.out.println("  afElementaryStreamPriorityIdr: " + afElementaryStreamPriorityIdr);
						System.out.println("  afPCRFlag: " + afPCRFlag);
						System.out.println("  afOPCRFlag: " + afOPCRFlag);
						System.out.println("  afSplicingPointFlag: " + afSplicingPointFlag);
						System.out.println("  afTransportPrivateDataFlag: " + afTransportPrivateDataFlag);
						System.out.println("  afAdaptionFieldExtFlag: " + afAdaptionFieldExtFlag);
					}

					// The PCR takes 6 bytes. The first 5 are read as 40 bits and shifted right 7
					// to drop 6 reserved bits and the extension's top bit, leaving the 33-bit
					// base. The 2 bytes at +4 are then masked to the 9-bit extension.
					if (afPCRFlag)
					{
						int refStart = (rtpOffset + streamOffset);
						afProgramClockReferenceBase = BufferUtils.byteArrayToLong(rtpBuffer, rtpOffset + streamOffset, 5) >> 7;
						streamOffset += 4;
						afProgramClockReferenceExt = (BufferUtils.byteArrayToLong(rtpBuffer, rtpOffset + streamOffset, 2) & 0x01FF);
						streamOffset += 2;
					}

					if (afOPCRFlag)
					{
						afOrigProgramClockReferenceBase = BufferUtils.byteArrayToLong(rtpBuffer, rtpOffset + streamOffset, 5) >> 7;
						streamOffset += 4;
						afOrigProgramClockReferenceExt = (BufferUtils.byteArrayToLong(rtpBuffer, rtpOffset + streamOffset, 2) & 0x01FF);
						streamOffset += 2;
					}

					if (debugDetails)
					{
						System.out.println("  afProgramClockReferenceBase: " + afProgramClockReferenceBase);
						System.out.println("  afProgramClockReferenceExt: " + afProgramClockReferenceExt);
						System.out.println("  afOrigProgramClockReferenceBase: " + afOrigProgramClockReferenceBase);
						System.out.println("  afOrigProgramClockReferenceExt: " + afOrigProgramClockReferenceExt);
					}

					if (afSplicingPointFlag)
					{
						sfSplicingCountdown = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
						streamOffset++;
					}

					if (debugDetails)
						System.out.println("  sfSplicingCountdown: " + sfSplicingCountdown);

					if (afTransportPrivateDataFlag)
					{
						int privateDataLen = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
						streamOffset++;
						// Private data is copied only when it fits inside the remaining adaptation
						// field; otherwise it is left to the reset below.
						if (privateDataLen <= afDataStart + afLen - streamOffset)
						{
							afTransportPrivateData = new byte[privateDataLen];
							System.arraycopy(rtpBuffer, rtpOffset + streamOffset, afTransportPrivateData, 0, privateDataLen);
							streamOffset += privateDataLen;
						}
					}

					if (debugDetails)
						if (afTransportPrivateData != null)
							System.out.println("  afTransportPrivateData[" + afTransportPrivateData.length + "]: " + DebugUtils.formatBytesShort(afTransportPrivateData));

					if (afAdaptionFieldExtFlag && logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: The afAdaptionFieldExtFlag is not implemented.");

					// skip whatever is left of the adaption field
					streamOffset = afDataStart + afLen;
				}
			}

			// Bit 0x01 means payload is present; at least one byte must remain in the packet
			// before any table or PES parsing is tried.
			if ((tsAdaptionFieldCtrl & 0x01) == 0x01 && (streamOffset - i) < TS_PACKETLEN)
			{
				// PID 0 always carries the program association table, which supplies the program
				// map PID needed before any media PID can be recognised.
				if (tsPID == 0)
				{
					// Program Association Table
					if (debugDetails)
						System.out.println("**** PAT ****");

					int patPointerField = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
					streamOffset++;

					// The pointer field counts the bytes to skip before the section starts.
					streamOffset += patPointerField;

					// Eight bytes cover the fixed PAT header read below, from table_id through
					// last_section_number.
					if ((streamOffset - i) + 8 > TS_PACKETLEN)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: PAT pointer field exceeds packet: " + patPointerField);
						continue;
					}

					int patTableId = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 						// 8 0x00 uimsbf
					streamOffset++;
					boolean patSectionSyntaxIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80; // 1 1 bslbf
					// 1 bslbf
					// 2 0q11 bslbf
					int patSectionLen = rtpBuffer[rtpOffset + streamOffset] & 0x0F; 					// 12 uimsbf
					streamOffset++;
					patSectionLen = (patSectionLen << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
					streamOffset++;

					int patTransportStreamId = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2); // 16 uimsbf
					streamOffset += 2;
					// 2 0q11 bslbf
					int patVersion = ((rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x1F); 							// 5 uimsbf
					boolean patCurrentNextIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x01) == 0x01; // 1 bslbf
					streamOffset++;

					int patSection = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 8 uimsbf
					streamOffset++;
					int patLastSection = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 		// 8 uimsbf
					streamOffset++;

					if (debugDetails)
					{
						System.out.println("  patTableId: " + patTableId);
						System.out.println("  patSectionSyntaxIdr: " + patSectionSyntaxIdr);
						System.out.println("  patSectionLen: " + patSectionLen);
						System.out.println("  patTransportStreamId: " + patTransportStreamId);
						System.out.println("  patVersion: " + patVersion);
						System.out.println("  patCurrentNextIdr: " + patCurrentNextIdr);
						System.out.println("  patSection: " + patSection);
						System.out.println("  patLastSection: " + patLastSection);
					}

					// The section length counts 5 header bytes after the length field plus a
					// 4-byte CRC, so (len - 9) / 4 program entries remain; a length of 13 gives
					// one entry. The loop also stops before an entry would cross the packet end,
					// and sections continued in later packets are not reassembled.
					for (int i2 = 0; i2 < (patSectionLen - 9) / 4 && (streamOffset - i) + 4 <= TS_PACKETLEN; i2++)
					{

						int patProgram = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2); 		// 16 uimsbf
						streamOffset += 2;
						int patProgramMapPID = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2) & 0x1FFF; // 3 111 bslbf
																															// 13 PID
						streamOffset += 2;

						// Program number 0 names the network PID; any other program replaces
						// programMapPID, so with several programs the last entry wins.
						if (patProgram == 0)
							networkPID = patProgramMapPID;
						else
							programMapPID = patProgramMapPID;

						if (debugDetails)
						{
							System.out.println("    program: " + patProgram);
							System.out.println("    pid: 0x" + Integer.toHexString(patProgramMapPID));
						}
					}
				}
				else if (programMapPID != -1 && tsPID == programMapPID)
				{
					// Program Map
					if (debugDetails)
						System.out.println("**** ProgramMAP ****");

					int pmapPointerField = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
					streamOffset++;

					streamOffset += pmapPointerField;

					// Twelve bytes cover the fixed PMT header from table_id through
					// program_info_length.
					if ((streamOffset - i) + 12 > TS_PACKETLEN)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: ProgramMAP pointer field exceeds packet: " + pmapPointerField);
						continue;
					}

					int pmapTableId = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 					// 8 uimsbf
					streamOffset++;
					boolean pmapSectionSyntaxIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80; // 1 1 bslbf
					// 1 bslbf
					// 2 0q11 bslbf
					int pmapSectionLen = rtpBuffer[rtpOffset + streamOffset] & 0x0F; 				// 12 uimsbf
					streamOffset++;
					pmapSectionLen = (pmapSectionLen << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
					streamOffset++;

					// headerStart is taken after the section length, so headerLen below is 9:
					// program number 2, version 1, section 1, last section 1, PCR PID 2 and
					// program info length 2.
					int headerStart = streamOffset;
					int pmapProgramNumber = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2); // 16 uimsbf
					streamOffset += 2;
					// 2 0q11 bslbf
					int pmapVersion = ((rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x1F); 							// 5 uimsbf
					boolean pmapCurrentNextIdr = (rtpBuffer[rtpOffset + streamOffset] & 0x01) == 0x01; 						// 1 bslbf
					streamOffset++;

					int pmapSection = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 			// 8 uimsbf
					streamOffset++;
					int pmapLastSection = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 		// 8 uimsbf
					streamOffset++;

					int pmapPCRPID = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2) & 0x1FFF; // 3 111 bslbf
																												// 13 bslbf
					streamOffset += 2;
					// 4 1111 bslbf
					// 12 uimsbf
					int pmapProgramInfoLen = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2) & 0x0FFF;
					streamOffset += 2;

					if (debugDetails)
					{
						System.out.println("  pmapTableId: " + pmapTableId);
						System.out.println("  pmapSectionSyntaxIdr: " + pmapSectionSyntaxIdr);
						System.out.println("  pmapSectionLen: " + pmapSectionLen);
						System.out.println("  pmapProgramNumber: " + pmapProgramNumber);
						System.out.println("  pmapCurrentNextIdr: " + pmapCurrentNextIdr);
						System.out.println("  pmapSection: " + pmapSection);
						System.out.println("  pmapLastSection: " + pmapLastSection);
						System.out.println("  pmapPCRPID: 0x" + Integer.toHexString(pmapPCRPID));
						System.out.println("  pmapProgramInfoLen: " + pmapProgramInfoLen);
					}

					int headerLen = streamOffset - headerStart;

					if (pmapProgramInfoLen > 0)
						streamOffset += pmapProgramInfoLen;

					// Bytes left for elementary stream entries are the section minus the 9 header
					// bytes, the program descriptors and the 4-byte CRC. A section length of 23
					// with no program info leaves 10, which is two 5-byte entries.
					int streamLen = pmapSectionLen - headerLen - pmapProgramInfoLen - 4;

					if (streamLen > 0)
					{
						int startOffset = streamOffset;
						int i2 = 0;
						// Each entry is 5 bytes plus esLength descriptor bytes; the loop ends once
						// streamLen bytes are consumed or the next entry header would cross the
						// packet end.
						do
						{
							if ((streamOffset - i) + 5 > TS_PACKETLEN)
								break;
							int esStreamType = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 			// 8 uimsbf
							streamOffset++;
							int esPID = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2) & 0x1FFF; 	// 3 111 bslbf
																														// 13 uimsbf
							streamOffset += 2;
							int esLength = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2) & 0x0FFF; // 4 1111 bslbf
																														// 12 uimsbf
							streamOffset += 2;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.handleRTPPacket: PID: 0x" + Integer.toHexString(esPID) + " streamType:" + Integer.toHexString(esStreamType));

							// Only the first accepted H.264 PID is used. A negative videoPIDFilter
							// accepts any PID, otherwise only the configured one, and later PMTs
							// do not change the choice.
							if (esStreamType == 0x1B) // 27
							{
								if (!pids.contains(esPID))
								{
									WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.handleRTPPacket: videoPID[H264]: 0x" + Integer.toHexString(esPID));
									pids.add(esPID);
								}

								if (videoPID == -1)
								{
									if (videoPIDFilter < 0 || videoPIDFilter == esPID)
									{
										videoPID = esPID;
										track.getStream().setMPEGTSVideoPID(videoPID);
										// Creates the internal video track, registers it on the
										// stream and copies every track-info key from an existing
										// "video" track, so codec configuration given out of band
										// is available before the first frame.
										videoRTPtrack = new RTPTrack(MPEGTSTRACKNAME_VIDEO);
										track.getStream().addTrackInternal(videoRTPtrack);
										videoRTPtrack.setStream(track.getStream());
										videoRTPtrack.setTrackType(IVHost.CONTENTTYPE_VIDEO);
										videoTrackIsMPEG2 = esStreamType == 0x02;
										videoCodec = 7;
										setVideoCodecId(track, videoCodec);
										videoWorkingPacket.setCodec(videoCodec);
										RTPTrack videoTrack = track.getStream().getTrack("video");
										if (videoTrack != null)
										{
											for (String k : videoTrack.getTrackInfoKeys())
											{
												String v = videoTrack.getTrackInfo(k);
												videoRTPtrack.addTrackInfo(k, v);
											}
											videoRTPtrack.extractCodecConfigFromTrackInfo();
										}
									}
								}
							}
							else if (esStreamType == 0x0F || esStreamType == 0x03 || esStreamType == 0x04 || esStreamType == 0x11) // 0x03/0x04 mp3, 0x0F/0x11 aac
							{
								if (!pids.contains(esPID))
								{
									WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.handleRTPPacket: audioPID[" + ((esStreamType == 0x03 || esStreamType == 0x04) ? "MP3" : "AAC") + "]: 0x"
											+ Integer.toHexString(esPID));
									pids.add(esPID);
								}

								if (audioPID == -1)
								{
									if (audioPIDFilter < 0 || audioPIDFilter == esPID)
									{
										// Same selection rule as for video: the first AAC or MP3
										// PID passing audioPIDFilter is kept for the life of this
										// instance.
										audioPID = esPID;
										track.getStream().setMPEGTSAudioPID(audioPID);
										audioRTPtrack = new RTPTrack(MPEGTSTRACKNAME_AUDIO);
										track.getStream().addTrackInternal(audioRTPtrack);
										audioRTPtrack.setStream(track.getStream());
										audioRTPtrack.setTrackType(IVHost.CONTENTTYPE_AUDIO);
										// Stream types 0x03 and 0x04 map to codec id 2 and the AAC
										// types to 10; flushAudioBuffer and addToAudioBuffer
										// branch on these two ids.
										audioCodec = ((esStreamType == 0x03 || esStreamType == 0x04) ? 2 : 10);
										setAudioCodecId(track, audioCodec);
										audioWorkingPacket.setCodec(audioCodec);
										RTPTrack audioTrack = track.getStream().getTrack("audio");
										if (audioTrack != null)
										{
											for (String k : audioTrack.getTrackInfoKeys())
											{
												String v = audioTrack.getTrackInfo(k);
												audioRTPtrack.addTrackInfo(k, v);
											}
											audioRTPtrack.extractCodecConfigFromTrackInfo();
										}
									}
								}
							}
							else if (scte35ProcessingEnable && esStreamType == 0x86) // SCTE-35
							{
								if (!pids.contains(esPID))
								{
									WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.handleRTPPacket: scte35PID: 0x" + Integer.toHexString(esPID));
									pids.add(esPID);
								}
								if (scte35PID == -1)
									scte35PID = esPID;
							}
							else
							{
								// The pids list makes each unknown PID warn once instead of on
								// every PMT repeat.
								if (!pids.contains(esPID))
								{
									WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket[0x" + Integer.toHexString(esPID) + "]: streamType: 0x"
											+ Integer.toHexString(esStreamType));
									pids.add(esPID);
								}
							}

							if (debugDetails)
							{
								System.out.println("  streamType[" + i2 + "]: 0x" + Integer.toHexString(esStreamType));
								System.out.println("  pid[" + i2 + "]: 0x" + Integer.toHexString(esPID));
								System.out.println("  streamInfoLen[" + i2 + "]: " + esLength);
								if (esLength > 0)
									System.out.println("streamInfoLen: " + DebugUtils.formatBytesShort(rtpBuffer, rtpOffset + streamOffset, esLength));
							}

							if (esLength > 0)
								streamOffset += esLength;

							i2++;
						}
						while ((streamOffset - startOffset) < streamLen);

						// An overshoot means the last entry's descriptor length ran past the
						// declared section.
						if (streamOffset - startOffset > streamLen && logThrottle.doLog())
							WMSLoggerFactory.getLogger(null).warn(
									"RTPDePacketizerMPEGTS.handleRTPPacket: ProgramMAP stream info len incorrect: " + (streamOffset - startOffset) + ":" + streamLen);
					}

				}
				else if (networkPID != -1 && tsPID == networkPID)
				{
					// Network
					if (debugDetails)
						System.out.println("**** Network ****");
				}
				else if (scte35PID != -1 && tsPID == scte35PID)
				{
					// SCTE-35

					System.out.println(DebugUtils.formatBytes(rtpBuffer, rtpOffset + streamOffset, TS_PACKETLEN - (streamOffset - i)));

					int patPointerField = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
					streamOffset++;

					streamOffset += patPointerField;

					// Fourteen bytes cover the fixed part up to and including splice_command_type:
					// table id 1, section length 2, protocol 1, encryption and pts_adjustment 5,
					// cw_index 1, tier and command length 3, command type 1.
					if ((streamOffset - i) + 14 > TS_PACKETLEN)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: SCTE-35 pointer field exceeds packet: " + patPointerField);
						continue;
					}

					int patTableId = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 						// 8 0xfc
					streamOffset++;
					System.out.println("patTableId: 0xfc == 0x" + Integer.toHexString(0xFF & patTableId));

					boolean section_syntax_indicator = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80; // 1 0
					boolean private_indicator = (rtpBuffer[rtpOffset + streamOffset] & 0x40) == 0x40; 			// 2 0
					int section_length = (rtpBuffer[rtpOffset + streamOffset] & 0x0F) << 8; 					// 12 uimsbf
					streamOffset++;
					section_length += rtpBuffer[rtpOffset + streamOffset] & 0xFF;
					streamOffset++;

					System.out.println("section_syntax_indicator: " + section_syntax_indicator);
					System.out.println("private_indicator: " + private_indicator);
					System.out.println("section_length: " + section_length);

					int protocol_version = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 							// 8 0x00 uimsbf
					streamOffset++;
					System.out.println("protocol_version: " + protocol_version);

					boolean encrypted_packet = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80; 			// 1 bslbf
					int encryption_algorithm = (rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x3F; 				// 6 uimsbf
					// pts_adjustment is 33 bits: the low bit of this byte is bit 32, and the
					// following four bytes supply bits 31 to 0.
					long pts_adjustment = rtpBuffer[rtpOffset + streamOffset] & 0x01; 								// 1 bslbf
					streamOffset++;
					pts_adjustment = (pts_adjustment << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF); 		// 8 bslbf
					streamOffset++;
					pts_adjustment = (pts_adjustment << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF); 		// 8 bslbf
					streamOffset++;
					pts_adjustment = (pts_adjustment << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF); 		// 8 bslbf
					streamOffset++;
					pts_adjustment = (pts_adjustment << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF); 		// 8 bslbf
					streamOffset++;

					System.out.println("encrypted_packet: " + encrypted_packet);
					System.out.println("encryption_algorithm: " + encryption_algorithm);
					System.out.println("pts_adjustment: " + pts_adjustment);

					int cw_index = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 									// 8 uimsbf 
					streamOffset++;
					System.out.println("cw_index: " + cw_index);

					// tier (12 bits) is skipped, the low nibble of the next byte starts splice_command_length
					streamOffset++;
					int splice_command_length = (rtpBuffer[rtpOffset + streamOffset] & 0x0F);						// 12 uimsbf
					streamOffset++;
					splice_command_length = (splice_command_length << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
					streamOffset++;
					System.out.println("splice_command_length: " + splice_command_length);

					int splice_command_type = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 8 uimsbf
					streamOffset++;
					System.out.println("splice_command_type: " + splice_command_type);

					boolean parseOK = true;
					// splice_insert needs at least 6 bytes: a 4-byte event id, the cancel byte and
					// the flags byte.
					if (splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT && (streamOffset - i) + 6 > TS_PACKETLEN)
					{
						parseOK = false;
					}
					else if (splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT)
					{
						long splice_event_id = rtpBuffer[rtpOffset + streamOffset] & 0xFF; 								// 32 uimsbf
						streamOffset++;
						splice_event_id = (splice_event_id << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
						streamOffset++;
						splice_event_id = (splice_event_id << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
						streamOffset++;
						splice_event_id = (splice_event_id << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
						streamOffset++;

						System.out.println(" splice_event_id: " + splice_event_id);

						int splice_event_cancel_indicator = (rtpBuffer[rtpOffset + streamOffset] >> 7) & 0x01; 			// 1 bslbf
						streamOffset++;
						// 7 1111111 bslbf

						System.out.println(" splice_event_cancel_indicator: " + splice_event_cancel_indicator);

						if (splice_event_cancel_indicator == 0)
						{
							boolean out_of_network_indicator = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80; 	// 1 bslbf
							boolean program_splice_flag = (rtpBuffer[rtpOffset + streamOffset] & 0x40) == 0x40; 		// 1 bslbf
							boolean duration_flag = (rtpBuffer[rtpOffset + streamOffset] & 0x20) == 0x20; 				// 1 bslbf
							boolean splice_immediate_flag = (rtpBuffer[rtpOffset + streamOffset] & 0x10) == 0x10; 		// 1 bslbf
							// 4 1111 bslbf
							streamOffset++;

							System.out.println("  out_of_network_indicator: " + out_of_network_indicator);
							System.out.println("  program_splice_flag: " + program_splice_flag);
							System.out.println("  duration_flag: " + duration_flag);
							System.out.println("  splice_immediate_flag: " + splice_immediate_flag);

							// A program-wide splice time is present only for a program splice that
							// is not immediate.
							if (program_splice_flag && !splice_immediate_flag)
							{
								SpliceTime st = splice_time(rtpBuffer, rtpOffset + streamOffset);
								streamOffset += st.bytes;
								System.out.println("  splice_time: " + st.pts_time);
							}

							if (!program_splice_flag)
							{
								int component_count = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 8 uimsbf
								streamOffset++;

								System.out.println("   component_count: " + component_count);

								// Each component needs a tag byte and up to 5 splice_time bytes,
								// so the loop stops once fewer than 6 bytes remain in the packet.
								for (int i2 = 0; i2 < component_count && (streamOffset - i) + 6 <= TS_PACKETLEN; i2++)
								{
									int component_tag = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 8 uimsbf
									streamOffset++;

									System.out.println("   component_tag[" + i2 + "]: " + component_tag);
									if (!splice_immediate_flag)
									{
										SpliceTime st = splice_time(rtpBuffer, rtpOffset + streamOffset);
										streamOffset += st.bytes;
										System.out.println("   splice_time: " + st.pts_time);
									}
								}
							}

							if (duration_flag)
							{
								boolean auto_return = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80; // 1 bslbf
								System.out.println("   auto_return: " + auto_return);

								// break_duration: the top bit is auto_return and the low bit of
								// the same byte is bit 32 of the 33-bit duration, followed by four
								// more bytes.
								long duration = rtpBuffer[rtpOffset + streamOffset] & 0x01; 								// 33 uimsbf
								streamOffset++;
								duration = (duration << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
								streamOffset++;
								duration = (duration << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
								streamOffset++;
								duration = (duration << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
								streamOffset++;
								duration = (duration << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
								streamOffset++;

								System.out.println("   duration: " + duration);
							}

							int unique_program_id = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 16 uimsbf
							streamOffset++;
							unique_program_id = (unique_program_id << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
							streamOffset++;
							System.out.println("  unique_program_id: " + unique_program_id);

							int avail_num = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 8 uimsbf
							streamOffset++;
							System.out.println("  avail_num: " + avail_num);

							int avails_expected = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 8 uimsbf
							streamOffset++;
							System.out.println("  avails_expected: " + avails_expected);

						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerH222.handleRTPPacket: Unsupported splice command type: splice_command_type: " + splice_command_type);
						parseOK = false;
					}

					// Descriptors are read only after a successfully decoded command and when the
					// 2-byte loop length still fits in the packet.
					if (parseOK && (streamOffset - i) + 2 <= TS_PACKETLEN)
					{

						int descriptor_loop_length = rtpBuffer[rtpOffset + streamOffset] & 0xFF; // 16 uimsbf
						streamOffset++;
						descriptor_loop_length = (descriptor_loop_length << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
						streamOffset++;

						System.out.println("descriptor_loop_length: " + descriptor_loop_length);

						// Each descriptor reduces descriptor_loop_length by the bytes it used; a
						// descriptor with length 4 uses 6. The check on the next line stops before
						// a descriptor whose declared body would run past the packet.
						for (int i2 = 0; descriptor_loop_length >= 6 && (streamOffset - i) + 6 <= TS_PACKETLEN; i2++) // 6 is the minimum size per descriptor
						{
							if ((streamOffset - i) + 2 + (rtpBuffer[rtpOffset + streamOffset + 1] & 0xFF) > TS_PACKETLEN)
								break;
							SpliceDescriptor sd = splice_descriptor(rtpBuffer, rtpOffset + streamOffset);
							System.out.println("descriptor[" + i2 + "]: " + sd.toString());
							streamOffset += sd.bytes;
							descriptor_loop_length -= sd.bytes;
						}

					}
				}
				else if ((audioPID != -1 && tsPID == audioPID) || (videoPID != -1 && tsPID == videoPID))
				{
					int remLen = TS_PACKETLEN - (streamOffset - i);

					if (debugDetails)
					{
						if (tsPID == audioPID)
							System.out.println("**** PES:AUDIO ****");
						else if (tsPID == videoPID)
							System.out.println("**** PES:VIDEO ****");
						else if (tsPID == scte35PID)
							System.out.println("**** PES:SCTE35 ****");
						else
							System.out.println("**** PES:UNKNOWN ****");
					}

					// packet start info
					if (tsPayloadUnitStartIdr)
					{

						// find PES start code (0x 00 00 01)
						int offset = 0;
						// Scans for the 00 00 01 PES start code, stopping at position 185 so the
						// three-byte test stays inside the 188-byte packet. Bytes passed over
						// still belong to the previous PES and are appended before it is flushed.
						while ((streamOffset - i) < 185 && (rtpBuffer[rtpOffset + streamOffset] != 0 || rtpBuffer[rtpOffset + streamOffset + 1] != 0 || rtpBuffer[rtpOffset + streamOffset + 2] != 0x01))
						{
							streamOffset++;
							offset++;
						}

						if (offset > 0)
							if (tsPID == audioPID)
								addToAudioBuffer(track, rtpBuffer, rtpOffset + streamOffset - offset, offset);
							else if (tsPID == videoPID)
								if (videoTrackIsMPEG2)
									addToVideoBufferTranscode(track, rtpBuffer, rtpOffset + streamOffset - offset, offset);
								else
									addToVideoBuffer(track, rtpBuffer, rtpOffset + streamOffset - offset, offset);

						// flush previous frame
						if (tsPID == audioPID)
							flushAudioBuffer(track);
						else if (tsPID == videoPID)
							if (videoTrackIsMPEG2)
								flushVideoBufferTranscode(track);
							else
								flushVideoBuffer(track);

						// Nine bytes cover the fixed PES header: start code 3, stream id 1, packet
						// length 2, two flag bytes and the header data length.
						if ((streamOffset - i) + 9 > TS_PACKETLEN)
						{
							if (logThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: PES header exceeds packet");
							continue;
						}

						// 3 bytes packet_start_code_prefix UIMSBF 
						int pesStartCode = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 3);
						streamOffset += 3;

						// 8 stream_id UIMSBF
						int pesStreamId = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
						streamOffset++;

						// 16 PES_packet_length  UIMSBF
						int pesPacketLen = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2);
						streamOffset += 2;

						int pesPacketStartOffset = streamOffset;

						//  2 PES_scrambling_control  BSLBF
						int pesScramblingControl = (rtpBuffer[rtpOffset + streamOffset] >> 4) & 0x03;

						// 1 PES_priority  BSLBF
						boolean pesPriority = (rtpBuffer[rtpOffset + streamOffset] & 0x08) == 0x08;

						// 1 data_alignment_indicator  BSLBF
						boolean pesDataAlignment = (rtpBuffer[rtpOffset + streamOffset] & 0x04) == 0x04;

						// 1 copyright  BSLBF
						boolean pesCopyright = (rtpBuffer[rtpOffset + streamOffset] & 0x02) == 0x02;

						// 1 original_or_copy  BSLBF
						boolean pesOriginalOrCopy = (rtpBuffer[rtpOffset + streamOffset] & 0x01) == 0x01;
						streamOffset++;

						// 2 PTS_DTS_flags BSLBF
						int pesByte = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
						// 1 ESCR_flag BSLBF
						// 1 ES_rate_flag BSLBF
						// 1 DSM_trick_mode_flag BSLBF
						// 1 additional_copy_info_flag BSLBF
						// 1 PES_CRC_flag BSLBF
						// 1 PES_extension_flag BSLBF
						int ptsDtsFlags = (rtpBuffer[rtpOffset + streamOffset] >> 6) & 0x03;
						boolean pesESCRFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x20) == 0x20;
						boolean pesESRateFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x10) == 0x10;
						boolean pesDSMTrickMode = (rtpBuffer[rtpOffset + streamOffset] & 0x08) == 0x08;
						boolean pesAdditionalCopyInfoFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x04) == 0x04;
						boolean pesPESCRCFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x02) == 0x02;
						boolean pesPESExtFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x01) == 0x01;
						streamOffset++;

						int pesHeaderDataLen = (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
						streamOffset++;

						int pesHeaderDataStart = streamOffset;

						if ((pesHeaderDataStart - i) + pesHeaderDataLen > TS_PACKETLEN)
						{
							if (logThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: PES header data length exceeds packet: " + pesHeaderDataLen);
							continue;
						}

						// PES_packet_length counts everything after the length field, so removing
						// the two flag bytes, the header length byte and the optional header data
						// leaves the payload size. For example, 1000 with 5 header bytes gives
						// 992. A length of 0, which an unbounded video PES uses, stays 0 and puts
						// addToVideoBuffer into chunk-recording mode.
						int pesPacketLenCompensated = pesPacketLen - (pesHeaderDataLen + 3);
						if (pesPacketLenCompensated < 0)
							pesPacketLenCompensated = 0;

						if (debugDetails)
						{
							System.out.println("pesByte: 0x" + Integer.toHexString(pesByte));
							System.out.println("pesStartCode: " + pesStartCode);
							System.out.println("pesStreamId: 0x" + Integer.toHexString(pesStreamId));
							System.out.println("pesPacketLen: " + pesPacketLenCompensated);
							System.out.println("pesScramblingControl: " + pesScramblingControl);
							System.out.println("pesPriority: " + pesPriority);
							System.out.println("pesDataAlignment: " + pesDataAlignment);
							System.out.println("pesCopyright: " + pesCopyright);
							System.out.println("pesOriginalOrCopy: " + pesOriginalOrCopy);
							System.out.println("pesPTSDTSFlags: " + ptsDtsFlags);
							System.out.println("pesESCRFlag: " + pesESCRFlag);
							System.out.println("pesESRateFlag: " + pesESRateFlag);
							System.out.println("pesDSMTrickMode: " + pesDSMTrickMode);
							System.out.println("pesAdditionalCopyInfoFlag: " + pesAdditionalCopyInfoFlag);
							System.out.println("pesPESCRCFlag: " + pesPESCRCFlag);
							System.out.println("pesPESExtFlag: " + pesPESExtFlag);
							System.out.println("pesHeaderDataLen: " + pesHeaderDataLen);
							if (pesHeaderDataLen > 0)
							{
								byte[] b = new byte[pesHeaderDataLen];
								System.arraycopy(rtpBuffer, rtpOffset + streamOffset, b, 0, b.length);
								System.out.println("pesHeaderData: " + DebugUtils.formatBytes(b));
							}
						}

						// 33 PTS
						long pesPTS = -1;
						long pesDTS = -1;
						int pesPTSStart = 0;
						int pesDTSStart = 0;

						// PTS is 3 + 15 + 15 bits split over 5 bytes by marker bits. For example,
						// bytes 21 00 05 00 03 give 0, then 0, then 2, then 512, then 65536 + 1 =
						// 65537, which is 2 << 15 plus 1.
						if ((ptsDtsFlags & 0x02) == 0x02)
						{
							// 4 0011 or 0001
							// 3 PTS[32..30]  BSLBF
							// 1 marker_bit BSLBF -- 1
							pesPTSStart = rtpOffset + streamOffset;
							pesPTS = (rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x07;
							streamOffset++;
							// 15 PTS[29..15] BSLBF
							pesPTS = (pesPTS << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
							streamOffset++;
							pesPTS = (pesPTS << 7) + ((rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x7F);
							streamOffset++;
							// 15 PTS[14..0]  BSLBF
							pesPTS = (pesPTS << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
							streamOffset++;
							pesPTS = (pesPTS << 7) + ((rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x7F);
							streamOffset++;

							pesPTS += debugTSOffset;

							pesDTSStart = rtpOffset + streamOffset;

							// DTS is present only when both flag bits are set (value 3); a flag
							// value of 2 carries PTS alone and leaves pesDTS at -1.
							if ((ptsDtsFlags & 0x01) == 0x01)
							{
								// 4 0001 BSLBF
								// 3 DTS[32..30] BSLBF
								// 1 marker_bit BSLBF 1
								pesDTS = (rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x07;
								streamOffset++;
								// 15 DTS[29..15] BSLBF
								pesDTS = (pesDTS << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
								streamOffset++;
								pesDTS = (pesDTS << 7) + ((rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x7F);
								streamOffset++;
								// 15 DTS[14..0] BSLBF
								pesDTS = (pesDTS << 8) + (rtpBuffer[rtpOffset + streamOffset] & 0xFF);
								streamOffset++;
								pesDTS = (pesDTS << 7) + ((rtpBuffer[rtpOffset + streamOffset] >> 1) & 0x7F);
								streamOffset++;

								pesDTS += debugTSOffset;
							}
						}

						if (debugDetails)
							System.out.println("pesPTSDTSFlags[0x" + Integer.toHexString(tsPID) + "]: " + ptsDtsFlags + " pesPTS: " + pesPTS + " pesDTS:" + pesDTS);

						int pesESCRBase = 0;
						int pesESCRExt = 0;
						// The 6-byte ESCR is consumed so later fields line up; the decoded value
						// is only printed in detail mode.
						if (pesESCRFlag)
						{
							byte[] b = new byte[6];
							System.arraycopy(rtpBuffer, rtpOffset + streamOffset, b, 0, b.length);
							streamOffset += b.length;
							BitReader br = new BitReader(b);

							br.skip(2);																			// 2 bslbf
							pesESCRBase = pesESCRBase + br.getInt(3) << 15;										// 3 bslbf
							br.skip(1);																			// marker_bit: 1 bslbf
							pesESCRBase = pesESCRBase + br.getInt(15) << 15;									// 15 bslbf
							br.skip(1);																			// marker_bit: 1 bslbf
							pesESCRBase = pesESCRBase + br.getInt(15);											// 15 bslbf
							br.skip(1);																			// marker_bit: 1 bslbf
							pesESCRExt = pesESCRExt + br.getInt(9);												// 9 uimsbf
						}

						if (debugDetails)
							System.out.println("pesESCRBase: " + pesESCRBase);

						int pesESRate = 0;
						if (pesESRateFlag)
						{
							// ES_rate is 22 bits between two marker bits, so the 3 bytes are
							// shifted right one and masked to 22 bits.
							pesESRate = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 3);		// 1 marker_bit BSLBF=1
																													// 22 ES_rate=1 uimsb
																													// 1 marker_bit BSLBF=1
							streamOffset += 3;
							pesESRate = ((pesESRate >> 1) & 0x3FFFFF);
						}
						if (debugDetails)
							System.out.println("pesESRate: " + pesESRate);

						// Trick mode and additional copy info each take one byte, which is skipped
						// after the warning.
						if (pesDSMTrickMode)
						{
							if (logThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: Packet decode error. The pesDSMTrickMode is not supported");
							streamOffset++;
						}
						if (pesAdditionalCopyInfoFlag)
						{
							if (logThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: Packet decode error. The pesAdditionalCopyInfoFlag is not supported");
							streamOffset++;
						}

						int pesPreviousPESPacketCRC = 0;
						if (pesPESCRCFlag)
						{
							pesPreviousPESPacketCRC = BufferUtils.byteArrayToInt(rtpBuffer, rtpOffset + streamOffset, 2); // 16 pesPreviousPESPacketCRC
							streamOffset += 2;
						}

						if (debugDetails)
							System.out.println("previousPacketCRC: " + pesPreviousPESPacketCRC);

						boolean pesPrivateDataFlag = false;
						boolean pesPackHeaderFieldFlag = false;
						boolean pesProgramPacketSeqCounterFlag = false;
						boolean pesPSTDBufferFlag = false;
						boolean pesPES2ExtFlag = false;

						byte[] pesPrivateData = null;
						byte[] pesPacketHeader = null;
						int pesProgramPacketSeqCounter = 0;
						int pesOrginalStuffLen = 0;
						int pesPtsBufferSize = 0;
						byte[] pesPES2ExtData = null;

						if (pesPESExtFlag)
						{
							pesPrivateDataFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x80) == 0x80;
							pesPackHeaderFieldFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x40) == 0x40;
							pesProgramPacketSeqCounterFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x20) == 0x20;
							pesPSTDBufferFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x10) == 0x10;
							pesPES2ExtFlag = (rtpBuffer[rtpOffset + streamOffset] & 0x01) == 0x01;
							streamOffset++;

							if (pesPrivateDataFlag)
							{
								pesPrivateData = new byte[16];
								System.arraycopy(rtpBuffer, rtpOffset + streamOffset, pesPrivateData, 0, pesPrivateData.length);
								streamOffset += pesPrivateData.length;
							}

							if (pesPackHeaderFieldFlag)
							{
								int pesPackFieldLen = rtpBuffer[rtpOffset + streamOffset] & 0xFF;
								streamOffset++;
								pesPacketHeader = new byte[pesPackFieldLen];
								if (pesPackFieldLen > 0)
								{
									System.arraycopy(rtpBuffer, rtpOffset + streamOffset, pesPacketHeader, 0, pesPacketHeader.length);
									streamOffset += pesPacketHeader.length;
								}
							}

							if (pesProgramPacketSeqCounterFlag)
							{
								pesProgramPacketSeqCounter = rtpBuffer[rtpOffset + streamOffset] & 0x7F; // marker bit is in MSB
								streamOffset++;																	// 6 pesOrginalStuffLen
								pesOrginalStuffLen = rtpBuffer[rtpOffset + streamOffset] & 0x3F;
								streamOffset++;
							}

							if (pesPSTDBufferFlag)
							{
								int val = rtpBuffer[rtpOffset + streamOffset] & 0x1F; 									// 13 pesPtsBufferSize
								if ((rtpBuffer[rtpOffset + streamOffset] & 0x20) == 0x20)
									pesPtsBufferSize = val * 1024;
								else
									pesPtsBufferSize = val * 128;
								streamOffset++;
							}

							if (pesPES2ExtFlag)
							{
								int pesPES2ExtLen = rtpBuffer[rtpOffset + streamOffset] & 0x7F; 					// 7 pesExtLen marker bit is first
								streamOffset++;
								pesPES2ExtData = new byte[pesPES2ExtLen];
								if (pesPES2ExtLen > 0)
								{
									System.arraycopy(rtpBuffer, rtpOffset + streamOffset, pesPES2ExtData, 0, pesPES2ExtData.length);
									streamOffset += pesPES2ExtData.length;
								}
							}
						}

						if (debugDetails)
						{
							System.out.println("pesPrivateDataFlag: " + pesPrivateDataFlag);
							System.out.println("pesPrivateData" + (pesPrivateData == null ? ": null" : ("[" + pesPrivateData.length + "]: " + DebugUtils.formatBytesShort(pesPrivateData))));
							System.out.println("pesPackHeaderFieldFlag: " + pesPackHeaderFieldFlag);
							System.out.println("pesPacketHeader" + (pesPacketHeader == null ? ": null" : ("[" + pesPacketHeader.length + "]: " + DebugUtils.formatBytesShort(pesPacketHeader))));
							System.out.println("pesProgramPacketSeqCounterFlag: " + pesProgramPacketSeqCounterFlag);
							System.out.println("pesProgramPacketSequenceCounter: " + pesProgramPacketSeqCounter);
							System.out.println("pesOrginalStuffLen: " + pesOrginalStuffLen);
							System.out.println("pesPSTDBufferFlag: " + pesPSTDBufferFlag);
							System.out.println("PSTDBufferSize: " + pesPtsBufferSize);
							System.out.println("pesPES2ExtFlag: " + pesPES2ExtFlag);
							System.out.println("pesPESExt2Data" + (pesPES2ExtData == null ? ": null" : ("[" + pesPES2ExtData.length + "]: " + DebugUtils.formatBytesShort(pesPES2ExtData))));
						}

						// Whatever the optional fields consumed, parsing resumes at the end of the
						// declared header data. Extra unread bytes, such as stuffing, are skipped
						// silently, and only an overrun is logged.
						if ((streamOffset - pesHeaderDataStart) != pesHeaderDataLen)
						{
							if ((streamOffset - pesHeaderDataStart) > pesHeaderDataLen)
								if (logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: PES Packet length problem: " + (streamOffset - pesHeaderDataStart) + ":" + pesHeaderDataLen);
							streamOffset = (pesHeaderDataStart + pesHeaderDataLen);
						}

						// The new frame's buffer is opened with the payload size and timestamps;
						// any payload in this packet follows below.
						if (tsPID == audioPID)
							startAudioBuffer(track, pesPacketLenCompensated, pesPTS, pesDTS);
						else if (tsPID == videoPID)
							if (videoTrackIsMPEG2)
								startVideoBufferTranscode(track, pesPacketLenCompensated, pesPTS, pesDTS);
							else
								startVideoBuffer(track, pesPacketLenCompensated, pesPTS, pesDTS);
					}

					// packet remainder
					if (tsPID == audioPID)
						addToAudioBuffer(track, rtpBuffer, rtpOffset + streamOffset, TS_PACKETLEN - (streamOffset - i));
					else if (tsPID == videoPID)
						if (videoTrackIsMPEG2)
							addToVideoBufferTranscode(track, rtpBuffer, rtpOffset + streamOffset, TS_PACKETLEN - (streamOffset - i));
						else
							addToVideoBuffer(track, rtpBuffer, rtpOffset + streamOffset, TS_PACKETLEN - (streamOffset - i));

				}
			}
		}
	}

	/**
	 * Reads a splice_time at offset. When the top bit is set, the 33-bit pts_time is the low bit
	 * of the first byte followed by four bytes, using 5 bytes in all; otherwise the single
	 * reserved byte is consumed.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime st = new SpliceTime();
		int streamOffset = 0;
		boolean time_specified_flag = (buffer[offset + streamOffset] & 0x80) == 0x80; 			// 1 1 bslbf
																								// 6 111111 bslbf
																								// 33 uimsbf
		if (time_specified_flag)
		{
			st.pts_time = buffer[offset + streamOffset] & 0x01;
			streamOffset++;
			st.pts_time = (st.pts_time << 8) + (buffer[offset + streamOffset] & 0xFF);
			streamOffset++;
			st.pts_time = (st.pts_time << 8) + (buffer[offset + streamOffset] & 0xFF);
			streamOffset++;
			st.pts_time = (st.pts_time << 8) + (buffer[offset + streamOffset] & 0xFF);
			streamOffset++;
			st.pts_time = (st.pts_time << 8) + (buffer[offset + streamOffset] & 0xFF);
			streamOffset++;
		}
		else
		{
			// 7 111111 bslbf
			streamOffset += 1;
		}
		st.bytes = streamOffset;

		return st;
	}

	/**
	 * Reads tag, length and the 4-byte identifier. descriptor_length covers the identifier, so
	 * length 8 gives 4 private bytes and bytes = 10; a length of 4 or less gives bytes = 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor sd = new SpliceDescriptor();
		int streamOffset = 0;
		sd.splice_descriptor_tag = buffer[offset + streamOffset] & 0xFF; 		// 8 uimsbf
		streamOffset++;
		sd.descriptor_length = buffer[offset + streamOffset] & 0xFF; 			// 8 uimsbf
		streamOffset++;
		sd.identifier = buffer[offset + streamOffset] & 0xFF; 					// 32 uimsbf
		streamOffset++;
		sd.identifier = (sd.identifier << 8) + (buffer[offset + streamOffset] & 0xFF);
		streamOffset++;
		sd.identifier = (sd.identifier << 8) + (buffer[offset + streamOffset] & 0xFF);
		streamOffset++;
		sd.identifier = (sd.identifier << 8) + (buffer[offset + streamOffset] & 0xFF);
		streamOffset++;
		if (sd.descriptor_length > 4)
		{
			sd.privateBytes = new byte[sd.descriptor_length - 4];
			System.arraycopy(buffer, offset + streamOffset, sd.privateBytes, 0, sd.descriptor_length - 4);
			streamOffset += sd.descriptor_length - 4;
		}
		sd.bytes = streamOffset;

		return sd;
	}

	/**
	 * Emits the completed audio PES, but only when audioBufferPos has reached a positive
	 * audioBufferSize. With audioIsAligned false, the byte buffer is scanned for frames. With it
	 * true, buffered PES data is split into frames, or, when no bytes were buffered, the fragments
	 * already collected are written. The state is reset at the end in every case, including after
	 * an exception.
	 */
	private void flushAudioBuffer(RTPTrack track)
	{
		try
		{
			if (audioBufferSize > 0 && audioBufferPos == audioBufferSize)
			{
				int timescale = track.getTimescale();
				long rtpTimecode = Math.round(((double) audioTC.get() * 1000.0) / (double) timescale);

				// Unaligned mode: addToAudioBuffer sized audioBuffer as the PES plus the old
				// leftover and copied data after the leftover's length, so the leftover fills the
				// gap at the front.
				if (!audioIsAligned && audioBuffer != null)
				{
					if (audioBufferLeftover != null)
					{
						System.arraycopy(audioBufferLeftover, 0, audioBuffer, 0, audioBufferLeftover.length);
						audioBufferLeftover = null;
					}

					int lastPos = 0;
					long ts = audioTC.get();
					if (audioCodec == 10)
					{
						int bytesProcessed = 0;
						// An ADTS frame is accepted only if another sync word, 0xFFF, starts
						// exactly frameSize bytes later. Otherwise the scan slides one byte, so
						// the final frame in a buffer is carried in the leftover rather than
						// written.
						while (bytesProcessed < (audioBuffer.length - 7))
						{
							int bytesToSkip = 0;
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, bytesProcessed);
							if (frame == null)
							{
								bytesProcessed++;
								continue;
							}
							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								bytesProcessed++;
								continue;
							}

							int nextHeaderPos = bytesProcessed + frameSize;
							if (nextHeaderPos + 2 >= audioBuffer.length)
								break;

							if ((((audioBuffer[nextHeaderPos + 0] & 0xFF) == 0xFF) && (((audioBuffer[nextHeaderPos + 1] & 0xF0) == 0xF0))))
							{
								boolean updateCodecConfig = false;
								// The codec config is rebuilt when none exists yet (rate -1) or
								// when the frame's sample rate or channel index differ from the
								// last one; resetting the metadata flag makes the stream resend
								// it.
								if (audioCodecStreamRate >= 0)
								{
									updateCodecConfig = !AACUtils.compareFrameParams(audioBuffer, bytesProcessed, audioCodecStreamRate, audioCodecChannels);
								}
								else
								{
									updateCodecConfig = true;
								}

								// Two CRC bytes follow the 7-byte header when the frame carries
								// error protection; both are excluded from the emitted fragment.
								bytesToSkip = (frame.isErrorBitsAbsent() ? 0 : 2);
								if (updateCodecConfig)
								{
									audioCodecStreamRate = frame.getRateIndex();
									audioCodecChannels = frame.getChannelIndex();
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
									audioRTPtrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									audioSendCodeConfig = true;
								}

								rtpTimecode = Math.round(((double) ts * 1000.0) / (double) timescale);

								if (audioSendCodeConfig)
								{
									if (audioCodec == 10)
									{
										byte[] codecConfigBuffer = audioRTPtrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.flushAudioBuffer: audioCodecConfig: " + DebugUtils.formatBytesShort(codecConfigBuffer));
										RTPUtils.writeCodecConfig(audioRTPtrack, rtpTimecode, codecConfigBuffer);
									}
									audioSendCodeConfig = false;
								}

								audioWorkingPacket.clearFragments();
								audioWorkingPacket.setTimecode(rtpTimecode);
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, bytesProcessed + (7 + bytesToSkip), frameSize - (7 + bytesToSkip));
								audioWorkingPacket.addFragment(fragment);
								audioWorkingPacket.write(audioRTPtrack, rtpTimecode);

								// The timecode advances in track timescale units: 1024 samples at
								// 48000 Hz with a timescale of 90000 add 1920.
								int frequency = frame.getSampleRate();
								if (frequency > 0)
									ts += ((long) ((frame.getSampleCount() * timescale) / frequency));
								else
									ts += ((long) frame.getSampleCount());

								bytesProcessed += frameSize;
								lastPos = bytesProcessed;
								audioBufferMaxSize = Math.max(audioBufferMaxSize, frameSize);
							}
							else
							{
								bytesProcessed++;
								continue;
							}
						}
					}
					else if (audioCodec == 2)
					{
						int bytesProcessed = 0;
						// MP3 frames are located with the decoder's header sync; frameSize + 4 is
						// taken as the whole frame, and a frame is emitted only if it fits
						// entirely in the buffer.
						while (bytesProcessed + 4 < audioBuffer.length)
						{
							if (mp3HeaderData == null)
							{
								mp3HeaderData = new MP3HeaderData();
								mp3HeaderBuffer = new byte[4];
							}
							System.arraycopy(audioBuffer, bytesProcessed, mp3HeaderBuffer, 0, mp3HeaderBuffer.length);
							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuffer, mp3HeaderData);
							if (header == 0)
							{
								bytesProcessed++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							if (frameSize <= 0)
							{
								bytesProcessed++;
								continue;
							}

							if (bytesProcessed + frameSize + 4 > audioBuffer.length)
							{
								bytesProcessed++;
								continue;
							}

							rtpTimecode = Math.round(((double) ts * 1000.0) / (double) timescale);

							audioWorkingPacket.clearFragments();
							audioWorkingPacket.setTimecode(rtpTimecode);
							RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, bytesProcessed, frameSize + 4);
							audioWorkingPacket.addFragment(fragment);
							audioWorkingPacket.write(audioRTPtrack, rtpTimecode);

							int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);

							if (frequency > 0)
								ts += ((long) ((samplesPerFrame * timescale) / frequency));
							else
								ts += ((long) samplesPerFrame);

							bytesProcessed += (frameSize + 4);
							lastPos = bytesProcessed;
							audioBufferMaxSize = Math.max(audioBufferMaxSize, frameSize);
						}
					}

					// Bytes after the last emitted frame are carried into the next flush, but only
					// when no frame size is known yet or they are at most three times the largest
					// frame seen. For example, with a largest frame of 400, a 1000-byte remainder
					// is kept and a 1300-byte one is dropped.
					int remLen = audioBuffer.length - lastPos;

					if (remLen > 0 && (audioBufferMaxSize <= 0 || remLen <= audioBufferMaxSize * 3))
					{
						audioBufferLeftover = new byte[remLen];
						System.arraycopy(audioBuffer, lastPos, audioBufferLeftover, 0, audioBufferLeftover.length);
					}

					audioBuffer = null;
				}

				// In aligned mode AAC output waits until a codec config exists; MP3 starts at
				// once.
				if (audioFirstPacket)
				{
					if (audioCodec != 10 || audioRTPtrack.isCodecConfig())
						audioFirstPacket = false;
				}

				// A config set by addToAudioBuffer is written ahead of the frames it describes, at
				// this PES's timecode.
				if (audioSendCodeConfig)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfigBuffer = audioRTPtrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.flushAudioBuffer: audioCodecConfig: " + DebugUtils.formatBytesShort(codecConfigBuffer));
						RTPUtils.writeCodecConfig(audioRTPtrack, rtpTimecode, codecConfigBuffer);
					}
					audioSendCodeConfig = false;
				}

				// Aligned mode: a non-null audioBuffer means the PES held more than one frame and
				// must be split here; a null one means addToAudioBuffer already queued the single
				// frame's payload as fragments.
				if (!audioFirstPacket && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long ts = audioTC.get();
						int lastPos = 0;
						int bytesLeft = audioBufferPos;

						if (audioCodec == 10)
						{
							// Each aligned AAC frame is decoded at lastPos and its 7-byte header
							// skipped; the loop stops on an undecodable header, a frame size of 7
							// or less, or a frame whose body exceeds the bytes left.
							while (bytesLeft > 7)
							{
								rtpTimecode = Math.round(((double) ts * 1000.0) / (double) timescale);

								// skip header
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, lastPos);
								if (frame == null)
									break;
								bytesLeft -= 7;
								lastPos += 7;
								int frameSize = frame.getSize();
								if (frameSize <= 7 || bytesLeft < frameSize - 7)
									break;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.flushAudioBuffer: packet: " + rtpTimecode);
								int bytesToSkip = (frame.isErrorBitsAbsent() ? 0 : 2);
								audioWorkingPacket.clearFragments();
								audioWorkingPacket.setTimecode(rtpTimecode);
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, lastPos + bytesToSkip, frameSize - 7 - bytesToSkip);
								audioWorkingPacket.addFragment(fragment);
								audioWorkingPacket.write(audioRTPtrack, rtpTimecode);
								bytesLeft -= (frameSize - 7);
								lastPos += (frameSize - 7);
								if (bytesLeft <= 0)
									break;

								int frequency = frame.getSampleRate();
								if (frequency > 0)
									ts += ((long) ((frame.getSampleCount() * timescale) / frequency));
								else
									ts += ((long) frame.getSampleCount());
							}
						}
						else if (audioCodec == 2)
						{

							// Unlike the unaligned scan, a bad MP3 header here ends the split
							// instead of sliding forward, so aligned input must hold frames back
							// to back.
							while (lastPos + 4 < audioBuffer.length)
							{
								if (mp3HeaderData == null)
								{
									mp3HeaderData = new MP3HeaderData();
									mp3HeaderBuffer = new byte[4];
								}
								System.arraycopy(audioBuffer, lastPos, mp3HeaderBuffer, 0, mp3HeaderBuffer.length);
								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuffer, mp3HeaderData);
								if (header == 0)
									break;

								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
								if (frameSize <= 0)
									break;

								if (lastPos + frameSize + 4 > audioBuffer.length)
									break;

								rtpTimecode = Math.round(((double) ts * 1000.0) / (double) timescale);

								audioWorkingPacket.clearFragments();
								audioWorkingPacket.setTimecode(rtpTimecode);
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, lastPos, frameSize + 4);
								audioWorkingPacket.addFragment(fragment);
								audioWorkingPacket.write(audioRTPtrack, rtpTimecode);

								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);

								if (frequency > 0)
									ts += ((long) ((samplesPerFrame * timescale) / frequency));
								else
									ts += ((long) samplesPerFrame);

								bytesLeft -= (frameSize + 4);
								lastPos += (frameSize + 4);
								if (bytesLeft <= 0)
									break;
							}
						}
					}
					else
					{
						// Single-frame PES: the fragments already in audioWorkingPacket, with the
						// header stripped, are written as one packet.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.flushAudioBuffer: packet: " + rtpTimecode);
						audioWorkingPacket.setTimecode(rtpTimecode);
						audioWorkingPacket.write(audioRTPtrack, rtpTimecode);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("RTPDePacketizerMPEGTS.flushAudioBuffer: " + e.toString());
		}
		// Size -1 makes addToAudioBuffer drop data until startAudioBuffer opens the next PES.
		audioBufferSize = -1;
		audioBufferPos = 0;
		audioWorkingPacket.clearFragments();
		audioIsMultiplePerPacket = 0;
		audioBuffer = null;
	}

	/**
	 * Writes the assembled video access unit once the buffer is complete. A PES of unknown length
	 * is first replayed from its recorded chunks with videoBufferSize set to their total, so
	 * videoBufferPos ends equal to it. The first write waits for a codec config, and with
	 * adjustBFrameTimecodes each packet is held back one frame so its timecode can be corrected.
	 */
	private void flushVideoBuffer(RTPTrack track)
	{
		// replay the chunks collected while the PES length was unknown
		if (videoTempChunkLen > 0)
		{
			videoBufferSize = videoTempChunkLen;
			try
			{
				for (TempChunk c : videoTempChunks)
					addToVideoBuffer(track, c.bytes, c.offset, c.len, false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error("RTPDePacketizerMPEGTS.flushVideoBuffer: chunks: " + e.toString());
			}
			videoTempChunks.clear();
			videoTempChunkLen = 0;
		}

		try
		{
			// Incomplete buffers are discarded without output, for example when a PES start
			// arrives before the declared length was reached.
			if (videoBufferPos == videoBufferSize)
			{
				int timescale = track.getTimescale();
				long rtpTimecode = Math.round(((double) videoTC.get() * 1000.0) / (double) timescale);
				long rtpTimeoffset = 0;
				// With both timestamps the timecode is the DTS in milliseconds and the offset is
				// PTS minus DTS. For example, PTS 183000 and DTS 180000 at a timescale of 90000
				// give 2000 ms and an offset of 33.
				if (isVideoPTS && isVideoDTS)
				{
					long pts = Math.round(((double) videoPTS.get() * 1000.0) / (double) timescale);
					long dts = Math.round(((double) videoDTS.get() * 1000.0) / (double) timescale);
					rtpTimecode = dts;
					rtpTimeoffset = (pts - dts);
				}

				// No video is written until a codec config exists, either copied from the original
				// track info or built from SPS and PPS found in the frame with the optional
				// profile-level-id. Frames before that point are dropped.
				if (videoFirstPacket)
				{
					byte[] codecConfigBuffer = videoRTPtrack.getCodecConfig();
					if (codecConfigBuffer == null)
					{
						RTPPacketCodecConfigInfo codecConfigInfo = videoWorkingPacket.getH264CodecConfigInfo(videoRTPtrack);
						if (codecConfigInfo != null)
						{
							byte[] profileBytes = null;
							String profileLevelStr = track.getTrackInfo("profile-level-id");
							if (profileLevelStr != null)
								profileBytes = BufferUtils.decodeHexString(profileLevelStr);
							codecConfigBuffer = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileBytes);
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.flushVideoBuffer: videoCodecConfig: " + DebugUtils.formatBytesShort(codecConfigBuffer));
							videoRTPtrack.setCodecConfig(codecConfigBuffer);
							track.getStream().resetSentMetadataFlag();
						}
					}

					if (codecConfigBuffer != null)
					{
						RTPUtils.writeCodecConfig(videoRTPtrack, rtpTimecode, codecConfigBuffer);
						videoFirstPacket = false;
					}
				}

				if (!videoFirstPacket)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.flushVideoBuffer: packet: " + rtpTimecode);

					videoWorkingPacket.setTimecode(rtpTimecode);
					videoWorkingPacket.setTimeoffset(rtpTimeoffset);

					// The previously held packet is written only when the next one arrives. If the
					// new timecode is earlier, the held packet moves to the midpoint between the
					// new timecode and the last one written, and its offset grows to keep its
					// presentation time. For example, held 200, new 133 and last 100 give timecode
					// 116 and offset 84.
					if (adjustBFrameTimecodes)
					{
						if (videoAdjustBFramePacket != null)
						{
							long videoAdjustBFramePacketTC = videoAdjustBFramePacket.getTimecode();
							// check if we have frame out of order
							if (rtpTimecode < videoAdjustBFramePacketTC)
							{
								long newTimecode = (rtpTimecode + lastAdjustBFrameTimecode) / 2;
								long newOffset = videoAdjustBFramePacketTC - newTimecode;
								videoAdjustBFramePacket.setTimecode(newTimecode);
								videoAdjustBFramePacket.setTimeoffset(newOffset);
							}				

							lastAdjustBFrameTimecode = Math.max(lastAdjustBFrameTimecode, videoAdjustBFramePacket.getTimecode());
							videoAdjustBFramePacket.write(videoRTPtrack, videoAdjustBFramePacket.getTimecode());
						}
						// Cloned because videoWorkingPacket is cleared right after this flush.
						videoAdjustBFramePacket = videoWorkingPacket.clone();
					}
					else
					{
						videoWorkingPacket.write(videoRTPtrack, rtpTimecode);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("RTPDePacketizerMPEGTS.flushVideoBuffer: " + e.toString());
		}
		// Size -1 closes the PES, so addToVideoBuffer ignores data until startVideoBuffer runs
		// again.
		videoBufferSize = -1;
		videoBufferPos = 0;
		videoStartCodes = 0;
		videoWorkingPacket.clearFragments();
		videoPendingFragment.clear();
		videoNALSizeFragment = null;
		videoInNALUnit = false;
		videoNALSize = 0;
		videoTempChunks.clear();
		videoTempChunkLen = 0;
	}

	/**
	 * Opens an audio PES of the given payload size; the timecode is the DTS when present,
	 * otherwise the PTS. For AAC, 7 header bytes are marked for skipping by default.
	 */
	private void startAudioBuffer(RTPTrack track, int packetLenCompensated, long pesPTS, long pesDTS)
	{
		audioBufferSize = packetLenCompensated;
		audioBufferPos = 0;
		audioBytesToSkip = (audioCodec == 10 ? 7 : 0);
		audioWorkingPacket.clearFragments();
		audioTC.set(pesDTS >= 0 ? pesDTS : pesPTS);
		audioIsMultiplePerPacket = 0;
		audioBuffer = null;
	}

	/**
	 * The video timecode is updated only when the PES carries a timestamp, so a PES without one
	 * reuses the previous value. The isVideoPTS and isVideoDTS flags record which timestamps this
	 * PES actually had.
	 */
	private void startVideoBuffer(RTPTrack track, int packetLenCompensated, long pesPTS, long pesDTS)
	{
		videoBufferSize = packetLenCompensated;
		videoBufferPos = 0;
		videoWorkingPacket.clearFragments();
		videoStartCodes = 0;
		if (pesDTS >= 0 || pesPTS >= 0)
			videoTC.set(pesDTS >= 0 ? pesDTS : pesPTS);
		isVideoPTS = false;
		if (pesPTS >= 0)
		{
			videoPTS.set(pesPTS);
			isVideoPTS = true;
		}
		isVideoDTS = false;
		if (pesDTS >= 0)
		{
			videoDTS.set(pesDTS);
			isVideoDTS = true;
		}
		videoPendingFragment.clear();
		videoNALSizeFragment = null;
		videoInNALUnit = false;
		videoNALSize = 0;
		videoTempChunks.clear();
		videoTempChunkLen = 0;
	}

	/**
	 * Adds one payload slice to the open audio PES. Data is dropped when no audio track exists, no
	 * PES is open, or the slice would pass the declared size. A PES whose length field gave 0
	 * leaves audioBufferSize at 0, so every non-empty slice fails that check.
	 */
	private void addToAudioBuffer(RTPTrack track, byte[] rtpBuffer, int rtpOffset, int rtpLen)
	{
		if (audioRTPtrack == null)
			return;

		if (audioBufferSize < 0 || audioBufferPos + rtpLen > audioBufferSize)
			return;

		int bytesLeft = rtpLen;

		int pktOffset = rtpOffset;

		if (audioIsAligned)
		{
			if (audioCodec == 10)
			{
				boolean updateCodecConfig = false;

				AACFrame frame = null;
				// At the start of a PES, the first slice holds the ADTS header, which needs 7
				// bytes; the bytes to skip grow to 9 when a CRC follows.
				if (audioBufferPos == 0 && bytesLeft >= 7)
				{
					frame = AACUtils.decodeFrame(rtpBuffer, pktOffset);
					if (audioCodecStreamRate >= 0)
					{
						updateCodecConfig = !AACUtils.compareFrameParams(rtpBuffer, pktOffset, audioCodecStreamRate, audioCodecChannels);
					}
					else
					{
						updateCodecConfig = true;
					}

					// strip ADTS
					audioBytesToSkip = 7;
					if (frame != null)
						audioBytesToSkip += (frame.isErrorBitsAbsent() ? 0 : 2);
				}

				if (audioIsMultiplePerPacket == 0)
				{
					if (frame != null)
					{
						// If the PES is larger than its first frame it must hold several frames: 1
						// buffers the whole PES for splitting at flush, and -1 streams the payload
						// straight into fragments.
						audioIsMultiplePerPacket = audioBufferSize > frame.getSize() ? 1 : -1;
					}
				}

				if (updateCodecConfig && frame != null)
				{
					audioCodecStreamRate = frame.getRateIndex();
					audioCodecChannels = frame.getChannelIndex();
					byte[] codecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
					audioRTPtrack.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					audioSendCodeConfig = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (audioBufferPos == 0 && bytesLeft >= 4)
				{
					if (mp3HeaderData == null) {
						mp3HeaderData = new MP3HeaderData();
						mp3HeaderBuffer = new byte[4];
					}
					System.arraycopy(rtpBuffer, pktOffset, mp3HeaderBuffer, 0, mp3HeaderBuffer.length);
					int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuffer, mp3HeaderData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
	
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
						
						// Same decision for MP3, where frameSize + 4 is the full frame length.
						audioIsMultiplePerPacket = audioBufferSize > frameSize + 4 ? 1 : -1;
					}
				}						
			}
		}		

		// Direct path: the header skip may span slices. For example, a 9-byte skip with a 5-byte
		// first slice leaves 4 to skip in the next one.
		if (audioIsAligned && audioIsMultiplePerPacket <= 0)
		{
			if (audioBytesToSkip > 0)
			{
				if (audioBytesToSkip <= bytesLeft)
				{
					bytesLeft -= audioBytesToSkip;
					pktOffset += audioBytesToSkip;
					audioBytesToSkip = 0;
				}
				else
				{
					audioBytesToSkip -= bytesLeft;
					pktOffset += bytesLeft;
					bytesLeft = 0;
				}
			}
			if (bytesLeft > 0)
			{
				RTPPacketFragment fragment = new RTPPacketFragment(rtpBuffer, pktOffset, bytesLeft);
				audioWorkingPacket.addFragment(fragment);
			}
		}
		else
		{
			int leftoverLen = 0;
			if (audioBufferLeftover != null)
				leftoverLen = audioBufferLeftover.length;
			if (audioBuffer == null)
				audioBuffer = new byte[audioBufferSize + leftoverLen];
			System.arraycopy(rtpBuffer, rtpOffset, audioBuffer, leftoverLen + audioBufferPos, rtpLen);
		}

		audioBufferPos += rtpLen;

		// A known-length PES flushes itself as soon as it is full; the flush at the next PES start
		// then finds size -1 and only resets state.
		if (audioBufferPos == audioBufferSize)
			flushAudioBuffer(track);
	}

	/**
	 * Finishes the current NAL unit. The pending chunk's bytes from start up to
	 * pendingFragmentLen, measured from the chunk's offset, are appended, and the unit's total
	 * size is written big-endian into the 4-byte placeholder added when the unit began. This
	 * replaces each 00 00 01 start code with a length prefix.
	 */
	private void closeVideoNALUnit(int pendingFragmentLen)
	{
		// close pending fragment
		if (videoPendingFragment.bytes != null)
		{
			int len = pendingFragmentLen - videoPendingFragment.start;
			int offset = videoPendingFragment.offset + videoPendingFragment.start;
			if (len > 0)
			{
				RTPPacketFragment fragment = new RTPPacketFragment(videoPendingFragment.bytes, offset, len);
				videoWorkingPacket.addFragment(fragment);
				videoNALSize += len;
			}
			videoPendingFragment.clear();
		}
		// update size fragment and set to null
		if (videoNALSizeFragment != null)
		{
			byte[] spsLenBuf = videoNALSizeFragment.getBuffer();
			spsLenBuf[0] = (byte) ((videoNALSize >> 24) & 0xFF);
			spsLenBuf[1] = (byte) ((videoNALSize >> 16) & 0xFF);
			spsLenBuf[2] = (byte) ((videoNALSize >> 8) & 0xFF);
			spsLenBuf[3] = (byte) ((videoNALSize >> 0) & 0xFF);
			videoNALSizeFragment = null;
		}
		videoNALSize = 0;
	}

	private void addToVideoBuffer(RTPTrack track, byte[] rtpBuffer, int rtpOffset, int rtpLen)
	{
		addToVideoBuffer(track, rtpBuffer, rtpOffset, rtpLen, false);
	}

	/**
	 * Converts Annex B video into length-prefixed NAL fragments that point into the caller's
	 * arrays. videoStartCodes carries a start code split across slices: 1 means the slice ended in
	 * 00, 2 means it ended in 00 00, and 3 means a full 00 00 01 ended exactly at the slice end.
	 */
	private void addToVideoBuffer(RTPTrack track, byte[] rtpBuffer, int rtpOffset, int rtpLen, boolean flush)
	{
		// A PES length of 0 means the size is unknown until the next PES start; flushVideoBuffer
		// replays these chunks once the total is known.
		if (videoBufferSize == 0) // unknown PES length, record all data until the next flush
		{
			videoTempChunks.add(new TempChunk(rtpBuffer, rtpOffset, rtpLen));
			videoTempChunkLen += rtpLen;
			return;
		}

		if (videoBufferSize < 0 || videoBufferPos + rtpLen > videoBufferSize)
			return;

		int skip = 0;

		if (videoStartCodes > 0)
		{
			boolean closeCurrent = false;
			boolean noMatch = false;

			// The previous slice ended with a complete start code, so a new NAL unit starts at
			// byte 0 of this one.
			if (videoStartCodes == 3)
			{
				videoPendingFragment.bytes = rtpBuffer;
				videoPendingFragment.offset = rtpOffset;
				videoPendingFragment.len = rtpLen;
				videoPendingFragment.start = 0;
			}
			else if (rtpLen >= 1 && videoStartCodes == 2 && (rtpBuffer[rtpOffset + 0] & 0xFF) == 1)
			{
				closeVideoNALUnit(videoPendingFragment.len - 2);
				closeCurrent = true;
				skip = 1;
			}
			else if (rtpLen >= 2 && (videoStartCodes == 1 || videoStartCodes == 2) && (rtpBuffer[rtpOffset + 0] & 0xFF) == 0 && (rtpBuffer[rtpOffset + 1] & 0xFF) == 1)
			{
				closeVideoNALUnit(videoPendingFragment.len - 1);
				closeCurrent = true;
				skip = 2;
			}
			else
			{
				noMatch = true;
			}

			// the trailing zeros were NAL data, keep them
			if (noMatch)
			{
				if (videoPendingFragment.bytes != null)
				{
					int len = videoPendingFragment.len - videoPendingFragment.start;
					int offset = videoPendingFragment.offset + videoPendingFragment.start;
					if (len > 0)
					{
						RTPPacketFragment fragment = new RTPPacketFragment(videoPendingFragment.bytes, offset, len);
						videoWorkingPacket.addFragment(fragment);
						videoNALSize += len;
					}
				}
				videoPendingFragment.clear();
				videoPendingFragment.bytes = rtpBuffer;
				videoPendingFragment.offset = rtpOffset;
				videoPendingFragment.len = rtpLen;
				videoPendingFragment.start = 0;
			}

			// start a new NAL unit after the split start code
			if (closeCurrent)
			{
				videoInNALUnit = true;

				videoPendingFragment.bytes = rtpBuffer;
				videoPendingFragment.offset = rtpOffset;
				videoPendingFragment.len = rtpLen;
				videoPendingFragment.start = skip;

				byte[] spsLenBuf = new byte[4];
				videoNALSizeFragment = new RTPPacketFragment(spsLenBuf, 0, spsLenBuf.length);
				videoWorkingPacket.addFragment(videoNALSizeFragment);
			}

			videoStartCodes = 0;
		}
		else if (videoInNALUnit)
		{
			videoPendingFragment.bytes = rtpBuffer;
			videoPendingFragment.offset = rtpOffset;
			videoPendingFragment.len = rtpLen;
			videoPendingFragment.start = 0;
		}

		// Scans this slice for 00 00 01. Each hit closes the current NAL at the position where the
		// start code begins, then opens a new one with its own size placeholder.
		for (int i = skip; i < rtpLen; i++)
		{
			// start code 0x000001
			if ((rtpBuffer[rtpOffset + i] & 0xFF) == 0)
			{
				if (i <= rtpLen - 3)
				{
					if ((rtpBuffer[rtpOffset + i + 1] & 0xFF) == 0 && (rtpBuffer[rtpOffset + i + 2] & 0xFF) == 1)
					{
						if (videoInNALUnit)
							closeVideoNALUnit(i);

						videoInNALUnit = true;

						// A start code ending exactly at the slice end leaves nothing to point at
						// yet, so state 3 makes the next slice become the pending fragment from
						// byte 0.
						if (i < rtpLen - 3)
						{
							videoPendingFragment.bytes = rtpBuffer;
							videoPendingFragment.offset = rtpOffset;
							videoPendingFragment.len = rtpLen;
							videoPendingFragment.start = i + 3;
						}
						else
						{
							videoStartCodes = 3;
						}

						byte[] spsLenBuf = new byte[4];
						videoNALSizeFragment = new RTPPacketFragment(spsLenBuf, 0, spsLenBuf.length);
						videoWorkingPacket.addFragment(videoNALSizeFragment);
					}
				}
				else if (i == rtpLen - 2 && (rtpBuffer[rtpOffset + i + 1] & 0xFF) == 0)
				{
					if (videoBufferPos + rtpLen == videoBufferSize)
					{

					}
					else
					{
						videoStartCodes = 2;
						break;
					}
				}
				else if (i == rtpLen - 1)
				{
					if (videoBufferPos + rtpLen == videoBufferSize)
					{

					}
					else
					{
						videoStartCodes = 1;
						break;
					}
				}

			}

		}

		// With no split start code pending, the open NAL's bytes up to this slice's end are
		// queued; in the last slice the unit is also closed so its size gets written.
		if (videoStartCodes == 0)
		{
			// close pending fragment
			if (videoPendingFragment.bytes != null)
			{
				int len = rtpLen - videoPendingFragment.start;
				int offset = videoPendingFragment.offset + videoPendingFragment.start;
				if (len > 0)
				{
					RTPPacketFragment fragment = new RTPPacketFragment(videoPendingFragment.bytes, offset, len);
					videoWorkingPacket.addFragment(fragment);
					videoNALSize += len;
				}
				videoPendingFragment.clear();
			}

			if (videoBufferPos + rtpLen == videoBufferSize)
				closeVideoNALUnit(0);
		}

		videoBufferPos += rtpLen;

		// The shown callers pass false, so video is flushed by handleRTPPacketInner at the next
		// PES start rather than here.
		if (videoBufferPos == videoBufferSize && flush)
			flushVideoBuffer(track);
	}

	private ITranscode getTranscode(RTPTrack track)
	{
		if (videoTranscode == null)
		{

		}
		return videoTranscode;
	}

	private void addToVideoBufferTranscode(RTPTrack track, byte[] rtpBuffer, int rtpOffset, int rtpLen)
	{
		addToVideoBufferTranscode(track, rtpBuffer, rtpOffset, rtpLen, false);
	}

	/**
	 * The MPEG-2 path hands each slice unchanged to the transcoder object returned by
	 * getTranscode.
	 */
	private void addToVideoBufferTranscode(RTPTrack track, byte[] rtpBuffer, int rtpOffset, int rtpLen, boolean flush)
	{
		getTranscode(track).addToVideoBuffer(track, rtpBuffer, rtpOffset, rtpLen, flush);
	}

	private void flushVideoBufferTranscode(RTPTrack track)
	{
		getTranscode(track).flushVideoBuffer(track);
	}

	/**
	 * When only a PTS is present it is stored as the DTS too. The transcoder gets videoDTS for
	 * both timestamp arguments, plus noTimestamps when the PES had neither.
	 */
	private void startVideoBufferTranscode(RTPTrack track, int packetLenCompensated, long pesPTS, long pesDTS)
	{
		if (pesDTS >= 0 || pesPTS >= 0)
			videoTC.set(pesDTS >= 0 ? pesDTS : pesPTS);

		boolean noTimestamps = false;
		if (pesDTS >= 0 && pesPTS >= 0)
		{
			videoPTS.set(pesPTS);
			videoDTS.set(pesDTS);
		}
		else if (pesPTS >= 0)
		{
			videoPTS.set(pesPTS);
			videoDTS.set(pesPTS);
		}
		else
		{
			noTimestamps = true;
		}

		getTranscode(track).startVideoBuffer(track, packetLenCompensated, videoDTS.get(), videoDTS.get(), noTimestamps);
	}

	private boolean debugDetails = false;
	private boolean debugPackets = false;

	/**
	 * rtcpEventHandler is registered with rtcpHandler in startup and uses this instance as its
	 * timecode provider.
	 */
	private RTPSequence seq = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * RTP timestamp of the latest RTP-wrapped packet; it stays -1 while the input is raw UDP
	 * transport stream.
	 */
	private long lastTimecode = -1;
	private long lastSeq = -1;

	/**
	 * Returns -1 until an RTP header has been seen and the RTCP handler reports time sync ready;
	 * after that, the last RTP timestamp is converted through the RTCP mapping.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1;
	}

	private boolean waitForEnd = true;
	private int waitForDropped = 0;

	/**
	 * PIDs are -1 until learned from the PAT or PMT. The filters come from the stream in startup,
	 * and a negative filter accepts any PID.
	 */
	private int networkPID = -1;
	private int programMapPID = -1;
	private int videoPID = -1;
	private int audioPID = -1;
	private int videoPIDFilter = -1;
	private int audioPIDFilter = -1;

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int size)
	{
	}

	/**
	 * Distinguishes raw transport stream from MPEG-TS over RTP. Raw input starts with 0x47; an
	 * RTP-wrapped packet of at least 200 bytes has 0x47 at byte 12, and bytes 4 to 7 of the RTP
	 * header hold its timestamp. The header check is repeated on every packet, and the log message
	 * appears only once.
	 */
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int size)
	{
		// check for 0x47 at offset and offset + 12, if the one at offset 12 exists, then change offset, size to that and ignore data at pos 0
		if (buffer[offset] != TS_SYNCBYTE)
		{
			if (size >= (TS_PACKETLEN + TS_RTPHEADER) && buffer[offset + TS_RTPHEADER] == TS_SYNCBYTE)
			{
				lastTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
				offset += TS_RTPHEADER;
				size -= TS_RTPHEADER;

				if (!reportedMPEGTSoverRTP)
				{
					WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.handleRTPPacket: MPEG-TS over RTP");
					reportedMPEGTSoverRTP = true;
				}					
			}
		}

		handleRTPPacketInner(addr, track, buffer, offset, size);
	}

	/**
	 * Accepts tracks whose sample type starts with "mpeg-ts" or "mp2t", ignoring case.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null || (!sampleType.toLowerCase().startsWith("mpeg-ts") && !sampleType.toLowerCase().startsWith("mp2t")))
			return false;

		return true;
	}

	/**
	 * Must run before the first packet: it reads the PID filters that the PMT parsing checks and
	 * hooks the RTCP listener.
	 */
	public void startup(RTPTrack track)
	{
		waitForEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream rtpStream = track.getRTPStream();
		audioPIDFilter = rtpStream.getMPEGTSAudioPID();
		videoPIDFilter = rtpStream.getMPEGTSVideoPID();
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * The audio working packet defaults to codec 10 and the video one to 7; the PMT later sets the
	 * codecs actually found. Property values fall back to the field initialisers.
	 */
	public void init(RTPContext connCtx, RTPDePacketizerItem info)
	{
		super.init(connCtx, info);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEGTS.init");

		this.audioWorkingPacket.setType(IVHost.CONTENTTYPE_AUDIO);
		this.audioWorkingPacket.setCodec(10);
		this.audioWorkingPacket.setFrameType(15);
		this.audioWorkingPacket.setDebugLog(debugLog);

		this.videoWorkingPacket.setType(IVHost.CONTENTTYPE_VIDEO);
		this.videoWorkingPacket.setCodec(7);
		this.videoWorkingPacket.setDebugLog(debugLog);

		this.audioIsAligned = properties.getPropertyBoolean("audioIsAligned", audioIsAligned);
		this.adjustBFrameTimecodes = properties.getPropertyBoolean("adjustBFrameTimecodes", adjustBFrameTimecodes);
		this.scte35ProcessingEnable = properties.getPropertyBoolean("scte35ProcessingEnable", scte35ProcessingEnable);

		if (!this.audioIsAligned)
			WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.init: audioIsAligned: " + audioIsAligned);

		if (this.adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info("RTPDePacketizerMPEGTS.init: adjustBFrameTimecodes: " + adjustBFrameTimecodes);
	}

	private int lastContinuity = -1;

	// Transport Stream
	private RTPTrack audioRTPtrack = null;
	private RTPTrack videoRTPtrack = null;
	private boolean videoTrackIsMPEG2 = false;

	private int audioCodec = -1;
	/**
	 * -1 means no audio PES is open; otherwise it is the payload size expected from the PES
	 * header.
	 */
	private int audioBufferSize = -1;
	private int audioBufferPos = 0;
	private boolean audioFirstPacket = true;
	/**
	 * Constructed with 33, the bit width of PTS and DTS values.
	 */
	private RolloverLong audioTC = new RolloverLong(33);
	private RTPPacket audioWorkingPacket = new RTPPacket();
	private int audioBytesToSkip = 0;

	private int audioCodecStreamRate = -1;
	private int audioCodecChannels = -1;
	private boolean audioSendCodeConfig = false;

	/**
	 * 0 means not yet decided for this PES, 1 means buffer and split at flush, and -1 means a
	 * single frame streamed as fragments; it is reset on each PES start and flush.
	 */
	private int audioIsMultiplePerPacket = 0;
	private boolean audioIsAligned = true;
	/**
	 * Byte copy of the PES, used when frames must be split or audio is unaligned; it is null while
	 * the payload is only referenced through fragments.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Unconsumed tail of the previous unaligned flush, placed in front of the next PES's bytes.
	 */
	private byte[] audioBufferLeftover = null;
	/**
	 * Largest frame size emitted so far; it limits how large a leftover tail may be kept.
	 */
	private int audioBufferMaxSize = -1;

	private boolean reportedMPEGTSoverRTP = false;

	private int videoCodec = -1;
	private int videoBufferSize = -1;
	private int videoBufferPos = 0;
	private boolean videoFirstPacket = true;
	private RolloverLong videoTC = new RolloverLong(33);
	private RolloverLong videoPTS = new RolloverLong(33);
	private boolean isVideoPTS = false;
	private RolloverLong videoDTS = new RolloverLong(33);
	private boolean isVideoDTS = false;
	
	private RTPPacket videoWorkingPacket = new RTPPacket();
	/**
	 * Split start-code state between slices; see addToVideoBuffer for the values 1, 2 and 3.
	 */
	private int videoStartCodes = 0;
	/**
	 * The slice holding the open NAL unit's latest bytes; start is where the unit's data begins
	 * within that slice.
	 */
	private PendingFragment videoPendingFragment = new PendingFragment();
	/**
	 * 4-byte length placeholder of the open NAL unit, filled in by closeVideoNALUnit.
	 */
	private RTPPacketFragment videoNALSizeFragment = null;
	private int videoNALSize = 0;
	private boolean videoInNALUnit = false;

	/**
	 * Every PID seen in a PMT entry; used only so that each PID is logged once.
	 */
	private List<Integer> pids = new ArrayList<Integer>();

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int start = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			start = 0;
		}
	}

	/**
	 * Slices recorded while the video PES length is unknown; videoTempChunkLen is their total
	 * size.
	 */
	private List<TempChunk> videoTempChunks = new ArrayList<TempChunk>();
	private int videoTempChunkLen = 0;
	private ITranscode videoTranscode = null;

	private int lastSyncPtr = -1;
	private byte[] lastSyncBuffer = null;
	private int lastSyncOffset = 0;

	private long debugLastVideoTC = -1;
	private long debugLastAudioTC = -1;

	private boolean adjustBFrameTimecodes = false;
	/**
	 * The packet held back one frame for B-frame timecode correction; lastAdjustBFrameTimecode is
	 * the highest timecode written so far.
	 */
	private RTPPacket videoAdjustBFramePacket = null;
	private long lastAdjustBFrameTimecode = -1;

	private boolean scte35ProcessingEnable = false;
	private RolloverLong scte35TC = new RolloverLong(33);
	private byte[] scte35Buffer = null;
	private int scte35BufferSize = -1;
	private int scte35BufferPos = 0;
	/**
	 * The first SCTE-35 PID found in a PMT; -1 until then.
	 */
	private int scte35PID =  -1;

	/**
	 * Rate-limits the per-packet warnings so a damaged stream does not flood the log.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * Allocated on first MP3 use and reused for every header parse.
	 */
	private MP3HeaderData mp3HeaderData = null;
	private byte[] mp3HeaderBuffer = null;

	public static long debugTSOffset = 0;
}
