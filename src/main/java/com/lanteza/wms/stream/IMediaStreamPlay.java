package com.lanteza.wms.stream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap parent);

	public void reset(boolean doLookup);

	public void resetNoLookup();

	public void interruptPlay();

	public void startPlay();

	public void seek(long location);

	public void pause(int isPause, long location);

	public void pauseRaw(int isPause, long location);
}
