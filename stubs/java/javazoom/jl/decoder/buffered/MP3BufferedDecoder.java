// Stand-in for the buffered JLayer MP3 decoder (not served by any registry): MPEG audio frame header sync and parsing on JLayer's public tables.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	public static int syncHeader(byte syncmode, byte[] buffer, MP3HeaderData data)
	{
		int header = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		if (((header >>> 19) & 0x03) == 1 || ((header >>> 17) & 0x03) == 0 || ((header >>> 12) & 0x0F) == 15 || ((header >>> 10) & 0x03) == 3)
			return 0;
		if (syncmode == STRICT_SYNC && data.syncHeader != 0 && (header & 0xFFFE0C00) != (data.syncHeader & 0xFFFE0C00))
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData data)
	{
		int versionBits = (header >>> 19) & 0x03;
		data.version = versionBits == 3 ? Header.MPEG1 : (versionBits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF);
		data.layer = 4 - ((header >>> 17) & 0x03);
		data.protectionBit = (header >>> 16) & 0x01;
		data.bitrateIndex = (header >>> 12) & 0x0F;
		data.sampleFrequency = (header >>> 10) & 0x03;
		data.paddingBit = (header >>> 9) & 0x01;
		data.mode = (header >>> 6) & 0x03;
		if (syncmode == INITIAL_SYNC)
			data.syncHeader = header;
	}

	public static int frequency(MP3HeaderData data)
	{
		return Header.frequencies[data.version][data.sampleFrequency];
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.layer == 1)
			return 384;
		if (data.layer == 3 && data.version != Header.MPEG1)
			return 576;
		return 1152;
	}

	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = Header.bitrates[data.version][data.layer - 1][data.bitrateIndex];
		int frequency = frequency(data);
		int framesize;
		if (data.layer == 1)
			framesize = ((12 * bitrate) / frequency + data.paddingBit) * 4;
		else
			framesize = (samples_per_frame(data) / 8 * bitrate) / frequency + data.paddingBit;
		return framesize - 4;
	}
}
