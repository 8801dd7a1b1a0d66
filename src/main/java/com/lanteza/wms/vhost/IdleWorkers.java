/*
 * Calls registered IIdleNotify clients on a fixed schedule from one daemon Timer thread. The
 * constructor starts the timer, so callbacks begin after the first interval without a separate
 * start call, and terminate cancels it. Each tick works on a copy of the client list, so clients
 * may register or unregister, even inside onIdle, without disturbing the current round. Every
 * client in a round receives the same time value.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

public class IdleWorkers
{
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private Timer timer = null;

	public IdleWorkers(int interval)
	{
		// A daemon thread, so the timer does not keep the JVM alive.
		timer = new Timer("VHostIdleWorkers", true);
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				List<IIdleNotify> clients = null;
				synchronized (idleClients)
				{
					// Takes the snapshot under the lock, so onIdle runs without holding it.
					clients = new ArrayList<IIdleNotify>(idleClients);
				}
				long tc = System.currentTimeMillis();
				for (IIdleNotify client : clients)
				{
					try
					{
						client.onIdle(tc);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkers.class).error("IdleWorkers.run: " + e.toString());
					}
				}
			}
		}, interval, interval);
	}

	public void registerIdleClient(IIdleNotify client)
	{
		synchronized (idleClients)
		{
			// Registering the same client again is ignored, so each client is called once per
			// tick.
			if (!idleClients.contains(client))
				idleClients.add(client);
		}
	}

	public void unregisterIdleClient(IIdleNotify client)
	{
		synchronized (idleClients)
		{
			// A client removed during a tick may still be called in that tick from the snapshot.
			idleClients.remove(client);
		}
	}

	public void terminate()
	{
		// Stops future ticks while a tick already running finishes. A cancelled Timer cannot be
		// rescheduled, so the object is finished afterwards.
		timer.cancel();
	}
}
