package com.lanteza.wms.stream;

/**
 * Eagerly created single instance whose start, shutdown and watchdog calls do nothing.
 */
public class MediaIndexCacheSingleton
{
	private static MediaIndexCacheSingleton instance = new MediaIndexCacheSingleton();

	public static MediaIndexCacheSingleton getInstance()
	{
		return instance;
	}

	public void start()
	{
	}

	public void shutdown()
	{
	}

	public void doWatchdog()
	{
	}
}
