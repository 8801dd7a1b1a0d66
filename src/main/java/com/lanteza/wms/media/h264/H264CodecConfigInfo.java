/*
 * Mutable result of SPS parsing: profile and level indicators plus the cropped picture width and
 * height in pixels.
 */
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:"+profileIDC+" level:"+levelIDC+" width:"+width+" height:"+height+"}";
	}
}
