/*
 * Holds the SPS and PPS NAL units split out of an avcC record and formats them for SDP attributes.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		// SPS bytes 1 to 3 are profile, constraint flags and level; for example 64 00 1f gives
		// "64001f".
		return String.format("%02x%02x%02x", sps[1] & 0xFF, sps[2] & 0xFF, sps[3] & 0xFF);
	}

	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		// The SPS comes first, then each PPS, all Base64 and comma-separated, in
		// sprop-parameter-sets form.
		StringBuffer ret = new StringBuffer(Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
			ret.append(",").append(Base64.getEncoder().encodeToString(pps));
		return ret.toString();
	}
}
