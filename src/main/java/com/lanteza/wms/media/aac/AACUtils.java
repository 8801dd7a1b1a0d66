/*
 * Reads and writes AAC stream metadata. decodeFrame parses a 7-byte ADTS header into an AACFrame.
 * decodeAACCodecConfig reads an AudioSpecificConfig bit by bit through BitReader.
 * encodeAACCodecConfig writes the two-byte short form back. The decoders return null on short
 * buffers or invalid fields instead of throwing.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;

public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index; the table has 13 entries, so indices 13 to 15
	 * have no rate here.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	private static final String[] PROFILE_NAMES = {"NULL", "Main", "LC", "SSR", "LTP", "SBR", "Scalable", "TwinVQ", "CELP", "HVXC"};

	public static String profileObjectTypeToString(int objectType)
	{
		// Object type 29, Parametric Stereo, lies outside the name table and is handled first.
		if (objectType == 29)
			return "PS";
		if (objectType >= 0 && objectType < PROFILE_NAMES.length)
			return PROFILE_NAMES[objectType];
		return "Unknown["+objectType+"]";
	}

	private static int sampleRateFromIndex(int rateIndex)
	{
		return rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length ? AAC_SAMPLERATES[rateIndex] : 0;
	}

	public static AACFrame decodeFrame(byte[] buffer, int offset)
	{
		if (buffer == null || offset < 0 || offset + 7 > buffer.length)
			return null;
		// Requires the 12-bit sync word 0xFFF and layer bits of zero; the mask 0xF6 ignores the
		// version bit and the protection-absent bit.
		if ((buffer[offset] & 0xFF) != 0xFF || (buffer[offset + 1] & 0xF6) != 0xF0)
			return null;
		boolean errorBitsAbsent = (buffer[offset + 1] & 0x01) == 1;
		// ADTS stores the object type minus one, which is why profile + 1 is passed below.
		int profile = (buffer[offset + 2] >> 6) & 0x03;
		int rateIndex = (buffer[offset + 2] >> 2) & 0x0F;
		int channelIndex = ((buffer[offset + 2] & 0x01) << 2) | ((buffer[offset + 3] >> 6) & 0x03);
		// The 13-bit frame length spans bytes 3 to 5 and includes the header itself.
		int size = ((buffer[offset + 3] & 0x03) << 11) | ((buffer[offset + 4] & 0xFF) << 3) | ((buffer[offset + 5] >> 5) & 0x07);
		// Raw data blocks are stored minus one at 1024 samples each, so a stored 1 gives 2048
		// samples.
		int blocks = (buffer[offset + 6] & 0x03) + 1;
		// The header alone takes 7 bytes, or 9 with a CRC, so any shorter length is rejected.
		if (rateIndex >= AAC_SAMPLERATES.length || size < (errorBitsAbsent ? 7 : 9))
			return null;
		return new AACFrame(size, errorBitsAbsent, profile + 1, rateIndex, AAC_SAMPLERATES[rateIndex], channelIndex, blocks * 1024);
	}

	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		// Returns false for any header that fails to decode.
		AACFrame frame = decodeFrame(buffer, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		int objectType = frame.getProfileObjectType();
		// Short form: 5 bits object type, 4 bits rate index, 4 bits channel configuration, then
		// zeros. For example, LC (2), index 4 and 2 channels give 0x12 0x10.
		buffer[offset] = (byte)((objectType << 3) | ((frame.getRateIndex() >> 1) & 0x07));
		buffer[offset + 1] = (byte)(((frame.getRateIndex() & 0x01) << 7) | ((frame.getChannelIndex() & 0x0F) << 3));
	}

	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		if (buffer == null || offset < 0 || offset + 2 > buffer.length)
			return null;
		try
		{
			BitReader reader = new BitReader(buffer, offset, buffer.length - offset);
			int objectType = reader.getInt(5);
			// Object type 31 is an escape, and the real type is 32 plus the next 6 bits.
			if (objectType == 31)
				objectType = 32 + reader.getInt(6);
			int rateIndex = reader.getInt(4);
			// Index 15 means an explicit 24-bit sample rate follows in place of a table entry.
			int sampleRate = rateIndex == 15 ? reader.getInt(24) : sampleRateFromIndex(rateIndex);
			int channelIndex = reader.getInt(4);
			int sampleCount = 1024;
			// For these object types the first GASpecificConfig bit, frameLengthFlag, selects
			// 960-sample frames.
			if (objectType == 1 || objectType == 2 || objectType == 3 || objectType == 4 || objectType == 6 || objectType == 7)
				sampleCount = reader.getInt(1) == 1 ? 960 : 1024;
			// Size is 0 because a codec config describes the stream, not one frame.
			return new AACFrame(0, true, objectType, rateIndex, sampleRate, channelIndex, sampleCount);
		}
		catch (IndexOutOfBoundsException e)
		{
			// A read that runs past the data and throws IndexOutOfBoundsException is reported as
			// null.
			return null;
		}
	}
}
