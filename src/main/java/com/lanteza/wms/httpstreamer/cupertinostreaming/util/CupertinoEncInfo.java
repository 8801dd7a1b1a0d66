/*
 * Holds one stream's encryption settings: the key as a string and as bytes, the key URL, and the
 * masked key bytes meant for the edge. Static helpers convert between the raw key and its masked
 * form using a shared secret.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.security.MessageDigest;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean isInternal = false;

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public void setInternal(boolean isInternal)
	{
		this.isInternal = isInternal;
	}

	public String getEncKey()
	{
		return this.encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return this.encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	// the key travels to the edge XORed with the SHA-256 of the shared secret; the same call undoes it
	private static byte[] maskKey(byte[] bytes, String sharedSecret)
	{
		// Null input, a failing digest or UTF-8 lookup, or a key longer than the 32-byte SHA-256
		// digest each give null. A 16-byte AES key is masked with the digest's first 16 bytes.
		if (bytes == null || sharedSecret == null)
			return null;
		try
		{
			byte[] mask = MessageDigest.getInstance("SHA-256").digest(sharedSecret.getBytes("UTF-8"));
			if (bytes.length > mask.length)
				return null;
			byte[] ret = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				ret[i] = (byte)(bytes[i] ^ mask[i]);
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error("CupertinoEncInfo.maskKey: " + e.toString());
		}
		return null;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String sharedSecret)
	{
		return maskKey(encKeyBytes, sharedSecret);
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String sharedSecret)
	{
		return maskKey(encRepeaterBytes, sharedSecret);
	}
}
