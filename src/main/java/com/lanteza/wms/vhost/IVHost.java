package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IVHost
{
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

	public WMSReadWriteLock getApplicationLock();

	public IApplication getApplication(String appName);

	public void addClient(Client client);

	public void removeClient(int clientId);
}
