package com.lanteza.wms.application;

import java.io.File;

import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	public MediaStreamMap getStreams();

	public ModuleFunctions getModFunctions();

	public String getStreamType();

	public String getStreamStoragePath();

	public String getLiveStreamPacketizerList();

	public WMSProperties getLiveStreamPacketizerProperties();

	public ConnectionCounter getConnectionCounter();

	public WMSReadWriteLock getClientsLockObj();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public void addPlayStreamByName(IMediaStream stream, String name);

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);
}
