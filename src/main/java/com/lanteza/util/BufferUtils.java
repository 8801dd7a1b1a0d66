/*
 * Converts between byte arrays and integers, UTF-8 strings and hex text. Every integer read goes
 * through byteArrayToLong and every integer write goes through longToByteArray, so the int
 * variants only narrow or widen around those two.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

/**
 * Multi-byte values are big-endian (most significant byte first) unless a littleEndian flag says
 * otherwise.
 */
public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	/**
	 * Reads up to 8 bytes and then keeps only the low 32 bits, so bytes ff ff ff fe with len 4
	 * give -2.
	 */
	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	/**
	 * Each step shifts the value left and adds the next byte; littleEndian walks from the last
	 * byte back, so bytes 01 02 give 0x0102 big-endian or 0x0201 little-endian. A len above 8
	 * shifts the earliest bytes out, and len 0 gives 0.
	 */
	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			value = (value << 8) | (b[index] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		intToByteArray(value, b, 0, len);
		return b;
	}

	/**
	 * The int is sign-extended when it widens to long, so -1 written with len 8 fills all eight
	 * bytes with ff.
	 */
	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len);
	}

	public static byte[] longToByteArray(long value)
	{
		byte[] b = new byte[8];
		longToByteArray(value, b, 0, 8);
		return b;
	}

	/**
	 * Fills from the last byte backward with the low 8 bits of the value; bits beyond len bytes
	 * are dropped, so 0x1234 with len 1 stores only 34.
	 */
	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			b[offset + i] = (byte)value;
			value >>= 8;
		}
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	/**
	 * Malformed UTF-8 sequences become the Unicode replacement character instead of throwing.
	 */
	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		return new String(b, offset, len, StandardCharsets.UTF_8);
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	/**
	 * Writes two lowercase digits per byte, high nibble first, so 0xAB gives "ab"; masking with
	 * 0x0f after the shift discards the sign bits of negative bytes.
	 */
	public static String encodeHexString(byte[] b, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			ret.append(HEX[(b[i] >> 4) & 0x0f]);
			ret.append(HEX[b[i] & 0x0f]);
		}
		return ret.toString();
	}

	/**
	 * Returns null for a null string, an odd number of digits or a character that is not a hex
	 * digit.
	 */
	public static byte[] decodeHexString(String str)
	{
		// Character.digit accepts either case, so "AB" and "ab" both decode to 0xAB.
		if (str == null || str.length() % 2 != 0)
			return null;
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			int hi = Character.digit(str.charAt(i * 2), 16);
			int lo = Character.digit(str.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			b[i] = (byte)((hi << 4) | lo);
		}
		return b;
	}
}
