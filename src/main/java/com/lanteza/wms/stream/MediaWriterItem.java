/*
 * Pairs a file extension with the writer class name that MediaStreamBase instantiates by
 * reflection when recording to that extension.
 */
package com.lanteza.wms.stream;

public class MediaWriterItem
{
	private String extension = null;
	private String baseClass = null;

	public MediaWriterItem(String extension, String baseClass)
	{
		this.extension = extension;
		this.baseClass = baseClass;
	}

	public String getExtension()
	{
		return extension;
	}

	public String getBaseClass()
	{
		return baseClass;
	}
}
