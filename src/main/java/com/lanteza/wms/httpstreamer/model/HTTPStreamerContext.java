package com.lanteza.wms.httpstreamer.model;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The vhost's HTTP streaming state shared by its applications: the AES-128 key of each live stream that is
 * encrypted with a key of the server's own making, made at random on the stream's first request and kept.
 */
public class HTTPStreamerContext
{
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String keyName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
		synchronized (encKeys)
		{
			byte[] encKey = encKeys.get(keyName);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(keyName, encKey);
			}
			return encKey;
		}
	}
}
