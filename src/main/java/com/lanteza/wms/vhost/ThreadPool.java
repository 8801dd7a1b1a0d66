/*
 * Wraps a fixed-size ExecutorService whose daemon threads are named after the pool and, for a
 * vhost pool, after its host. The constructor only sets the name, so init must run first: before
 * it, getExecutor returns null and execute throws NullPointerException. terminate calls
 * shutdownNow, which interrupts running tasks and discards queued ones.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool
{
	private String name = null;
	private ExecutorService executor = null;
	private boolean isVHost = false;

	public ThreadPool(IVHost vhost, String name)
	{
		this.isVHost = vhost != null;
		// For example, a pool named Handler on vhost vhost1 is named vhost1.Handler, and without a
		// vhost it is just Handler.
		this.name = (vhost == null ? "" : vhost.getName() + ".") + name;
	}

	public void init(int poolSize)
	{
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				// Threads are numbered from 1 within each init call, e.g. vhost1.Handler.1, then
				// vhost1.Handler.2.
				String threadName = name + "." + count.incrementAndGet();
				Thread thread = isVHost ? new VHostWorkerThread(runnable, threadName) : new Thread(runnable, threadName);
				// Daemon threads do not keep the JVM running after the non-daemon threads end.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public ExecutorService getExecutor()
	{
		return executor;
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}

	public void terminate()
	{
		executor.shutdownNow();
	}
}
