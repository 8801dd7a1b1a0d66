package com.lanteza.wms.client;

import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Follows the writes on a client's session. Information for the bytes being queued now goes into the
 * pending tracker; write(...) hands those bytes and the tracker to the session, and once the session
 * has sent them the tracker becomes the last tracker.
 */
public class ClientWriteListener
{
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private ClientResponseTracker lastTracker = null;

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public void write(IoSession session, Object message, long size)
	{
		final ClientResponseTracker tracker;
		synchronized (this)
		{
			tracker = pendingTracker;
			pendingTracker = new ClientResponseTracker();
		}
		tracker.setSize(size);
		WriteFuture future = session.write(message);
		future.addListener(new IoFutureListener()
		{
			public void operationComplete(IoFuture ioFuture)
			{
				tracker.setSent(tracker.getSize());
				synchronized (ClientWriteListener.this)
				{
					lastTracker = tracker;
				}
			}
		});
	}
}
