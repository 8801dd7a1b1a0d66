/*
 * Serves a line-based text control channel over MINA. Incoming bytes are gathered per connection
 * into lines, and each non-blank line is run as a command against the Server. One reply line of
 * "OK" or "ERROR ..." goes back for each command. A command is a word optionally followed by a
 * vhost name, and stopServer replies before it stops anything.
 */
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class CommandInterface extends IoHandlerAdapter
{
	private static final String LINE = "commandInterfaceLine";

	private Server server = null;

	public CommandInterface(Server server)
	{
		this.server = server;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		ByteBuffer buffer = (ByteBuffer) message;
		// The partial line lives in a session attribute, so a command split across several
		// received buffers is joined before it runs.
		ByteArrayOutputStream line = (ByteArrayOutputStream) session.getAttribute(LINE);
		if (line == null)
		{
			line = new ByteArrayOutputStream();
			session.setAttribute(LINE, line);
		}

		while (buffer.hasRemaining())
		{
			byte b = buffer.get();
			if (b != '\n')
			{
				line.write(b);
				continue;
			}
			// Decoding only whole lines keeps multi-byte UTF-8 characters intact, and trim drops
			// the '\r' of CRLF input.
			String command = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
			line.reset();
			if (command.length() > 0)
				doCommand(session, command);
		}
	}

	private void doCommand(IoSession session, String command)
	{
		WMSLoggerFactory.getLogger(CommandInterface.class).info("CommandInterface: " + command, "server", "comment");

		// Only the first whitespace splits, so everything after the command word, spaces included,
		// becomes the vhost name.
		String[] words = command.split("\\s+", 2);
		String word = words[0];
		String vhostName = words.length > 1 ? words[1] : null;
		try
		{
			if (word.equals("stopServer"))
			{
				// The server stops only after the OK has been written, and on a new thread rather
				// than inside the write-completion callback.
				answer(session, "OK").addListener(new IoFutureListener()
				{
					public void operationComplete(IoFuture future)
					{
						future.getSession().close();
						new Thread("CommandInterface.stopServer")
						{
							@Override
							public void run()
							{
								server.stopServer();
							}
						}.start();
					}
				});
				return;
			}

			if (vhostName == null && (word.equals("startVHost") || word.equals("stopVHost")))
			{
				answer(session, "ERROR missing vhost name: " + command);
				return;
			}

			if (word.equals("startVHost"))
				server.startVHost(vhostName);
			else if (word.equals("stopVHost"))
				server.stopVHost(vhostName);
			else if (word.equals("stopVHosts"))
				server.stopVHosts();
			else if (word.equals("reloadVHostConfig"))
				server.reloadVHostConfig();
			else if (word.equals("suspend"))
				server.suspendServer();
			else
			{
				answer(session, "ERROR unknown command: " + command);
				return;
			}
			answer(session, "OK");
		}
		catch (Exception e)
		{
			// A failing command is logged and answered with an ERROR line, and the connection
			// stays open.
			WMSLoggerFactory.getLogger(CommandInterface.class).error("CommandInterface: " + command + ": " + e.toString());
			answer(session, "ERROR " + e.toString());
		}
	}

	private IoFuture answer(IoSession session, String text)
	{
		return session.write(ByteBuffer.wrap((text + "\n").getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(CommandInterface.class).error("CommandInterface: " + cause.toString());
		session.close();
	}
}
