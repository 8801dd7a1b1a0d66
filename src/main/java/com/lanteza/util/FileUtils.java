/*
 * Renames a file aside to the first free numbered name in the same directory, and logs an error if
 * the rename fails.
 */
package com.lanteza.util;

import java.io.File;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class FileUtils
{
	public static void versionFile(File file)
	{
		String name = file.getName();
		String ext = "";
		// The extension is split only at a last dot past position 0, so "a.flv" becomes "a_0.flv"
		// (or "a_1.flv" if that exists), while ".cfg" becomes ".cfg_0".
		int dot = name.lastIndexOf('.');
		if (dot > 0)
		{
			ext = name.substring(dot);
			name = name.substring(0, dot);
		}
		for (int version = 0; ; version++)
		{
			File versionedFile = new File(file.getParentFile(), name + "_" + version + ext);
			if (versionedFile.exists())
				continue;
			if (!file.renameTo(versionedFile))
				WMSLoggerFactory.getLogger(FileUtils.class).error("FileUtils.versionFile: could not rename " + file.getPath() + " to " + versionedFile.getPath());
			break;
		}
	}
}
