/*
 * Mutable status of an RTP request, starting at 200 OK. isGood is true only for code 200, so every
 * other code, including other 2xx codes, reads as not good.
 */
package com.lanteza.wms.rtp.model;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = "OK";

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public boolean isGood()
	{
		return responseCode == 200;
	}
}
