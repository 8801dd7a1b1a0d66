/*
 * Turns FLV-style AVC video into RTP per RFC 3984 packetization mode 1. NAL units that fit go out
 * as single-NAL packets, and larger ones are split into FU-A fragments. The cached avcC record,
 * updated from sequence headers, supplies the NAL length size used to walk frames, plus the
 * profile-level-id and sprop-parameter-sets for the SDP.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerBase
{
	public static final int TIMESCALE = 90000;

	private int nalLengthSize = 4;
	private byte[] avcc = null;

	public RTPPacketizerRFC3984H264()
	{
		this.payloadType = 97;
	}

	private byte[] getAVCC(AMFPacket codecConfig)
	{
		// Accepts only an AVC sequence header (codec id 7, packet type 0) and strips the 5-byte
		// FLV video tag header, leaving the avcC record.
		if (codecConfig == null || codecConfig.getSize() <= 5 || (codecConfig.getFirstByte() & 0x0f) != 7 || codecConfig.getSecondByte() != 0)
			return null;
		byte[] ret = new byte[codecConfig.getSize() - 5];
		System.arraycopy(codecConfig.getData(), 5, ret, 0, ret.length);
		return ret;
	}

	private void setAVCC(byte[] config)
	{
		if (config == null || config.length < 7)
			return;
		avcc = config;
		// The low two bits of avcC byte 4 give the NAL length size minus one, e.g. 0xFF gives 4;
		// records shorter than 7 bytes are ignored.
		nalLengthSize = (config[4] & 0x03) + 1;
	}

	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfig)
	{
		byte[] config = getAVCC(codecConfig);
		if (config == null)
			return;
		setAVCC(config);
		track.setCodecConfig(config);
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfig, int sdpLocation, int timescale)
	{
		byte[] config = getAVCC(codecConfig);
		// Falls back to the cached record when the supplied packet is not a valid sequence header;
		// with neither, the fmtp line carries only packetization-mode.
		if (config == null)
			config = avcc;
		String fmtp = "packetization-mode=1";
		if (config != null && config.length >= 7)
		{
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 0, config.length);
			// Bytes 1 to 3 of avcC hold the profile, compatibility and level, and are hex-encoded
			// as profile-level-id.
			fmtp += ";profile-level-id=" + BufferUtils.encodeHexString(config, 1, 3);
			if (parts != null)
				fmtp += ";sprop-parameter-sets=" + parts.getSpropParameterSetsStr();
		}
		String sdpStr = "a=rtpmap:" + payloadType + " H264/" + TIMESCALE + "\r\n" + "a=fmtp:" + payloadType + " " + fmtp + "\r\n";
		return new RTPDescribeInfo(payloadType + "", TIMESCALE, 0, sdpStr);
	}

	public int handlePacket(RTPTrack track, AMFPacket packet, int sequence, List<byte[]> rtpPackets)
	{
		int size = packet.getSize();
		if (packet.getType() != IVHost.CONTENTTYPE_VIDEO || size < 5 || (packet.getFirstByte() & 0x0f) != 7)
			return sequence;
		byte[] data = packet.getData();
		if (packet.getSecondByte() == 0)
		{
			setAVCC(getAVCC(packet));
			return sequence;
		}
		if (packet.getSecondByte() != 1)
			return sequence;

		// The composition time offset is a signed 24-bit field, and the shifts sign-extend it,
		// e.g. 0xFFFFFF gives -1. Adding it makes the RTP timestamp the presentation time.
		int cts = (BufferUtils.byteArrayToInt(data, 2, 3) << 8) >> 8;
		long rtpTime = toRTPTime(packet.getAbsTimecode() + cts, TIMESCALE);

		List<int[]> nals = new ArrayList<int[]>();
		int pos = 5;
		// Walks the length-prefixed NAL units; a zero or overrunning length ends the walk and
		// drops the rest of the frame.
		while (pos + nalLengthSize <= size)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, nalLengthSize);
			pos += nalLengthSize;
			if (len <= 0 || pos + len > size)
				break;
			nals.add(new int[] { pos, len });
			pos += len;
		}

		int maxPayload = MAXPACKETSIZE - RTPHEADERSIZE;
		for (int n = 0; n < nals.size(); n++)
		{
			int off = nals.get(n)[0];
			int len = nals.get(n)[1];
			// The marker goes on the final packet of the access unit: the last NAL, or that NAL's
			// last fragment.
			boolean lastNAL = n == nals.size() - 1;
			if (len <= maxPayload)
			{
				byte[] buf = createRTPPacket(len, sequence++, rtpTime, lastNAL);
				System.arraycopy(data, off, buf, RTPHEADERSIZE, len);
				rtpPackets.add(buf);
				continue;
			}
			// FU-A: the original header byte is not copied. Its NRI bits go into the FU indicator
			// with type 28, and its type goes into the FU header with the start and end flags.
			// Each fragment carries up to 1386 bytes, e.g. a 3000-byte NAL gives 1386, 1386 and
			// 227.
			int nalHeader = data[off] & 0xff;
			int fragPos = off + 1;
			int fragEnd = off + len;
			boolean isStart = true;
			while (fragPos < fragEnd)
			{
				int fragLen = Math.min(maxPayload - 2, fragEnd - fragPos);
				boolean isEnd = fragPos + fragLen >= fragEnd;
				byte[] buf = createRTPPacket(fragLen + 2, sequence++, rtpTime, isEnd && lastNAL);
				buf[RTPHEADERSIZE] = (byte)((nalHeader & 0xe0) | 28);
				buf[RTPHEADERSIZE + 1] = (byte)((isStart ? 0x80 : 0x00) | (isEnd ? 0x40 : 0x00) | (nalHeader & 0x1f));
				System.arraycopy(data, fragPos, buf, RTPHEADERSIZE + 2, fragLen);
				rtpPackets.add(buf);
				fragPos += fragLen;
				isStart = false;
			}
		}
		// sequence can pass 0xffff inside the loop; createRTPPacket masks each value it writes,
		// and the returned value is masked here.
		return sequence & 0xffff;
	}
}
