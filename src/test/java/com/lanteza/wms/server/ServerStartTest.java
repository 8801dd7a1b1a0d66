/*
 * Runs the server in a child JVM against a temporary home that holds copies of the conf files,
 * writes the given input to its stdin and checks the merged output. runServer starts the process,
 * closes stdin, reads all output and requires exit code 1 within 60 seconds. The test calls it
 * twice: first with the full conf and one key, then with Server.xml deleted and no input.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerStartTest
{
	static String runServer(File home, String input) throws Exception
	{
		// The child uses the test's own java binary and classpath, and the ServerHome property
		// points it at the temporary home.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dcom.lanteza.wms.ServerHome=" + home.getAbsolutePath(), Server.class.getName());
		builder.directory(home);
		// Merging stderr into stdout puts error lines such as the missing Server.xml message into
		// the returned text.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		OutputStream stdin = process.getOutputStream();
		stdin.write(input.getBytes());
		// Closing stdin means any prompt after the supplied lines reads end of input, so the
		// server exits instead of waiting.
		stdin.close();
		InputStream stdout = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// transferTo reads until the child closes its output, so the waitFor below mainly collects
		// the exit status.
		stdout.transferTo(out);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		return out.toString();
	}

	@Test
	public void startEndsAtTheLicencePrompt() throws Exception
	{
		File home = Files.createTempDirectory("server").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		for (String name : new String[] { "Server.xml", "VHosts.xml", "VHost.xml", "log4j.properties" })
			Files.copy(new File("conf", name).toPath(), new File(conf, name).toPath(), StandardCopyOption.REPLACE_EXISTING);

		String out = runServer(home, "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY\n");
		assertTrue(out, out.contains("Server configuration loaded"));
		assertTrue(out, out.contains("Virtual hosts loaded: 1"));
		// (?s) lets .* cross line breaks; the single key is refused, and the second prompt finds
		// no input left, which leads to the exit message.
		assertTrue(out, out.matches("(?s).*Enter license key: License key refused\\.\\s+Enter license key: .*has no valid license key and will exit.*"));
		assertTrue(out, !out.contains("server-start"));

		// With Server.xml gone and no input at all, the run must still exit with 1 and report the
		// missing file.
		new File(conf, "Server.xml").delete();
		out = runServer(home, "");
		assertTrue(out, out.contains("ERROR: Server.xml missing."));
	}
}
