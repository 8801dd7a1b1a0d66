/*
 * Forwards audio and video codec ids to FLVUtils for their string forms.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codec)
	{
		return FLVUtils.audioCodecToString(codec);
	}

	public static String videoCodecTypeToString(int codec)
	{
		return FLVUtils.videoCodecToString(codec);
	}
}
