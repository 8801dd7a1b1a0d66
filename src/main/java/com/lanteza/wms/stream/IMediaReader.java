package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String basePath, String name);

	public long getDuration();

	public long getLength();

	public void close();
}
