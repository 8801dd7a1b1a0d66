/*
 * A live player tied to a MediaCaster definition named by the stream's mediaCasterType property.
 * init looks the definition up in the virtual host's list; startPlay registers the player with the
 * application instance's media caster stream map before the base start runs, and close unregisters
 * it after the base close.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	protected boolean isRegistered = false;

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		WMSProperties props = stream.getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr("mediaCasterType", mediaCasterType);
		IApplicationInstance appInstance = parent.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// If the property is missing, the type stays null, so the definition is null, the error is
		// logged and startPlay skips registration.
		mediaCasterDef = mediaCasterType == null ? null : appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error("MediaStreamMediaCasterPlay.init: Can't find MediaCaster definition: " + mediaCasterType);
	}

	public void startPlay()
	{
		if (mediaCasterDef != null)
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
			synchronized (this)
			{
				isRegistered = true;
			}
		}
		super.startPlay();
	}

	public void close()
	{
		super.close();
		boolean doUnregister = false;
		synchronized (this)
		{
			// The flag is read and cleared under the lock, so a second close does not unregister
			// the player again.
			doUnregister = isRegistered;
			isRegistered = false;
		}
		if (doUnregister)
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
