/*
 * Callback that receives the SDES items parsed for one source identifier on a track.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.Map;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTCPEventNotify
{
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesList);
}
