/*
 * Renders byte ranges as lowercase two-digit hex for log output.
 */
package com.lanteza.util;

public class DebugUtils
{
	public static String formatBytes(byte[] data)
	{
		return formatBytes(data, 0, data.length);
	}

	/**
	 * Separates bytes with spaces and starts a new line before every 16th byte, so 20 bytes give
	 * one row of 16 and one row of 4.
	 */
	public static String formatBytes(byte[] data, int offset, int len)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				ret.append((i % 16) == 0 ? "\n" : " ");
			ret.append(String.format("%02x", data[offset + i] & 0xFF));
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * Uses the same digits as formatBytes, with no separators and no line breaks.
	 */
	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < len; i++)
			ret.append(String.format("%02x", data[offset + i] & 0xFF));
		return ret.toString();
	}
}
