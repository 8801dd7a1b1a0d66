/*
 * Contract for a virtual host. It gives access to the host's registries loaded from configuration,
 * its worker and idle pools, and its RTP context. It controls the host's listening ports, and it
 * tracks applications and clients. The content-type constants label the tracks that RTPUtils
 * builds from SDP.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IVHost
{
	/**
	 * These values match the FLV tag types for audio (8) and video (9). RTPUtils assigns 0 to
	 * tracks that are neither.
	 */
	public static final int CONTENTTYPE_AUDIO = 8;
	public static final int CONTENTTYPE_VIDEO = 9;

	public String getName();

	public String getHomePath();

	public ConnectionCounter getConnectionCounter();

	public boolean isSuspended();

	public void suspendAllHostPorts();

	public void unbindAllHostPorts();

	public StreamList getStreamTypes();

	public MediaReaderList getMediaReaders();

	public MediaWriterList getMediaWriters();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public IdleWorkers getIdleWorkers();

	public HTTPStreamerList getHTTPStreamerList();

	public HTTPStreamerContext getHTTPStreamerContext();

	public MediaCasterList getMediaCasterList();

	public ThreadPool getThreadPool();
	public ThreadPool getHandlerThreadPool();

	public RTPPacketizerList getRTPPacketizerList();

	public RTPDePacketizerList getRTPDePacketizerList();

	public RTPContext getRTPContext();

	public WMSReadWriteLock getApplicationLock();

	public IApplication getApplication(String appName);

	public void addClient(Client client);

	public void removeClient(int clientId);
}
