/*
 * Serves one session's HLS requests. service() routes each file name by its extension, taking
 * chunks, keys and playlist text from whichever cupertino packetizer the application's list yields
 * for this stream. Playlist text goes through fillPlaylist, which puts in the request's host, the
 * application, the instance, the stream name and the session's query string. create() and
 * destroy() only report the session to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.io.IOException;
import java.io.OutputStream;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * An HLS client of one live stream. It answers the stream's playlist.m3u8 (a variant playlist when the context
 * asks for one or the packetizer makes an audio-only rendition, else the chunk list), chunklist.m3u8, the media_N
 * chunks and key.m3u8key from the stream's cupertino packetizer, with the placeholders the packetizer leaves in its
 * playlists filled in. A stream with no cupertino packetizer, or one with no finished chunk yet, gets 404.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Its substring(1) drops the leading '&', so "audioOnly=true" is found anywhere in a request's
	 * query.
	 */
	public static final String AUDIOONLYQUERYSTR = "&audioOnly=true";

	private HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
	/**
	 * Appended to every URL written into a playlist, so follow-up requests carry the session's
	 * query.
	 */
	private String queryStr = null;

	public HTTPStreamerSessionCupertino(String sessionId, HTTPStreamerApplicationContextCupertinoStreamer appContext, String streamName, String queryStr)
	{
		super(sessionId, appContext.getAppInstance(), streamName);
		this.appContext = appContext;
		this.queryStr = queryStr;
	}

	public void create()
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate(this);
	}

	public void destroy()
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy(this);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * The stream's packetizer: the first name in the application's live packetizer list whose packetizer for this
	 * stream exists and is a cupertino packetizer. Creating packetizers is left to the published stream.
	 */
	public LiveStreamPacketizerCupertino getPacketizer()
	{
		String packetizerList = appInstance.getLiveStreamPacketizerList();
		if (packetizerList == null)
			return null;
		for (String packetizerName : packetizerList.split(","))
		{
			// Names are trimmed, so "a, b" also works, and the first cupertino match wins.
			ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName.trim(), false);
			if (packetizer instanceof LiveStreamPacketizerCupertino)
				return (LiveStreamPacketizerCupertino) packetizer;
		}
		return null;
	}

	public void service(String fileName, IHTTPRequest req, IHTTPResponse resp)
	{
		// Called for every request, including those that end in 404.
		touch();
		LiveStreamPacketizerCupertino packetizer = getPacketizer();
		// For example, "x=1&audioOnly=true" selects the audio chunk list and audio chunks.
		boolean audioOnly = req.getQueryString() != null && req.getQueryString().indexOf(AUDIOONLYQUERYSTR.substring(1)) >= 0;
		try
		{
			// Any name that ends in neither .m3u8key nor .m3u8 is looked up as a chunk.
			if (packetizer == null)
				resp.setResponseCode(404);
			else if (fileName.endsWith(".m3u8key"))
				serviceKey(packetizer, req, resp);
			else if (fileName.endsWith(".m3u8"))
			{
				// Only playlist.m3u8 without audioOnly can become the variant playlist.
				// chunklist.m3u8, and any audioOnly request, get the chunk list.
				if (fileName.equals("playlist.m3u8") && !audioOnly && (appContext.isAutoCreateMultibitratePlaylist() || packetizer.isAudioOnlyRendition()))
					writeText(resp, fillPlaylist(variantPlaylist(packetizer), "", req));
				else if (audioOnly ? packetizer.isEmptyAudioPlaylist() : packetizer.isEmptyPlaylist())
					resp.setResponseCode(404);
				else
					writeText(resp, fillPlaylist(audioOnly ? packetizer.getPlaylistAudioStr() : packetizer.getPlaylistStr(), audioOnly ? AUDIOONLYQUERYSTR : "", req));
			}
			else
				serviceChunk(audioOnly ? packetizer.getChunkAudioByFilename(fileName) : packetizer.getChunkByFilename(fileName), resp);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).error("HTTPStreamerSessionCupertino.service[" + streamName + "/" + fileName + "]: " + e.toString());
			resp.setResponseCode(500);
		}
	}

	private void serviceKey(LiveStreamPacketizerCupertino packetizer, IHTTPRequest req, IHTTPResponse resp) throws IOException
	{
		// A null key means the packetizer has none to give, so the request gets 404.
		byte[] keyBytes = packetizer.getEncryptionKeyBytes();
		if (keyBytes == null)
		{
			resp.setResponseCode(404);
			return;
		}
		resp.setResponseCode(200);
		// The module hook runs after the code is set to 200 and before the headers and key bytes
		// are written.
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest(this, req, resp);
		resp.setHeader("Content-Type", "binary/octet-stream");
		resp.setHeader("Cache-Control", "no-cache");
		resp.getOutputStream().write(keyBytes);
	}

	private void serviceChunk(LiveStreamPacketizerCupertinoChunk chunk, IHTTPResponse resp) throws IOException
	{
		if (chunk == null)
		{
			resp.setResponseCode(404);
			return;
		}
		// MPEG-TS unless the chunk's mode is AAC or MP3.
		String contentType = "video/MP2T";
		if (chunk.getStreamMode() == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			contentType = "audio/aac";
		else if (chunk.getStreamMode() == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			contentType = "audio/mpeg";
		resp.setResponseCode(200);
		resp.setHeader("Content-Type", contentType);
		// Cacheable chunks get no Cache-Control header.
		if (!chunk.isCacheable())
			resp.setHeader("Cache-Control", "no-cache");
		OutputStream out = resp.getOutputStream();
		// Blocks are written in list order, each as the offset/len slice of its buffer.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
	}

	/**
	 * The variant playlist: the main rendition, then the audio-only one when the packetizer makes it, each with
	 * the bandwidth the context's settings give.
	 */
	private String variantPlaylist(LiveStreamPacketizerCupertino packetizer)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(LiveStreamPacketizerCupertinoUtils.PLAYLISTSTARTSTR + LiveStreamPacketizerCupertinoUtils.CRLF_STR);
		int audioBitrate = bitrate(appContext.isUseCalculatedAudioBitrate(), packetizer.getCalculatedAudioBitrate(), appContext.getMaxCalulatedAudioBitrate(), appContext.getDefaultAudioBitrate());
		// The main rendition carries video and audio, so its default is the sum of both. With
		// defaults of 500000 and 64000 it is 564000.
		int bitrate = bitrate(appContext.isUseCalculatedVideoBitrate(), packetizer.getCalculatedBitrate(), appContext.getMaxCalulatedVideoBitrate(), appContext.getDefaultVideoBitrate() + appContext.getDefaultAudioBitrate());
		buf.append(LiveStreamPacketizerCupertinoUtils.PLAYLISTSTREAMINF + ":PROGRAM-ID=1,BANDWIDTH=" + bitrate + LiveStreamPacketizerCupertinoUtils.CRLF_STR);
		// The placeholder is replaced later, in fillPlaylist, with the session's query string.
		buf.append("chunklist.m3u8?" + LiveStreamPacketizerCupertinoUtils.QUERYSTRPLACHOLDER + LiveStreamPacketizerCupertinoUtils.CRLF_STR);
		if (packetizer.isAudioOnlyRendition())
		{
			buf.append(LiveStreamPacketizerCupertinoUtils.PLAYLISTSTREAMINF + ":PROGRAM-ID=1,BANDWIDTH=" + audioBitrate + LiveStreamPacketizerCupertinoUtils.CRLF_STR);
			// This placeholder becomes queryStr plus "&audioOnly=true", so the player's follow-up
			// requests select audio.
			buf.append("chunklist.m3u8?" + LiveStreamPacketizerCupertinoUtils.QUERYSTRAUDIOONLYPLACHOLDER + LiveStreamPacketizerCupertinoUtils.CRLF_STR);
		}
		return buf.toString();
	}

	/**
	 * The calculated rate (-1 until the packetizer has one) scaled by the adjustment factor and capped by the
	 * maximum when that is set, else the default.
	 */
	private int bitrate(boolean useCalculated, long calculated, int maxCalculated, int defaultBitrate)
	{
		if (!useCalculated || calculated < 0)
			return defaultBitrate;
		// The factor is a percentage. For example, 400000 at 125 gives 500000, and a maximum of
		// 450000 then caps it. The product is taken as a long before dividing.
		long rate = calculated * appContext.getBitrateAdjustmentFactor() / 100;
		if (maxCalculated > 0 && rate > maxCalculated)
			rate = maxCalculated;
		return (int) rate;
	}

	private String fillPlaylist(String playlist, String audioOnlyStr, IHTTPRequest req)
	{
		String domain = appContext.getPlaylistHostOverride();
		if (domain == null)
			domain = "http://" + req.getHeader("Host");
		playlist = playlist.replace(LiveStreamPacketizerCupertinoUtils.QUERYSTRAUDIOONLYPLACHOLDER, queryStr + AUDIOONLYQUERYSTR);
		// In an audioOnly chunk list, audioOnlyStr adds "&audioOnly=true" to each chunk URL, so
		// chunk requests return to the audio chunks.
		playlist = playlist.replace(LiveStreamPacketizerCupertinoUtils.QUERYSTRPLACHOLDER, queryStr + audioOnlyStr);
		playlist = playlist.replace(LiveStreamPacketizerCupertinoUtils.DOMAINPLACHOLDER, domain);
		playlist = playlist.replace(LiveStreamPacketizerCupertinoUtils.APPLICATIONPLACHOLDER, appInstance.getApplication().getName());
		playlist = playlist.replace(LiveStreamPacketizerCupertinoUtils.APPINSTANCEPLACHOLDER, appInstance.getName());
		return playlist.replace(LiveStreamPacketizerCupertinoUtils.STREAMPLACHOLDER, streamName);
	}

	private void writeText(IHTTPResponse resp, String text) throws IOException
	{
		resp.setResponseCode(200);
		resp.setHeader("Content-Type", "application/vnd.apple.mpegurl");
		resp.setHeader("Cache-Control", "no-cache");
		// The body is the UTF-8 bytes of the playlist text, written after the code and headers are
		// set.
		resp.getOutputStream().write(text.getBytes("UTF-8"));
	}
}
