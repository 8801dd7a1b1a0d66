/*
 * Named thread that sleeps period ms, then calls server.doWatchdog, repeating until halt; halt
 * clears the volatile flag and interrupts the sleep so the loop ends without waiting a full
 * period. Any exception is ignored and the loop continues.
 */
package com.lanteza.wms.server;

public class ServerWatchdog extends Thread
{
	private Server server = null;
	private long period = 0;
	private volatile boolean running = true;

	public ServerWatchdog(Server server, long period)
	{
		super("ServerWatchdog");
		this.server = server;
		this.period = period;
	}

	public void halt()
	{
		running = false;
		interrupt();
	}

	public void run()
	{
		while (running)
		{
			try
			{
				Thread.sleep(period);
				if (running)
					server.doWatchdog();
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
			}
		}
	}
}
