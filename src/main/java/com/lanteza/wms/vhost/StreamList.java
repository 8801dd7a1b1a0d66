/*
 * Maps stream type names to StreamItem definitions read from StreamType elements, including each
 * type's typed Properties.
 */
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.util.ServerUtils;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	void load(Element streamTypesElem)
	{
		for (Element streamElem : ServerUtils.getElements(streamTypesElem, "StreamType"))
		{
			String name = ServerUtils.getText(streamElem, "Name", null);
			if (name == null)
				continue;
			// A missing ClassBase or ClassPlay stays null, and only a missing Name skips the
			// entry. A bad Integer or Long property throws out of load and stops the remaining
			// stream types.
			StreamItem streamDef = new StreamItem(ServerUtils.getText(streamElem, "ClassBase", null), ServerUtils.getText(streamElem, "ClassPlay", null));
			ServerUtils.loadProperties(ServerUtils.getElement(streamElem, "Properties"), streamDef.getProperties());
			streamDefs.put(name, streamDef);
		}
	}

	public StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}
}
