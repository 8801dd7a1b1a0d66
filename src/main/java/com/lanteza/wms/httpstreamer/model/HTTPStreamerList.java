/*
 * Reads HTTPStreamer elements into a name-keyed map; getHTTPStreamerDef returns null for an
 * unknown name.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.util.ServerUtils;

/**
 * The vhost's HTTP streamer definitions (HTTPStreamers in VHost.xml): name, context class and properties.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public void load(Element httpStreamersElem)
	{
		for (Element streamerElem : ServerUtils.getElements(httpStreamersElem, "HTTPStreamer"))
		{
			String name = ServerUtils.getText(streamerElem, "Name", null);
			String baseClass = ServerUtils.getText(streamerElem, "BaseClass", null);
			// Entries without Name or BaseClass are skipped silently. A repeated name replaces the
			// earlier definition, and load never clears the map, so repeated loads add up.
			if (name == null || baseClass == null)
				continue;
			HTTPStreamerItem item = new HTTPStreamerItem(baseClass);
			ServerUtils.loadProperties(ServerUtils.getElement(streamerElem, "Properties"), item.getProperties());
			httpStreamerDefs.put(name, item);
		}
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}
}
