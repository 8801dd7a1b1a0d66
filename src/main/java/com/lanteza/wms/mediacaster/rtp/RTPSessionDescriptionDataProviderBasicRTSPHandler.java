/*
 * Passes each MINA event of one RTSP connection to the worker given at construction, and also
 * reports a closed session to RTPSessionDescriptionDataProviderBasic. Received data is copied into
 * a new array before the worker sees it, so the worker's buffer shares no storage with the one
 * MINA passed in. Any exception is logged and then closes the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

	// MINA completes the connect future only after sessionOpened returns, while the worker's doConnect holds the worker's lock until then: onOpen runs on a thread of its own
	public void sessionOpened(final IoSession session)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				worker.onOpen(session);
			}
		}, "RTSPWorkerOpen").start();
	}

	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer buffer = (ByteBuffer)message;
		// remaining() counts only the unread bytes, from the buffer's position to its limit, so
		// the copy holds just the message data.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		worker.onMessage(session, ByteBuffer.wrap(bytes));
	}

	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
		RTPSessionDescriptionDataProviderBasic.onWorkerClose(worker);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).error("RTPSessionDescriptionDataProviderBasicRTSPHandler.exceptionCaught: " + cause.toString());
		session.close();
	}
}
