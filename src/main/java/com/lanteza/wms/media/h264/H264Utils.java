/*
 * Parses H.264 avcC decoder configuration records. breakApartAVCC walks the length-prefixed SPS
 * and PPS lists and copies out the units. decodeAVCC finds the first SPS and hands it to
 * decodeSPS. decodeSPS strips emulation-prevention bytes, then reads fixed-width and Exp-Golomb
 * fields through BitReader until it can compute the cropped frame size. Truncated or malformed
 * input gives null rather than an exception.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;

public class H264Utils
{
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		if (avcc == null || len < 7 || offset + len > avcc.length)
			return null;
		int end = offset + len;
		// Bytes 0 to 4 are header fields, and the low 5 bits of byte 5 count the SPS entries.
		int pos = offset + 5;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int spsCount = avcc[pos++] & 0x1F;
		for (int i = 0; i < spsCount; i++)
		{
			if (pos + 2 > end)
				return null;
			// Each entry carries a 16-bit big-endian length prefix.
			int size = ((avcc[pos] & 0xFF) << 8) | (avcc[pos + 1] & 0xFF);
			pos += 2;
			if (pos + size > end)
				return null;
			byte[] sps = new byte[size];
			System.arraycopy(avcc, pos, sps, 0, size);
			pos += size;
			// Only the first SPS is kept, and any further ones are skipped.
			if (parts.sps == null)
				parts.sps = sps;
		}
		// A record that ends right after the SPS list still succeeds, with no PPS.
		if (pos >= end)
			return parts.sps == null ? null : parts;
		int ppsCount = avcc[pos++] & 0xFF;
		for (int i = 0; i < ppsCount; i++)
		{
			// A truncated PPS ends the loop but keeps the PPS units read so far, whereas a
			// truncated SPS fails the whole parse.
			if (pos + 2 > end)
				break;
			int size = ((avcc[pos] & 0xFF) << 8) | (avcc[pos + 1] & 0xFF);
			pos += 2;
			if (pos + size > end)
				break;
			byte[] pps = new byte[size];
			System.arraycopy(avcc, pos, pps, 0, size);
			pos += size;
			parts.ppss.add(pps);
		}
		return parts.sps == null ? null : parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return decodeAVCC(avcc, 0);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		// Needs at least one SPS and its 2-byte length at bytes 6 and 7.
		if (avcc == null || avcc.length < offset + 8 || (avcc[offset + 5] & 0x1F) == 0)
			return null;
		int spsLen = ((avcc[offset + 6] & 0xFF) << 8) | (avcc[offset + 7] & 0xFF);
		// Fewer than 4 bytes cannot hold the NAL header, profile, constraint flags and level.
		if (spsLen < 4 || offset + 8 + spsLen > avcc.length)
			return null;
		return decodeSPS(avcc, offset + 8, spsLen);
	}

	private static H264CodecConfigInfo decodeSPS(byte[] sps, int offset, int spsLen)
	{
		byte[] rbsp = new byte[spsLen];
		int len = 0;
		int zeros = 0;
		// Starts after the 1-byte NAL header. A 0x03 after two zero bytes is an
		// emulation-prevention byte and is dropped, so 00 00 03 01 becomes 00 00 01.
		for (int i = offset + 1; i < offset + spsLen; i++)
		{
			int b = sps[i] & 0xFF;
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
			info.profileIDC = reader.getInt(8);
			// Skips the constraint flags byte.
			reader.getInt(8);
			info.levelIDC = reader.getInt(8);
			// Skips seq_parameter_set_id.
			reader.getUE();
			int chromaFormat = 1;
			int p = info.profileIDC;
			// High profiles carry chroma format, bit depths and scaling matrices before the fields
			// common to all profiles.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				chromaFormat = reader.getUE();
				// 4:4:4 with separate colour planes crops like monochrome, so it is treated as
				// chroma format 0.
				if (chromaFormat == 3 && reader.getInt(1) == 1)
					chromaFormat = 0;
				reader.getUE();
				reader.getUE();
				reader.getInt(1);
				// Scaling lists are read only to move past their bits: 8 lists, or 12 for 4:4:4,
				// with 16 entries in the first 6 and 64 in the rest.
				if (reader.getInt(1) == 1)
				{
					int count = chromaFormat == 3 ? 12 : 8;
					for (int i = 0; i < count; i++)
					{
						if (reader.getInt(1) == 0)
							continue;
						int size = i < 6 ? 16 : 64;
						int last = 8;
						int next = 8;
						for (int j = 0; j < size; j++)
						{
							// Once a delta makes next 0, the remaining entries are not coded and
							// no more bits are read.
							if (next != 0)
								next = (last + reader.getSE() + 256) % 256;
							last = next == 0 ? last : next;
						}
					}
				}
			}
			// Skips log2_max_frame_num; the picture order count type then decides which fields
			// follow, and type 2 has none.
			reader.getUE();
			int pocType = reader.getUE();
			if (pocType == 0)
				reader.getUE();
			else if (pocType == 1)
			{
				reader.getInt(1);
				reader.getSE();
				reader.getSE();
				int n = reader.getUE();
				for (int i = 0; i < n; i++)
					reader.getSE();
			}
			// Skips max_num_ref_frames and the frame-num gaps flag.
			reader.getUE();
			reader.getInt(1);
			// Width is in macroblocks and height in map units, both coded minus one.
			int widthMbs = reader.getUE() + 1;
			int heightMapUnits = reader.getUE() + 1;
			int frameMbsOnly = reader.getInt(1);
			// mb_adaptive_frame_field_flag is present only when field coding is allowed.
			if (frameMbsOnly == 0)
				reader.getInt(1);
			reader.getInt(1);
			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (reader.getInt(1) == 1)
			{
				cropLeft = reader.getUE();
				cropRight = reader.getUE();
				cropTop = reader.getUE();
				cropBottom = reader.getUE();
			}
			// Crop offsets count chroma samples: 2 horizontally for 4:2:0 and 4:2:2, 2 vertically
			// for 4:2:0, and the vertical unit doubles when field coding is allowed.
			int cropUnitX = (chromaFormat == 1 || chromaFormat == 2) ? 2 : 1;
			int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
			info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
			// Worked example: 120 by 68 macroblocks, frame-only 4:2:0, cropBottom 4 gives 120*16 =
			// 1920 wide and 68*16 - 2*4 = 1080 high.
			info.height = (2 - frameMbsOnly) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
			return info;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}
}
