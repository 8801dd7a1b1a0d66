/*
 * Holds one track's codec setup, either as caller-supplied preformatted bytes or as an H.264 or
 * AAC configuration record. The setters decode these once into the video size or the audio rate
 * and channel count. MP3 tracks fill the audio fields from a frame header instead.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

public class QTWriterContextTrackCodecConfig
{
	/**
	 * The frame's two version bits pick the row and its two rate bits pick the column; row 1 holds
	 * only zeros.
	 */
	private static final int[][] MP3SAMPLERATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

	private byte[] bytes = null;
	private byte[] h264CodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private byte[] aacCodecConfig = null;
	private int audioSampleRate = 0;
	private int audioChannelCount = 0;

	public QTWriterContextTrackCodecConfig()
	{
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		this.h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public int getVideoWidth()
	{
		return h264CodecConfigInfo == null ? 0 : h264CodecConfigInfo.width;
	}

	public int getVideoHeight()
	{
		return h264CodecConfigInfo == null ? 0 : h264CodecConfigInfo.height;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		AACFrame frame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		// If decoding fails, the raw bytes stay stored but the rate and channel count keep their
		// earlier values.
		if (frame == null)
			return;
		audioSampleRate = frame.getSampleRate();
		audioChannelCount = frame.getChannelIndex();
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
	{
		// The frame needs four bytes and the eleven set sync bits; anything else leaves both audio
		// fields as they were.
		if (mp3Frame.length < 4 || (mp3Frame[0] & 0xFF) != 0xFF || (mp3Frame[1] & 0xE0) != 0xE0)
			return;
		int version = (mp3Frame[1] >> 3) & 0x03;
		int rateIndex = (mp3Frame[2] >> 2) & 0x03;
		int channelMode = (mp3Frame[3] >> 6) & 0x03;
		// Rate index 3 matches no column, so the rate stays unchanged while the channel count is
		// still set. Bytes FF FB 90 44 give version 3, rate index 0 and mode 1: 44100 Hz and 2
		// channels.
		if (rateIndex < 3)
			audioSampleRate = MP3SAMPLERATES[version][rateIndex];
		audioChannelCount = channelMode == 3 ? 1 : 2;
	}
}
