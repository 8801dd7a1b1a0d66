/*
 * Supplies the session description an RTP media caster needs to start, is told when the RTP
 * session starts and stops, and is polled through doIdle.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(RTPMediaCaster rtpMediaCaster);

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int attemptIndex, IRTPSessionDescriptionSessionHandler sessionHandler, RTPMediaCaster rtpMediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);

	public boolean doIdle(RTPMediaCaster rtpMediaCaster);
}
