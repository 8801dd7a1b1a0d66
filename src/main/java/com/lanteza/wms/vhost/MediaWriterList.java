/*
 * Maps lowercased file extensions to MediaWriterItem definitions from MediaWriter elements.
 * Lookups ignore case, and a null extension returns null.
 */
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.util.ServerUtils;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriters = new HashMap<String, MediaWriterItem>();

	void load(Element mediaWritersElem)
	{
		for (Element mediaWriterElem : ServerUtils.getElements(mediaWritersElem, "MediaWriter"))
		{
			String extension = ServerUtils.getText(mediaWriterElem, "FileExtension", null);
			String baseClass = ServerUtils.getText(mediaWriterElem, "BaseClass", null);
			// The item receives the lowercased extension, so it matches its key. Incomplete
			// entries are skipped, and duplicates replace earlier ones.
			if (extension != null && baseClass != null)
				mediaWriters.put(extension.toLowerCase(), new MediaWriterItem(extension.toLowerCase(), baseClass));
		}
	}

	public MediaWriterItem getMediaWriter(String extension)
	{
		return extension == null ? null : mediaWriters.get(extension.toLowerCase());
	}
}
