/*
 * Gets a session description from an RTSP URL through one worker per attempt, and ties that
 * worker's lifetime to the RTP session. Each request closes the previous worker, registers a new
 * one in the static map, connects, and polls every 20 ms for up to 12 s. Given only a worker,
 * onWorkerClose uses the map to find its provider. It ignores workers that are no longer current
 * and tells the handler only after sessionStart. Locks are taken one at a time, and worker and
 * handler calls run outside them.
 */
package com.lanteza.wms.mediacaster.rtp;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Milliseconds allowed for the connect and again for the wait for the session description.
	 */
	public static final int CONNECTIONTIMEOUT = 12000;

	/**
	 * Shared by all providers and guarded by synchronizing on the map itself.
	 */
	private static Map<RTPSessionDescriptionDataProviderBasicRTSPWorker, RTPSessionDescriptionDataProviderBasic> workers = new HashMap<RTPSessionDescriptionDataProviderBasicRTSPWorker, RTPSessionDescriptionDataProviderBasic>();

	private RTPMediaCaster rtpMediaCaster = null;
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = null;
	private boolean workerClosed = false;
	private boolean sessionStarted = false;

	public void init(RTPMediaCaster rtpMediaCaster)
	{
		this.rtpMediaCaster = rtpMediaCaster;
	}

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int attemptIndex, IRTPSessionDescriptionSessionHandler sessionHandler, RTPMediaCaster rtpMediaCaster)
	{
		String sdpData = null;
		// Each attempt starts fresh, dropping any worker left from an earlier one.
		closeWorker();
		// Only names containing "://" count as URLs; any other name yields data with null text,
		// which isValid rejects.
		if (streamName == null || streamName.indexOf("://") < 0)
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error("RTPSessionDescriptionDataProviderBasic.getSessionDescriptionData: not an RTSP URL: " + streamName);
		else
		{
			RTPSessionDescriptionDataProviderBasicRTSPWorker newWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
			synchronized (workers)
			{
				// Registered before connecting, so a close during the connect can still be matched
				// to this provider.
				workers.put(newWorker, this);
			}
			synchronized (this)
			{
				this.worker = newWorker;
				this.sessionHandler = sessionHandler;
				workerClosed = false;
				sessionStarted = false;
			}
			try
			{
				if (newWorker.doConnect(streamName, CONNECTIONTIMEOUT))
				{
					long start = System.currentTimeMillis();
					// Stops on receiving the description, when onWorkerClose marks the worker
					// closed, or after 12000 ms.
					while ((sdpData = newWorker.getSDPData()) == null && !isWorkerClosed() && (System.currentTimeMillis() - start) < CONNECTIONTIMEOUT)
						Thread.sleep(20);
				}
			}
			catch (InterruptedException e)
			{
			}
			// Reached with null text after a failed connect, a timeout, a worker close or an
			// interrupt, and the worker is then discarded.
			if (sdpData == null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn("RTPSessionDescriptionDataProviderBasic.getSessionDescriptionData[" + streamName + "]: no session description (attempt " + attemptIndex + ")");
				closeWorker();
			}
		}
		// portsNegotiated is true here even when the text is null.
		return new RTPSessionDescriptionData(sdpData, true);
	}

	public void sessionStart(RTPSession rtpSession)
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
		synchronized (this)
		{
			worker = this.worker;
			// Marks the session started only when a worker exists, so a later worker close can
			// reach the handler.
			sessionStarted = worker != null;
		}
		// Called outside the lock, so worker code never runs while holding this provider's
		// monitor.
		if (worker != null)
			worker.sessionStart(rtpSession);
	}

	public void sessionStop(RTPSession rtpSession)
	{
		closeWorker();
	}

	public boolean doIdle(RTPMediaCaster rtpMediaCaster)
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
		synchronized (this)
		{
			worker = this.worker;
		}
		if (worker != null)
			worker.doIdle();
		// Always returns false, whether or not a worker exists.
		return false;
	}

	public void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
	}

	private synchronized boolean isWorkerClosed()
	{
		return workerClosed;
	}

	/**
	 * Detaches the worker under the lock, then unregisters and closes it. Because the map entry is
	 * removed first, an onWorkerClose triggered by close finds no provider and does not notify the
	 * handler.
	 */
	private void closeWorker()
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
		synchronized (this)
		{
			worker = this.worker;
			this.worker = null;
			sessionStarted = false;
		}
		if (worker == null)
			return;
		synchronized (workers)
		{
			workers.remove(worker);
		}
		worker.close();
	}

	/**
	 * Removing the worker from the map means a second call for the same worker finds no provider,
	 * so at most one notification goes out per worker.
	 */
	static void onWorkerClose(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		RTPSessionDescriptionDataProviderBasic provider = null;
		synchronized (workers)
		{
			provider = workers.remove(worker);
		}
		if (provider == null)
			return;
		IRTPSessionDescriptionSessionHandler sessionHandler = null;
		synchronized (provider)
		{
			// A worker already replaced by a newer attempt is ignored.
			if (provider.worker != worker)
				return;
			provider.workerClosed = true;
			if (provider.sessionStarted)
				sessionHandler = provider.sessionHandler;
		}
		// The handler runs after both locks are released.
		if (sessionHandler != null)
			sessionHandler.onDisconnect();
	}
}
