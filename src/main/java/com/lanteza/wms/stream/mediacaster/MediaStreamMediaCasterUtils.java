/*
 * Resolves a stream name to its play alias through the application instance and falls back to the
 * name itself when none resolves; the instance must be an ApplicationInstance, or the cast throws.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;

public class MediaStreamMediaCasterUtils
{
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		String mediaCasterName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		return mediaCasterName == null ? streamName : mediaCasterName;
	}
}
