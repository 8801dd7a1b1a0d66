package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;

public class QTWriterContextTrackCodecConfig
{
	private static final int[] AACSAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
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
		this.h264CodecConfigInfo = decodeAVCC(h264CodecConfig);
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
		BitReader reader = new BitReader(aacCodecConfig, 0, aacCodecConfig.length);
		int objectType = reader.bits(5);
		if (objectType == 31)
			reader.bits(6);
		int index = reader.bits(4);
		if (index == 15)
			audioSampleRate = reader.bits(24);
		else if (index < AACSAMPLERATES.length)
			audioSampleRate = AACSAMPLERATES[index];
		audioChannelCount = reader.bits(4);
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
		if (mp3Frame.length < 4 || (mp3Frame[0] & 0xFF) != 0xFF || (mp3Frame[1] & 0xE0) != 0xE0)
			return;
		int version = (mp3Frame[1] >> 3) & 0x03;
		int rateIndex = (mp3Frame[2] >> 2) & 0x03;
		int channelMode = (mp3Frame[3] >> 6) & 0x03;
		if (rateIndex < 3)
			audioSampleRate = MP3SAMPLERATES[version][rateIndex];
		audioChannelCount = channelMode == 3 ? 1 : 2;
	}

	private static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		if (avcc == null || avcc.length < 8 || (avcc[5] & 0x1F) == 0)
			return null;
		int spsLen = ((avcc[6] & 0xFF) << 8) | (avcc[7] & 0xFF);
		if (spsLen < 4 || 8 + spsLen > avcc.length)
			return null;

		byte[] rbsp = new byte[spsLen];
		int len = 0;
		int zeros = 0;
		for (int i = 9; i < 8 + spsLen; i++)
		{
			int b = avcc[i] & 0xFF;
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			rbsp[len++] = (byte) b;
		}

		try
		{
			H264CodecConfigInfo info = new H264CodecConfigInfo();
			BitReader reader = new BitReader(rbsp, 0, len);
			info.profileIDC = reader.bits(8);
			reader.bits(8);
			info.levelIDC = reader.bits(8);
			reader.ue();
			int chromaFormat = 1;
			int p = info.profileIDC;
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				chromaFormat = reader.ue();
				if (chromaFormat == 3 && reader.bits(1) == 1)
					chromaFormat = 0;
				reader.ue();
				reader.ue();
				reader.bits(1);
				if (reader.bits(1) == 1)
				{
					int count = chromaFormat == 3 ? 12 : 8;
					for (int i = 0; i < count; i++)
					{
						if (reader.bits(1) == 0)
							continue;
						int size = i < 6 ? 16 : 64;
						int last = 8;
						int next = 8;
						for (int j = 0; j < size; j++)
						{
							if (next != 0)
								next = (last + reader.se() + 256) % 256;
							last = next == 0 ? last : next;
						}
					}
				}
			}
			reader.ue();
			int pocType = reader.ue();
			if (pocType == 0)
				reader.ue();
			else if (pocType == 1)
			{
				reader.bits(1);
				reader.se();
				reader.se();
				int n = reader.ue();
				for (int i = 0; i < n; i++)
					reader.se();
			}
			reader.ue();
			reader.bits(1);
			int widthMbs = reader.ue() + 1;
			int heightMapUnits = reader.ue() + 1;
			int frameMbsOnly = reader.bits(1);
			if (frameMbsOnly == 0)
				reader.bits(1);
			reader.bits(1);
			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (reader.bits(1) == 1)
			{
				cropLeft = reader.ue();
				cropRight = reader.ue();
				cropTop = reader.ue();
				cropBottom = reader.ue();
			}
			int cropUnitX = (chromaFormat == 1 || chromaFormat == 2) ? 2 : 1;
			int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
			info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
			info.height = (2 - frameMbsOnly) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
			return info;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	private static class BitReader
	{
		private byte[] data;
		private int bitPos;
		private int bitEnd;

		BitReader(byte[] data, int offset, int len)
		{
			this.data = data;
			this.bitPos = offset * 8;
			this.bitEnd = (offset + len) * 8;
		}

		int bits(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				if (bitPos >= bitEnd)
					throw new IndexOutOfBoundsException("end of data");
				value = (value << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
				bitPos++;
			}
			return value;
		}

		int ue()
		{
			int zeros = 0;
			while (bits(1) == 0)
				zeros++;
			return ((1 << zeros) - 1) + bits(zeros);
		}

		int se()
		{
			int v = ue();
			return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
		}
	}
}
