/*
 * Contract for one application instance: accessors for its configuration, paths and property maps,
 * its stream, media caster and module registries, client and play-stream bookkeeping, and
 * notification hooks for packetizer and media writer events.
 */
package com.lanteza.wms.application;

import java.io.File;

import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.rtp.model.RTPSession;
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
	public String getStreamKeyPath();
	public WMSProperties getProperties();

	public String getLiveStreamPacketizerList();

	public WMSProperties getLiveStreamPacketizerProperties();

	public String getHTTPStreamerList();

	public WMSProperties getHTTPStreamerProperties();

	/**
	 * With doCreate false only an existing context is returned; ApplicationInstance otherwise
	 * builds and caches one, giving null when the streamer is unknown or fails to start.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean doCreate);

	public String getContextStr();

	public String getRTPPublishAuthenticationMethod();

	public String getRTPPlayAuthenticationMethod();

	/**
	 * ApplicationInstance answers by test-binding a UDP socket on the port.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port);

	public MediaCasterStreamMap getMediaCasterStreams();

	public WMSProperties getMediaCasterProperties();

	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	public ConnectionCounter getConnectionCounter();

	/**
	 * The read-write lock ApplicationInstance takes for writing when it changes its client list.
	 */
	public WMSReadWriteLock getClientsLockObj();

	public void addClient(IClient client);

	/**
	 * In ApplicationInstance this also drops the client's streams from the by-name play lists.
	 */
	public void removeClient(IClient client);

	/**
	 * Listed under the given name, once per name.
	 */
	public void addPlayStreamByName(IMediaStream stream, String name);

	/**
	 * ApplicationInstance finds the stream by its current name and also drops its RTP session.
	 */
	public void removePlayStreamByName(IMediaStream stream);

	/**
	 * Each session is kept at most once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession);

	public WMSProperties getRTPProperties();

	public WMSProperties getStreamProperties();

	public int getRTPAVSyncMethod();

	public int getRTPMaxRTCPWaitTime();

	public String getRTSPBindIpAddress();

	public String getRTSPConnectionIpAddress();

	public String getRTSPConnectionAddressType();

	public String getRTSPOriginIpAddress();

	public String getRTSPOriginAddressType();

	public int getRTSPMaximumPendingWriteBytes();

	public int getRTSPSessionTimeout();

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);
}
