/*
 * Callback interface for HLS VOD handling. Four stage calls (onCreate, onInit, onOpen, onIndex)
 * share one parameter list: the index, the streamer application context, the HTTP session, and the
 * request's url, stream name and extension. A start/end pair brackets the filling of each chunk,
 * and onDestroy gets only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The parameter named session is the cupertino index, not the HTTP session; the HTTP session
	 * arrives as httpSession.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension);

	public void onInit(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension);

	public void onOpen(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension);

	public void onIndex(IHTTPStreamerCupertinoIndex session, IHTTPStreamerApplicationContext appContextStreamer, IHTTPStreamerSession httpSession, String url, String streamName, String extension);

	/**
	 * Start and end receive the same index item, chunk and isVideo flag, so an implementer can
	 * pair them up per chunk and per track.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex session, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideo);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex session, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVideo);

	public void onDestroy(IHTTPStreamerCupertinoIndex session);
}
