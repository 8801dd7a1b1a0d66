/*
 * Logs each SDES event at info level with the track id, the SSRC, the item map and a timecode
 * taken from an optional provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	/**
	 * Optional; while it is null, onSDES logs -1 as the timecode.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesList)
	{
		// The provider is asked only when an SDES event arrives, so the timecode reflects that
		// moment.
		long timecode = timecodeProvider == null ? -1 : timecodeProvider.getAdjTimecode(rtpTrack);
		WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).info("RTCPEventHandlerGeneric.onSDES["+rtpTrack.getTrackId()+"]: ssrc:"+ssrc+" tc:"+timecode+" "+sdesList);
	}
}
