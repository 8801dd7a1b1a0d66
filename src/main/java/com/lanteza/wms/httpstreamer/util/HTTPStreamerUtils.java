package com.lanteza.wms.httpstreamer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerUtils
{
	/**
	 * Reads a stream's key file: one "name: value" pair a line (names in any case, kept lower case), blank lines
	 * and lines starting with # skipped. A file that can't be read gives the pairs read so far.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> ret = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(keyFile)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int colon = line.indexOf(':');
				if (line.startsWith("#") || colon <= 0)
					continue;
				ret.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile[" + keyFile + "]: " + e.toString());
		}
		return ret;
	}
}
