/*
 * Parses the comma-separated name=value attributes of an HTTP authentication header, and loads a
 * user-to-password table from a text file. Both methods return a new HashMap. In readPasswordFile,
 * any exception is logged and the entries read before it are still returned.
 */
package com.lanteza.wms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class AuthenticationUtils
{
	/** The name=value and name="value" pairs of an Authorization or WWW-Authenticate value (after its scheme). */
	public static Map<String, String> parseAuthenticationValues(String values)
	{
		Map<String, String> ret = new HashMap<String, String>();
		int pos = 0;
		int len = values.length();
		while (pos < len)
		{
			// Skips the commas and whitespace between pairs, so the next name does not start with
			// a separator.
			while (pos < len && (values.charAt(pos) == ',' || Character.isWhitespace(values.charAt(pos))))
				pos++;
			int eq = values.indexOf('=', pos);
			// Trailing text without an equals sign ends parsing; for example, realm=x, stale
			// yields only realm → x.
			if (eq < 0)
				break;
			// Names are lowercased so lookups ignore case, while values keep their case.
			String name = values.substring(pos, eq).trim().toLowerCase();
			pos = eq + 1;
			String value;
			if (pos < len && values.charAt(pos) == '"')
			{
				int end = values.indexOf('"', pos + 1);
				// An unclosed quote takes the rest of the string as the value. Quoted values may
				// contain commas, because only the closing quote ends them.
				if (end < 0)
					end = len;
				value = values.substring(pos + 1, end);
				pos = end + 1;
			}
			else
			{
				int end = values.indexOf(',', pos);
				if (end < 0)
					end = len;
				value = values.substring(pos, end).trim();
				pos = end;
			}
			// A repeated name overwrites the earlier value.
			ret.put(name, value);
		}
		return ret;
	}

	/** user → password from a file of "user password" lines (# starts a comment). */
	public static Map<String, String> readPasswordFile(File file)
	{
		Map<String, String> ret = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			for (String line; (line = reader.readLine()) != null; )
			{
				int hash = line.indexOf('#');
				if (hash >= 0)
					line = line.substring(0, hash);
				// The line is split on runs of whitespace after trimming. Fields after the second
				// are ignored, and lines with fewer than two fields, including blank and
				// comment-only lines, are skipped.
				String[] parts = line.trim().split("\\s+");
				if (parts.length >= 2)
					ret.put(parts[0], parts[1]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn("AuthenticationUtils.readPasswordFile[" + file + "]: " + e.toString());
		}
		return ret;
	}
}
