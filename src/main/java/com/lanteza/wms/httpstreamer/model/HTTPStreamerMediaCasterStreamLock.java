/*
 * Acquires mediacaster stream entries for one or more stream names on behalf of a session, and
 * later releases them. lockRepeaterStreams picks the mediacaster type, acquires each name from the
 * application's MediaCasterStreamMap under that map's write lock, and keeps the returned items.
 * unlockRepeaterStreams releases those same items under the same lock. Both methods synchronize on
 * repeaterStreams, which serves as the monitor guarding the flag and the item list.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * The first lockRepeaterStreams call sets this; once it is true, further lock calls do
	 * nothing.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	/**
	 * Wraps the single name in a list and delegates to the list version.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String sessionId, String clientIP, String streamNameExt)
	{
		List<String> lockServerStreamNames = new ArrayList<String>();
		lockServerStreamNames.add(streamName);
		lockRepeaterStreams(lockServerStreamNames, appInstance,sessionId,clientIP, streamNameExt);
	}
	
	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String sessionId, String clientIP, String streamNameExt)
	{
		synchronized(repeaterStreams)
		{
			if(!repeaterStreamsLocked)
			{

				// This is set before the type lookup, so even when the lookup fails, this instance
				// never tries to lock again.
				repeaterStreamsLocked=true;
				
				IVHost vhost = appInstance.getVHost();
				// The stream definition for streamNameExt supplies the default type, falling back
				// to httprepeater. The application's stream properties override it; for example,
				// with no mediaCasterType in either, the result is httprepeater.
				String defaultMediaCasterType = vhost.getStreamTypes().getStreamDef(streamNameExt).getProperties().getPropertyStr("mediaCasterType","httprepeater");
				String mediaCasterType = appInstance.getStreamProperties().getPropertyStr("mediaCasterType", defaultMediaCasterType); 
				
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				if(mediaCasterItem==null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: MediaCaster type not found: "+mediaCasterType);
				}
				else
				{
					WMSReadWriteLock readWriteLock = mediaCasterStreamMap.getLock();
					readWriteLock.writeLock().lock();	
					try
					{
						for(String streamName : streamNames)
						{
							// Items that come back null are not kept, so repeaterStreamItems holds
							// only acquired entries. An exception stops the loop but keeps the
							// items already added.
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamName, sessionId, clientIP, mediaCasterItem);
							
							if(mediaCasterStreamItem!=null)
							{
								repeaterStreamItems.add(mediaCasterStreamItem);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: "+e.toString());	
					}
					finally 
					{
						readWriteLock.writeLock().unlock();
					}
					
					// Logging runs after the write lock is released, once per requested name,
					// whether or not that name's acquire succeeded.
					for(String streamName : streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams["+sessionId+":"+clientIP+":"+mediaCasterType+"]: repeaterLock: "+streamName);	
					}
				}
			}
		}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			// Does nothing if no lock was taken or nothing was acquired. A null appInstance also
			// skips the release.
			if(repeaterStreamsLocked && repeaterStreamItems.size()>0)
			{
				if(appInstance!=null)
				{
					List<String> mediaCasterIds = new ArrayList<String>(); 
					MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
					WMSReadWriteLock readWriteLock = mediaCasterStreamMap.getLock();
					readWriteLock.writeLock().lock();	
					try 
					{
						for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
						{
							if(mediaCasterStreamItem==null)
								continue;
							
							mediaCasterStreamItem.release();
							mediaCasterIds.add(mediaCasterStreamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: "+e.toString());	
					}
					finally
					{
						readWriteLock.writeLock().unlock();
					}	
					
					for(String mediaCasterId : mediaCasterIds)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: repeaterUnLock: "+mediaCasterId);	
					}
				}
			}
		}
	}
	
}
