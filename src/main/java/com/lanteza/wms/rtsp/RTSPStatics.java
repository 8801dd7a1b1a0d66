/*
 * Maps RTSP status codes to reason phrases and stamps a request status with both, so handlers pass
 * only a number.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	public static String getReasonPhrase(int code)
	{
		switch (code)
		{
			case 200:
				return "OK";
			case 301:
				return "Moved Permanently";
			case 302:
				return "Moved Temporarily";
			case 400:
				return "Bad Request";
			case 401:
				return "Unauthorized";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 405:
				return "Method Not Allowed";
			case 454:
				return "Session Not Found";
			case 455:
				return "Method Not Valid in This State";
			case 457:
				return "Invalid Range";
			case 461:
				return "Unsupported Transport";
			case 500:
				return "Internal Server Error";
			case 501:
				return "Not Implemented";
			case 503:
				return "Service Unavailable";
			default:
				// Codes not listed, e.g. 406, are sent with the phrase "Unknown".
				return "Unknown";
		}
	}

	/**
	 * Sets the code and its phrase together, e.g. 461 gives "Unsupported Transport".
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		status.setResponseCode(code);
		status.setResponseMessage(getReasonPhrase(code));
	}
}
