/*
 * Pairs session description text with a flag for ports already negotiated; isValid checks only
 * that the text exists.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;

	public RTPSessionDescriptionData(String sessionDescriptionData, boolean portsNegotiated)
	{
		this.sessionDescriptionData = sessionDescriptionData;
		this.portsNegotiated = portsNegotiated;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}
}
