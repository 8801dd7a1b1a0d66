/*
 * Lazily creates one shared PLims on the first getInstance call; synchronized, so concurrent first
 * calls get the same object.
 */
package com.lanteza.wms.server;

public class PLims
{
	private static PLims instance = null;

	public static synchronized PLims getInstance()
	{
		if (instance == null)
			instance = new PLims();
		return instance;
	}
}
