/*
 * Computes MD5 hex digests and HTTP digest-authentication responses built from them.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Hashes the UTF-8 bytes and returns 32 lowercase hex digits; any exception, including one
	 * from a null value, yields null instead.
	 */
	public static String md5Hex(String value)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuffer ret = new StringBuffer();
			for (byte b : digest)
				ret.append(String.format("%02x", b & 0xff));
			return ret.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The RFC 2617 digest response; qop null gives the RFC 2069 form. */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		// HA1 and HA2 are hex strings themselves; the response hashes them with the nonce, and
		// also with nc, cnonce and qop when qop is given, all joined by colons.
		String ha1 = md5Hex(username + ":" + realm + ":" + password);
		String ha2 = md5Hex(method + ":" + uri);
		if (qop == null)
			return md5Hex(ha1 + ":" + nonce + ":" + ha2);
		return md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}
}
