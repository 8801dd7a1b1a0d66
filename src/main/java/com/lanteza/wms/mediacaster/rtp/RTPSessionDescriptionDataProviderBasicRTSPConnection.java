/*
 * Holds a single shared instance, created when the class loads and returned by getInstance; the
 * class keeps no other state.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		return instance;
	}
}
