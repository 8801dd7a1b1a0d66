/*
 * A stream type that adds nothing to MediaStreamBase's behaviour.
 */
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStreamBase
{
	public MediaStreamDisconnected()
	{
		super();
	}
}
