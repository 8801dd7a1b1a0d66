/*
 * Lets every RTSP request through. init keeps nothing from the application instance, and
 * authenticateRTSP returns true without reading the request or adding any response.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public class AuthenticateNone implements IAuthenticateRTSP
{
	public void init(IApplicationInstance appInstance)
	{
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		return true;
	}
}
