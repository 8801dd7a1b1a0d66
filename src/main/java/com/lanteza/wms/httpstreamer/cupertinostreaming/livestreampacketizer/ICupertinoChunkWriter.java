package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public abstract interface ICupertinoChunkWriter
{
	public void startChunk(int chunkid, int mode, int video, long start);
	public void addToChunk(CupertinoPacketHolder holder);
	public void endChunk(long end);
	public void resetStream();
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
}
