/*
 * Parses an SDP description into an RTPStream with one RTPTrack per m= line. Builds an H.264
 * decoder configuration record from SPS and PPS units, and writes such a configuration as an
 * FLV-style sequence-header packet into a track's media stream. In decodeStreamInfo, lines before
 * the first m= line set session fields, and later attributes go to the most recent track. Tracks
 * are attached to the stream only after every line is read, and extractCodecConfigFromTrackInfo
 * then runs on each track. writeCodecConfig holds the stream's monitor while it writes the packet.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class RTPUtils
{
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String contextStr, String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, contextStr);
		// A contextStr of the form app/instance/stream sets all three names, and with fewer parts
		// none is set. The third part keeps any further slashes; for example, live/inst/a/b gives
		// stream a/b.
		String[] names = contextStr.split("/", 3);
		if (names.length == 3)
		{
			rtpStream.setAppName(names[0]);
			rtpStream.setAppInstanceName(names[1]);
			rtpStream.setStreamName(names[2]);
		}
		List<RTPTrack> tracks = new ArrayList<RTPTrack>();
		RTPTrack track = null;
		// Pairs of SDP line letter and stream-info key, scanned in steps of two for session-level
		// lines.
		String[] sessionKeys = { "v", RTPStream.STREAMINFO_SESSIONPROTOCOLVERSION, "o", RTPStream.STREAMINFO_SESSIONPORIGIN, "s", RTPStream.STREAMINFO_SESSIONNAME, "i", RTPStream.STREAMINFO_SESSIONINFORMATION, "u", RTPStream.STREAMINFO_SESSIONURI, "e", RTPStream.STREAMINFO_SESSIONEMAILADDRESS, "p", RTPStream.STREAMINFO_SESSIONPHONENUMBER, "c", RTPStream.STREAMINFO_SESSIONCONNECTIONDATA, "b", RTPStream.STREAMINFO_SESSIONBANDWIDTH, "t", RTPStream.STREAMINFO_SESSIONTIMING, "r", RTPStream.STREAMINFO_SESSIONREPEATTIMES, "z", RTPStream.STREAMINFO_SESSIONTIMEZONES };
		for (String rawLine : sdp.split("\r?\n"))
		{
			String line = rawLine.trim();
			// Skips lines that are not letter=value, including blank lines.
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			String key = line.substring(0, 1);
			String value = line.substring(2).trim();
			// A bad line, such as a non-numeric port, is logged and skipped without stopping the
			// parse. A track created before the failure stays in the list.
			try
			{
				if (key.equals("m"))
				{
					String[] parts = value.split("\\s+");
					// Track ids count from trackID=1 in m= order, and a later a=control line
					// replaces the id.
					track = new RTPTrack("trackID=" + (tracks.size() + 1));
					tracks.add(track);
					if (parts[0].equalsIgnoreCase("audio"))
						track.setTrackType(IVHost.CONTENTTYPE_AUDIO);
					else if (parts[0].equalsIgnoreCase("video"))
						track.setTrackType(IVHost.CONTENTTYPE_VIDEO);
					else
						track.setTrackType(0);
					// The port is the part before any /count suffix; for example, m=video 5004/2
					// RTP/AVP 96 gives RTP 5004 and RTCP 5005. A port of 0 leaves both ports
					// unset.
					int port = Integer.parseInt(parts[1].split("/")[0]);
					if (port > 0)
					{
						track.setRTPInPortNum(port);
						track.setRTCPInPortNum(port + 1);
					}
					// Only the first payload type is checked. Static payload type 33 is MPEG-2
					// transport, so such a track gets type 0 and sample type MP2T.
					if (parts.length > 3 && parts[3].equals("33"))
					{
						track.setTrackType(0);
						track.setSampleType("MP2T");
					}
				}
				else if (key.equals("a"))
				{
					int cloc = value.indexOf(':');
					String name = cloc >= 0 ? value.substring(0, cloc) : value;
					String attr = cloc >= 0 ? value.substring(cloc + 1).trim() : "";
					// Attributes before any m= line are session attributes, and sdplang is also
					// stored in its own field.
					if (track == null)
					{
						if (name.equals("sdplang"))
							rtpStream.setSDPLang(attr);
						rtpStream.addStreamAttribute(name, attr);
					}
					else if (name.equals("control"))
						track.setTrackId(attr);
					else if (name.equals("rtpmap"))
					{
						// The rtpmap value is "pt codec/clock[/channels]". For example, "96
						// H264/90000" gives sample type H264 and timescale 90000, and "97
						// MPEG4-GENERIC/44100/2" also sets 2 channels.
						String[] codec = attr.substring(attr.indexOf(' ') + 1).trim().split("/");
						track.setSampleType(codec[0]);
						if (codec.length > 1)
							track.setTimescale(Integer.parseInt(codec[1].trim()));
						if (codec.length > 2)
							track.setChannelCount(Integer.parseInt(codec[2].trim()));
						if (codec[0].equalsIgnoreCase("MP2T"))
							track.setTrackType(0);
					}
					else if (name.equals("fmtp"))
					{
						// Text after the payload type is split on ';' and each name=value piece is
						// stored as track info. Pieces with no name before '=' are dropped.
						for (String param : attr.substring(attr.indexOf(' ') + 1).split(";"))
						{
							int eloc = param.indexOf('=');
							if (eloc > 0)
								track.addTrackInfo(param.substring(0, eloc).trim(), param.substring(eloc + 1).trim());
						}
					}
					else if (name.equals("proto") && attr.indexOf("interleaved=") >= 0)
					{
						// The offset 12 skips the text "interleaved=". For example,
						// interleaved=0-1 sets RTP channel 0 and RTCP channel 1, and a single
						// number gives RTCP the next channel. Channel numbers are stored in the
						// port fields.
						String[] channels = attr.substring(attr.indexOf("interleaved=") + 12).split("[-;]");
						track.setInterleaved(true);
						track.setRTPInPortNum(Integer.parseInt(channels[0].trim()));
						track.setRTCPInPortNum(channels.length > 1 ? Integer.parseInt(channels[1].trim()) : track.getRTPInPortNum() + 1);
					}
					else if (name.equals("framesize") || name.equals("x-dimensions"))
					{
						// Splits the text after the first space on '-' or ','; for example, "96
						// 640-480" gives 640 by 480. A missing second number throws, and the line
						// is logged.
						String[] size = attr.substring(attr.indexOf(' ') + 1).trim().split("[-,]");
						track.setSize(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
					}
					else
						track.addTrackInfo(name, attr);
				}
				else if (track == null)
				{
					// Only reached before the first m= line, so media-level c= or b= lines after
					// it are not recorded.
					for (int i = 0; i < sessionKeys.length; i += 2)
					{
						if (sessionKeys[i].equals(key))
							rtpStream.addStreamInfo(sessionKeys[i + 1], value);
					}
					// The o= line is "user sess-id sess-version nettype addrtype address". Fields
					// 1, 2 and 5 give the session id, version and IP. An o= line with fewer than
					// six fields sets none of them, though its raw value is already stored above.
					if (key.equals("o"))
					{
						String[] parts = value.split("\\s+");
						if (parts.length >= 6)
						{
							rtpStream.setStreamSessionId(Long.parseLong(parts[1]));
							rtpStream.setStreamSessionVersion(Long.parseLong(parts[2]));
							rtpStream.setStreamSessionIp(parts[5]);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn("RTPUtils.decodeStreamInfo: " + line + ": " + e.toString());
			}
		}
		// Tracks are attached only now, after every attribute has been applied to them.
		for (RTPTrack curTrack : tracks)
		{
			rtpStream.addTrack(curTrack);
			curTrack.extractCodecConfigFromTrackInfo();
		}
		return rtpStream;
	}

	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppss, byte[] profileLevelId)
	{
		// The size is 6 fixed bytes, 2 for the SPS length, the SPS itself, 1 for the PPS count,
		// then 2 plus the length of each PPS. For example, a 10-byte SPS and one 4-byte PPS give
		// 6+2+10+1+2+4 = 25.
		int size = 6 + 2 + sps.length + 1;
		for (byte[] pps : ppss)
			size += 2 + pps.length;
		byte[] config = new byte[size];
		// Profile, compatibility and level come from profileLevelId when it has at least three
		// bytes. Otherwise they come from SPS bytes 1 to 3, which follow the NAL header byte; the
		// SPS must then be at least four bytes long.
		byte[] profile = profileLevelId != null && profileLevelId.length >= 3 ? profileLevelId : new byte[] { sps[1], sps[2], sps[3] };
		int pos = 0;
		config[pos++] = 1;
		config[pos++] = profile[0];
		config[pos++] = profile[1];
		config[pos++] = profile[2];
		// 0xFF sets the NAL length size to 4 bytes, and 0xE1 declares exactly one SPS.
		config[pos++] = (byte)0xFF;
		config[pos++] = (byte)0xE1;
		config[pos++] = (byte)(sps.length >> 8);
		config[pos++] = (byte)sps.length;
		System.arraycopy(sps, 0, config, pos, sps.length);
		pos += sps.length;
		config[pos++] = (byte)ppss.size();
		for (byte[] pps : ppss)
		{
			config[pos++] = (byte)(pps.length >> 8);
			config[pos++] = (byte)pps.length;
			System.arraycopy(pps, 0, config, pos, pps.length);
			pos += pps.length;
		}
		return config;
	}

	public static void writeCodecConfig(RTPTrack track, long tc, byte[] config)
	{
		// Nothing is written when the track's RTPStream has no IMediaStream or when config is
		// null.
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream == null || config == null)
			return;
		track.getRTPStream().checkSendMetadata(tc);
		synchronized (stream)
		{
			if (track.isVideo())
			{
				// FLV video prefix: 0x17 is a keyframe with codec id 7 (AVC), followed by packet
				// type 0 (sequence header) and a zero composition time.
				byte[] header = { 0x17, 0, 0, 0, 0 };
				// The declared size equals the bytes appended by the two addVideoData calls below.
				stream.setVideoSize(header.length + config.length);
				stream.setVideoTC(tc);
				stream.startVideoPacket();
				stream.addVideoData(header, 0, header.length);
				stream.addVideoData(config, 0, config.length);
			}
			else if (track.isAudio())
			{
				// FLV audio prefix: 0xAF marks AAC with the 44 kHz, 16-bit and stereo flags,
				// followed by packet type 0 for the codec configuration. Tracks that are neither
				// video nor audio get nothing.
				byte[] header = { (byte)0xAF, 0 };
				stream.setAudioSize(header.length + config.length);
				stream.setAudioTC(tc);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(config, 0, config.length);
			}
		}
	}
}
