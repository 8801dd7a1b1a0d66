/*
 * Builds media caster definitions from the MediaCaster children of an XML element and looks them
 * up by name.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.util.ServerUtils;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public void load(Element mediaCastersElem)
	{
		for (Element mediaCasterElem : ServerUtils.getElements(mediaCastersElem, "MediaCaster"))
		{
			String name = ServerUtils.getText(mediaCasterElem, "Name", null);
			String baseClass = ServerUtils.getText(mediaCasterElem, "BaseClass", null);
			// Entries without Name or BaseClass are skipped.
			if (name == null || baseClass == null)
				continue;
			// StreamType defaults to "live" and KeepAliveTime to 0; a non-numeric KeepAliveTime
			// throws NumberFormatException out of load.
			MediaCasterItem mediaCasterDef = new MediaCasterItem(name, baseClass, ServerUtils.getText(mediaCasterElem, "StreamType", "live"), Integer.parseInt(ServerUtils.getText(mediaCasterElem, "KeepAliveTime", "0")));
			ServerUtils.loadProperties(ServerUtils.getElement(mediaCasterElem, "Properties"), mediaCasterDef.getProperties());
			// A later entry with the same name replaces the earlier one.
			mediaCasterDefs.put(name, mediaCasterDef);
		}
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// Null for a name that was never loaded.
		return mediaCasterDefs.get(name);
	}
}
