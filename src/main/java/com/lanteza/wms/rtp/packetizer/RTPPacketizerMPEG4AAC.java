/*
 * Turns FLV-style AAC audio packets into RTP using the mpeg4-generic AAC-hbr format, one access
 * unit per RTP packet. Codec configuration packets update the cached AudioSpecificConfig, sample
 * rate and channel count. These values set the RTP clock rate and the SDP rtpmap and config
 * values.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerBase
{
	private static final int[] SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	private byte[] config = null;
	private int sampleRate = 44100;
	private int channels = 2;

	/**
	 * Accepts only an AAC sequence header, where the high nibble of the first byte is 10 (FLV AAC)
	 * and the second byte is 0. It strips these two bytes, leaving the AudioSpecificConfig.
	 */
	private byte[] getConfig(AMFPacket codecConfig)
	{
		if (codecConfig == null || codecConfig.getSize() < 4 || (codecConfig.getFirstByte() >> 4) != 10 || codecConfig.getSecondByte() != 0)
			return null;
		byte[] ret = new byte[codecConfig.getSize() - 2];
		System.arraycopy(codecConfig.getData(), 2, ret, 0, ret.length);
		return ret;
	}

	private void setConfig(byte[] audioSpecificConfig)
	{
		if (audioSpecificConfig == null || audioSpecificConfig.length < 2)
			return;
		config = audioSpecificConfig;
		// The 4-bit sampling index spans the low three bits of byte 0 and the top bit of byte 1.
		// For example, bytes 0x12 0x10 give index 4, which is 44100 Hz, and 2 channels. Indices 13
		// to 15 keep the previous rate.
		int rateIndex = ((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01);
		if (rateIndex < SAMPLERATES.length)
			sampleRate = SAMPLERATES[rateIndex];
		channels = (config[1] >> 3) & 0x0f;
	}

	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfig)
	{
		byte[] audioSpecificConfig = getConfig(codecConfig);
		if (audioSpecificConfig == null)
			return;
		setConfig(audioSpecificConfig);
		track.setCodecConfig(audioSpecificConfig);
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfig, int sdpLocation, int timescale)
	{
		// Refreshes from the supplied config when it is valid and otherwise keeps earlier values.
		// If no config was ever seen, the defaults of 44100 Hz and 2 channels apply and config is
		// left out of fmtp.
		setConfig(getConfig(codecConfig));
		String sdpStr = "a=rtpmap:" + payloadType + " mpeg4-generic/" + sampleRate + "/" + channels + "\r\n";
		sdpStr += "a=fmtp:" + payloadType + " profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3";
		if (config != null)
			sdpStr += ";config=" + BufferUtils.encodeHexString(config);
		sdpStr += "\r\n";
		return new RTPDescribeInfo(payloadType + "", sampleRate, channels, sdpStr);
	}

	public int handlePacket(RTPTrack track, AMFPacket packet, int sequence, List<byte[]> rtpPackets)
	{
		int size = packet.getSize();
		if (packet.getType() != IVHost.CONTENTTYPE_AUDIO || size < 2 || (packet.getFirstByte() >> 4) != 10)
			return sequence;
		if (packet.getSecondByte() == 0)
		{
			setConfig(getConfig(packet));
			return sequence;
		}
		int frameLen = size - 2;
		// Sends only raw AAC frames (second byte 1); the limit 0x1fff is the largest size the
		// 13-bit sizelength field can hold.
		if (packet.getSecondByte() != 1 || frameLen <= 0 || frameLen > 0x1fff)
			return sequence;
		// The marker is set because each packet carries one complete frame; the sample rate serves
		// as the RTP clock.
		byte[] buf = createRTPPacket(4 + frameLen, sequence, toRTPTime(packet.getAbsTimecode(), sampleRate), true);
		// AU-headers-length of 16 bits, big-endian, meaning one 2-byte AU header follows.
		buf[RTPHEADERSIZE] = 0x00;
		buf[RTPHEADERSIZE + 1] = 0x10;
		// Places the 13-bit frame size above a 3-bit index of 0, e.g. 300 bytes gives 2400
		// (0x0960).
		BufferUtils.intToByteArray(frameLen << 3, buf, RTPHEADERSIZE + 2, 2);
		System.arraycopy(packet.getData(), 2, buf, RTPHEADERSIZE + 4, frameLen);
		rtpPackets.add(buf);
		return (sequence + 1) & 0xffff;
	}
}
