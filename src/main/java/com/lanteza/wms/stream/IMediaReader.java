/*
 * Contract for a source of stored media that a stream plays from. A reader is given its
 * application, stream and file location through init, then opened with a base path and name,
 * positioned by seek, rewind or a saved stream position, and asked to write packets. The write
 * methods share cursor, write-control, results, packet-stats and fast-play arguments and return an
 * int.
 */
package com.lanteza.wms.stream;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

public interface IMediaReader
{
	/**
	 * init receives the base path and name, and open takes them again.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String basePath, String name);

	public boolean open(String basePath, String name);

	public boolean isOpen();

	public void close();

	public PlaylistSeekResult seek(long timecode, int mode);

	public void rewind();

	public void setStreamPosition(IMediaReaderStreamPosition streamPos);

	public IMediaReaderStreamPosition getStreamPosition();

	public long getDuration();

	public long getLength();

	public List<ByteBuffer> getMetadata();

	public String getPath();

	public String getMediaExtension();

	public void startPlayback();

	/**
	 * Two delivery forms: into an OutputStream with separate AMF objects for audio, video and
	 * data, or into a list of AMFPacket; only the stream form takes sendReset.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, FastPlaySettings fastPlaySettings, boolean sendReset);

	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, FastPlaySettings fastPlaySettings);

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, FastPlaySettings fastPlaySettings, boolean sendReset);

	public int sendZeroLengthPacket(int type, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] packetStats, boolean sendReset);
}
