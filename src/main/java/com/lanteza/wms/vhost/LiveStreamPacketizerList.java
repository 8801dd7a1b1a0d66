/*
 * Maps packetizer names to LiveStreamPacketizerItem definitions built from LiveStreamPacketizer
 * elements in the configuration. load is package-private, so only the vhost package fills the map,
 * and other callers only look names up.
 */
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.ServerUtils;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	void load(Element liveStreamPacketizersElem)
	{
		for (Element packetizerElem : ServerUtils.getElements(liveStreamPacketizersElem, "LiveStreamPacketizer"))
		{
			String name = ServerUtils.getText(packetizerElem, "Name", null);
			String baseClass = ServerUtils.getText(packetizerElem, "BaseClass", null);
			// Entries missing Name or BaseClass are skipped, and a repeated Name replaces the
			// earlier definition. Names are case-sensitive, unlike the extension keys of the
			// reader and writer lists.
			if (name != null && baseClass != null)
				liveStreamPacketizerDefs.put(name, new LiveStreamPacketizerItem(baseClass));
		}
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		// Returns null for an unknown name.
		return liveStreamPacketizerDefs.get(name);
	}
}
