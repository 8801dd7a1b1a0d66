/*
 * Creates a media reader for a file extension by instantiating the class name that the reader list
 * gives for it. A null list, an unknown extension or a failed instantiation yields null, the last
 * only after the error is logged. Each successful call returns a new reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.MediaReaderList;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String ext)
	{
		IMediaReader mediaReader = null;
		if (mediaReaders == null)
			return mediaReader;
		String className = mediaReaders.getMediaReaderClass(ext);
		if (className == null)
			return mediaReader;
		try
		{
			mediaReader = (IMediaReader)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + ext + "]: " + className + ": " + e.toString());
		}
		return mediaReader;
	}
}
