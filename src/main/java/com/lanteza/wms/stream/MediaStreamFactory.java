/*
 * Builds a stream from the stream type defined on the parent map's vhost. The base class is
 * instantiated by reflection, given its own map of the type's properties, and initialised with the
 * map and id. If the type names a play class and the stream extends MediaStreamBase, a player is
 * created, bound to the stream and attached. A missing host or type is logged and yields null. A
 * later failure is logged, and a stream that was already created is returned as far as it got.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap parent, int streamId)
	{
		IMediaStream stream = null;
		IVHost vhost = parent.getVHost();
		StreamItem streamDef = null;
		if (vhost != null)
			streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: Stream type not found: " + streamType);
			return stream;
		}
		try
		{
			stream = (IMediaStream)Class.forName(streamDef.getClassBase()).newInstance();
			WMSProperties props = new WMSProperties();
			props.putAll(streamDef.getProperties());
			stream.init(parent, streamId, props);
			String classPlay = streamDef.getClassPlay();
			if (classPlay != null && stream instanceof MediaStreamBase)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(classPlay).newInstance();
				player.init(stream, parent);
				((MediaStreamBase)stream).setPlayer(player);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
		}
		return stream;
	}
}
