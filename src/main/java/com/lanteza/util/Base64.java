/*
 * Wraps the JDK Base64 codecs: encoding uses the standard alphabet, and decoding uses the MIME
 * decoder, which ignores line breaks.
 */
package com.lanteza.util;

public class Base64
{
	public static String encodeBytes(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data)
	{
		if (data == null)
			return null;
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
