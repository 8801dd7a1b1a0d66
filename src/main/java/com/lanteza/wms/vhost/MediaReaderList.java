/*
 * Maps file extensions to media reader class names from MediaReader elements. Extensions are
 * lowercased both when stored and when looked up, so MP4 and mp4 match.
 */
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.wms.util.ServerUtils;

public class MediaReaderList
{
	private Map<String, String> mediaReaderClasses = new HashMap<String, String>();

	void load(Element mediaReadersElem)
	{
		for (Element mediaReaderElem : ServerUtils.getElements(mediaReadersElem, "MediaReader"))
		{
			String extension = ServerUtils.getText(mediaReaderElem, "FileExtension", null);
			String baseClass = ServerUtils.getText(mediaReaderElem, "BaseClass", null);
			// Entries without FileExtension or BaseClass are skipped, and a later duplicate
			// extension wins.
			if (extension != null && baseClass != null)
				mediaReaderClasses.put(extension.toLowerCase(), baseClass);
		}
	}

	public String getMediaReaderClass(String extension)
	{
		// A null extension returns null instead of throwing.
		return extension == null ? null : mediaReaderClasses.get(extension.toLowerCase());
	}
}
