package com.lanteza.wms.stream.file;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The player of a file (VOD) stream: the stream's play(...) calls build its playlist, and a send
 * thread, started with the first play, calls PlaylistPlayer.play every few milliseconds and writes
 * what it returns on the client's session. A round runs under the stream's lock and then the
 * client's response queue's lock, the order the request side takes them in, so the chunk stream
 * headers are written in the order they are sent.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay, Runnable
{
	private static final int SENDINTERVAL = 10;

	private IMediaStream stream = null;
	private Playlist playlist = new Playlist();
	private PlaylistPlayer playlistPlayer = null;
	private long[] packetStats = new long[6];
	private Thread sendThread = null;
	private boolean isOpen = true;

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		this.stream = stream;
		this.playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public IMediaStream getParent()
	{
		return stream;
	}

	public boolean isThrottled()
	{
		return true;
	}

	/** A play(name, start, len, reset) of the stream: reset 1 or 3 starts a new playlist, 0 or 2 adds to it. */
	public void addToPlaylist(String name, String ext, String queryStr, double start, double len, int reset)
	{
		if (reset == 1 || reset == 3)
			playlist.clear();
		playlist.add(new PlaylistNode(name, ext, queryStr, start, len, reset));
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		playlistPlayer.switchName(name, oldName, ext, queryStr, start, len, reset);
	}

	public void reset(boolean doLookup)
	{
		playlistPlayer.reset(doLookup);
	}

	public void resetNoLookup()
	{
		playlistPlayer.reset(false);
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	public synchronized void startPlay()
	{
		stream.setIsPlaying(true);
		playlistPlayer.startPlay();
		if (sendThread == null && isOpen)
		{
			sendThread = new Thread(this, "MediaStreamFilePlay-" + stream.getSrc());
			sendThread.setDaemon(true);
			sendThread.start();
		}
	}

	public void seek(long location)
	{
		playlistPlayer.seek(location);
	}

	public void pause(int isPause, long location)
	{
		playlistPlayer.pause(isPause, location);
	}

	public void pauseRaw(int isPause, long location)
	{
		playlistPlayer.pauseRaw(isPause, location);
	}

	public synchronized void shutdown()
	{
		isOpen = false;
		playlistPlayer.shutdown();
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!isOpen)
					break;
			}
			Client client = (Client)stream.getClient();
			if (client == null || !client.isConnected())
				break;
			try
			{
				synchronized (stream)
				{
					synchronized (client.getRespFunctions())
					{
						IoSession session = client.getIoSession();
						RtmpResponseMessage message = new RtmpResponseMessage();
						int size = playlistPlayer.play(stream, message.getOutputStream(), stream.getRespAMFAudioObj(), stream.getRespAMFDataObj(), stream.getRespAMFDataObj(), packetStats);
						if (size > 0 && session != null && !session.isClosing())
							client.getWriteListener().write(session, message, size);
					}
				}
				Thread.sleep(SENDINTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error("MediaStreamFilePlay.run[" + stream.getName() + "]: " + e.toString());
			}
		}
		synchronized (this)
		{
			sendThread = null;
		}
	}
}
