/*
 * Contract for a stream source. init binds it to its definition, application instance and stream
 * name. Players register and unregister with it, and doWatchdog, forceReset and shutdown manage
 * its lifetime.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt);

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public boolean doWatchdog();

	public void forceReset();

	public void shutdown(boolean allowRecordingToContinue);
}
