/*
 * Holds two timecode values set through setters; this class has no getters and never reads them.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private long startTC = 0;
	private long startTCOffset = 0;

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
