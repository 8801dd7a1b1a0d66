/*
 * Live play handler for an edge stream that ties each player to a MediaCaster definition. init
 * reads the caster type from the parent's properties, defaulting to "httprepeater". It then looks
 * up that type's definition on the virtual host and takes the application's MediaCaster stream
 * map. startPlay registers this player with that map before normal live play begins, and close
 * unregisters it after the live play is closed. init must run before startPlay or close, since
 * both use the map and definition it sets.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = "httprepeater";
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);

		WMSProperties props = this.getParent().getProperties();
		if(props != null)
			mediaCasterType = props.getPropertyStr("mediaCasterType", mediaCasterType);

		IApplicationInstance appInstance = parent.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged; init still completes, and startPlay and close later
		// pass that null definition to the stream map.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error("MediaStreamHTTPStreamerRepeaterPlay.init: Can't find MediaCaster definition: " + mediaCasterType);
		}
	}
		
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info("MediaStreamHTTPStreamerRepeaterPlay: startPlay");
		mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info("MediaStreamHTTPStreamerRepeaterPlay: close");
		super.close();
		mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
