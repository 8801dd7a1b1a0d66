/*
 * Registry of packetizer classes read from configuration and looked up by codec id in three
 * separate maps, for stream, audio and video. load must run before any lookup, and the lookups
 * return null when no entry matches the id.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.util.ServerUtils;

public class RTPPacketizerList
{
	private Map<Integer, RTPPacketizerItem> streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();

	public void load(Element packetizersElem)
	{
		for (Element packetizerElem : ServerUtils.getElements(packetizersElem, "Packetizer"))
		{
			// Entries without CodecId or BaseClass are skipped. A Type other than stream, audio or
			// video, or no Type at all, registers nothing even though the item is built.
			String type = ServerUtils.getText(packetizerElem, "Type", "");
			String codecId = ServerUtils.getText(packetizerElem, "CodecId", null);
			String baseClass = ServerUtils.getText(packetizerElem, "BaseClass", null);
			if (codecId == null || baseClass == null)
				continue;
			RTPPacketizerItem item = new RTPPacketizerItem(baseClass);
			// CodecId must be a decimal integer, because Integer.valueOf throws otherwise and ends
			// the load; a repeated id for the same type replaces the earlier entry.
			if (type.equals("stream"))
				streamPacketizers.put(Integer.valueOf(codecId), item);
			else if (type.equals("audio"))
				audioPacketizers.put(Integer.valueOf(codecId), item);
			else if (type.equals("video"))
				videoPacketizers.put(Integer.valueOf(codecId), item);
		}
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int sdpTypeId)
	{
		return streamPacketizers.get(sdpTypeId);
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int flvAudioCodecId)
	{
		return audioPacketizers.get(flvAudioCodecId);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int flvVideoCodecId)
	{
		return videoPacketizers.get(flvVideoCodecId);
	}
}
