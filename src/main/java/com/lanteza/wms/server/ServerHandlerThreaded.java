/*
 * Wraps ServerHandler so events run on an Executor while each session's events stay in arrival
 * order and never overlap. fire appends to a per-session EventQueue kept in the wmsEventQueue
 * attribute and submits the queue only when it is not already running. sessionCreated is the one
 * event run directly on the calling thread, so the session info exists before queued events or the
 * decoder use it.
 */
package com.lanteza.wms.server;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private ServerHandler handler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;
		this.executor = executor;
	}

	interface Event
	{
		void run() throws Exception;
	}

	class EventQueue implements Runnable
	{
		private LinkedList<Event> events = new LinkedList<Event>();
		/**
		 * True from the fire that submits the queue until run finds it empty; both sides change it
		 * under the queue's lock, so at most one executor task drains a queue.
		 */
		private boolean running = false;

		public void run()
		{
			while (true)
			{
				Event event = null;
				synchronized (this)
				{
					event = events.poll();
					// The emptiness check and clearing running share one lock, so an event added
					// by fire is either polled here or starts a new task; none is left waiting.
					if (event == null)
					{
						running = false;
						return;
					}
				}
				try
				{
					// Runs outside the lock so fire can keep queuing; an exception is logged and
					// the next event still runs.
					event.run();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerHandlerThreaded.class).error("ServerHandlerThreaded.run: " + e.toString());
				}
			}
		}
	}

	private void fire(IoSession session, Event event)
	{
		EventQueue queue = null;
		// Locking the session stops two first events from each creating a queue.
		synchronized (session)
		{
			queue = (EventQueue) session.getAttribute("wmsEventQueue");
			if (queue == null)
			{
				queue = new EventQueue();
				session.setAttribute("wmsEventQueue", queue);
			}
		}
		boolean start = false;
		synchronized (queue)
		{
			queue.events.add(event);
			start = !queue.running;
			queue.running = true;
		}
		if (start)
			executor.execute(queue);
	}

	public void sessionCreated(IoSession session) throws Exception
	{
		handler.sessionCreated(session);
	}

	public void sessionOpened(final IoSession session) throws Exception
	{
		fire(session, () -> handler.sessionOpened(session));
	}

	public void sessionClosed(final IoSession session) throws Exception
	{
		fire(session, () -> handler.sessionClosed(session));
	}

	public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception
	{
		fire(session, () -> handler.sessionIdle(session, status));
	}

	public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception
	{
		fire(session, () -> handler.exceptionCaught(session, cause));
	}

	public void messageReceived(final IoSession session, final Object message) throws Exception
	{
		fire(session, () -> handler.messageReceived(session, message));
	}
}
