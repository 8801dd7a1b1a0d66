/*
 * Keeps the media caster stream map given at construction.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreams = null;

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreams)
	{
		this.mediaCasterStreams = mediaCasterStreams;
	}
}
