/*
 * Takes a chunk writer through start, add and end calls, or a reset, and reports whether video and
 * audio are packetized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	public void addToChunk(CupertinoPacketHolder holder);
	public void endChunk(long timecode);
	public void resetStream();
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
}
