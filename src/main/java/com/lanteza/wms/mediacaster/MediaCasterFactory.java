/*
 * Creates a media caster by reflection from the definition's base class name, then initializes it
 * with the stream item, application and id.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			// The named class needs a public no-argument constructor and must implement
			// IMediaCaster.
			mediaCaster = (IMediaCaster)Class.forName(mediaCasterDef.getBaseClass()).newInstance();
			mediaCaster.init(streamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error("MediaCasterFactory.createMediaCaster[" + mediaCasterDef.getName() + "/" + mediaCasterId + "]: " + e.toString());
		}
		// Null if the class can't be loaded or created; if only init throws, the created instance
		// is still returned.
		return mediaCaster;
	}
}
