/*
 * Checks for a license key and, when there is none, prompts for one on the console and saves it in
 * the conf directory under the server home. isGood tests two entries of the shared map in
 * MediaStreamBase. gs reads one line from standard input through a reader that is created once and
 * reused by later calls, and it ends the process when no line can be read.
 */
package com.lanteza.wms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

public class ApplicationUtils
{
	/**
	 * Created on the first prompt and kept, so repeated prompts read from the same buffered
	 * standard input and do not lose input that an earlier reader buffered.
	 */
	private static BufferedReader console = null;

	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("s") != null && MediaStreamBase.sinfo.get("k") != null;
	}

	public static void gs(String current)
	{
		String line = null;
		try
		{
			// A non-empty current value means an earlier key was refused, so the refusal is
			// reported before asking again; an empty string prompts without that message.
			if (current.length() > 0)
				System.out.println("License key refused.");
			if (console == null)
				console = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("Enter license key: ");
			System.out.flush();
			line = console.readLine();
		}
		catch (Exception e)
		{
		}

		// End of input, or any exception while prompting, leaves line null, and the process then
		// exits with status 1.
		if (line == null)
		{
			System.out.println();
			System.out.println("The server has no valid license key and will exit.");
			System.exit(1);
		}

		try
		{
			String home = Bootstrap.getServerHome(2);
			// The key file name comes from the two helper calls. FileWriter replaces any earlier
			// content with the trimmed key and a newline. A write failure is only printed, so the
			// method still returns normally.
			FileWriter out = new FileWriter(home + File.separatorChar + "conf" + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			out.write(line.trim() + "\n");
			out.close();
		}
		catch (Exception e)
		{
			System.out.println("ERROR: license key not saved: " + e.toString());
		}
	}
}
