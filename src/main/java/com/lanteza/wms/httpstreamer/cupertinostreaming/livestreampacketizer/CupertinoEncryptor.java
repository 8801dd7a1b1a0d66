/*
 * Encrypts one chunk with AES/CBC/PKCS5Padding under a CupertinoEncInfo's key and an IV built from
 * the chunk id. Call init once per chunk, then encryptChunk on successive pieces with
 * endOfSequence set on the last so padding is added, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptor
{
	private Cipher cipher = null;

	public void init(CupertinoEncInfo encInfo, int chunkId)
	{
		try
		{
			byte[] iv = new byte[16];
			BufferUtils.longToByteArray(chunkId, iv, 8, 8);
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			// A failed init also drops any cipher left from an earlier init, so later encryptChunk
			// calls return null.
			cipher = null;
			WMSLoggerFactory.getLogger(CupertinoEncryptor.class).error("CupertinoEncryptor.init: " + e.toString());
		}
	}

	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean endOfSequence)
	{
		if (cipher == null)
			return null;
		try
		{
			byte[] ret = endOfSequence ? cipher.doFinal(buffer, offset, len) : cipher.update(buffer, offset, len);
			// update can return null while less than one AES block is buffered; returning an empty
			// array keeps that case apart from a failure, which returns null.
			return ret == null ? new byte[0] : ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncryptor.class).error("CupertinoEncryptor.encryptChunk: " + e.toString());
		}
		return null;
	}

	public void close()
	{
		// After close every encryptChunk call returns null until init runs again.
		cipher = null;
	}
}
