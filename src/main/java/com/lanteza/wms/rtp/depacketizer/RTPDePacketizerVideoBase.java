/*
 * Shared base for video de-packetizers. It merges configured properties, filters packets against a
 * locked SSRC and sender address, skips RTP header extensions, and forwards assembled RTPPacket
 * objects to the stream. sendPacket drops packets until the RTCP handler reports time sync ready,
 * unless forced. It then converts the RTP timecode using the track's timescale and writes codec
 * configuration once, before the first packet that goes out. When the track has no configuration,
 * it is derived from the packet's parameter sets. The lock fields and the codecConfigSent flag are
 * held per instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

public abstract class RTPDePacketizerVideoBase implements IRTPDePacketizer
{
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem dePacketizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean debugLog = false;
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	/**
	 * -1 means no SSRC is locked yet; the first SSRC checked becomes the lock.
	 */
	private long lockedSSRC = -1;
	private String lockedIpAddr = null;
	/**
	 * Set once configuration has been written, so each instance writes it at most once.
	 */
	private boolean codecConfigSent = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.dePacketizerItem = dePacketizerItem;
		if (dePacketizerItem != null)
		{
			// Item properties only fill keys that are not already present, so values given earlier
			// through setProperties take precedence.
			for (Map.Entry<String, Object> entry : dePacketizerItem.getProperties().entrySet())
			{
				if (!properties.containsKey(entry.getKey()))
					properties.put(entry.getKey(), entry.getValue());
			}
		}
		// Read after the merge, so a configured debugLog property takes effect.
		debugLog = properties.getPropertyBoolean("debugLog", debugLog);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map instead of replacing it; keys from the argument overwrite
		// earlier ones.
		this.properties.putAll(properties);
	}

	/**
	 * Each check runs only when the stream enables it. With SSRC checking, the first SSRC seen is
	 * kept, and any later packet with a different SSRC is rejected. The sender's host address is
	 * handled the same way, but only for InetSocketAddress senders. The SSRC lock is taken before
	 * the address is compared, so a first packet rejected by the address check still sets the SSRC
	 * lock.
	 */
	private boolean checkSource(SocketAddress fromAddress, RTPTrack track, long ssrc)
	{
		RTPStream rtpStream = track.getRTPStream();
		if (rtpStream.isCheckSSRC())
		{
			if (lockedSSRC == -1)
				lockedSSRC = ssrc;
			else if (lockedSSRC != ssrc)
				return false;
		}
		if (rtpStream.isCheckIpAddr() && fromAddress instanceof InetSocketAddress)
		{
			String ipAddr = ((InetSocketAddress)fromAddress).getAddress().getHostAddress();
			if (lockedIpAddr == null)
				lockedIpAddr = ipAddr;
			else if (!lockedIpAddr.equals(ipAddr))
				return false;
		}
		return true;
	}

	protected boolean checkRTPSSRC(SocketAddress fromAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		// A fixed RTP header is 12 bytes long with the SSRC at bytes 8 to 11; shorter packets are
		// rejected.
		if (len < 12)
			return false;
		return checkSource(fromAddress, track, BufferUtils.byteArrayToLong(packet, offset + 8, 4));
	}

	protected boolean checkRTCPSSRC(SocketAddress fromAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		// In RTCP the sender SSRC follows the 4-byte common header at bytes 4 to 7; packets under
		// 8 bytes are rejected.
		if (len < 8)
			return false;
		return checkSource(fromAddress, track, BufferUtils.byteArrayToLong(packet, offset + 4, 4));
	}

	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		// This is a no-op while the track's stream has no media stream attached.
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream != null)
			stream.setPublishVideoCodecId(codecId);
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream != null)
			stream.setPublishAudioCodecId(codecId);
	}

	/**
	 * Returns the payload start relative to offset. It adds the fixed header, 4 bytes per CSRC
	 * counted by the low nibble of the first byte, and, when bit 0x10 is set, the 4-byte extension
	 * header plus its length field in 32-bit words. Example: fixedHeaderLen 12 and first byte 0x92
	 * give 12 + 8 = 20, and an extension length of 3 brings it to 20 + 4 + 12 = 36. The result is
	 * not bounded by len.
	 */
	protected int skipRTPExtensions(byte[] packet, int offset, int len, int fixedHeaderLen)
	{
		int pos = fixedHeaderLen + 4 * (packet[offset] & 0x0F);
		// The extension length is read only when its 4-byte header fits within len; otherwise the
		// extension bit is ignored.
		if ((packet[offset] & 0x10) != 0 && pos + 4 <= len)
			pos += 4 + 4 * BufferUtils.byteArrayToInt(packet, offset + pos + 2, 2);
		return pos;
	}

	protected void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		// A logging SDES listener is registered only when the stream asks for SDES events. It goes
		// to the handler passed in, which need not be this instance's rtcpHandler.
		if (!track.getRTPStream().isSendSDESEvents())
			return;
		RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();
		eventHandler.setTimecodeProvider(timecodeProvider);
		rtcpHandler.addEventListener(eventHandler);
	}

	/**
	 * Overridable hooks; by default both read the track's own stored configuration.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return track.isCodecConfig();
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
	{
		long rtpTimecode = packet.getTimecode();
		// Without force, packets are dropped until the RTCP handler reports that time sync is
		// ready for this timecode.
		if (!rtcpHandler.isTimeSyncReady(track, rtpTimecode) && !force)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(RTPDePacketizerVideoBase.class).debug("RTPDePacketizerVideoBase.sendPacket["+track.getTrackId()+"]: time sync not ready, dropped tc:"+rtpTimecode);
			return;
		}
		long timecode = rtcpHandler.convertTimeSyncTimecode(rtpTimecode, track.getTimescale());
		// Until configuration has been sent, every packet retries this block; once it has been
		// sent, the block is skipped.
		if (!codecConfigSent)
		{
			// Configuration is derived only from a codec 7 video packet whose NAL units hold a
			// type 7 unit and at least one type 8 unit. Bytes 1 to 3 of that sps are passed as the
			// third argument.
			if (!isCodecConfig(track) && packet.getType() == IVHost.CONTENTTYPE_VIDEO && packet.getCodec() == 7)
			{
				RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(track);
				if (info != null)
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(info.sps, info.ppss, Arrays.copyOfRange(info.sps, 1, 4)));
			}
			if (isCodecConfig(track))
			{
				// Configuration is written with the same converted timecode as the packet that
				// follows, and ahead of it.
				RTPUtils.writeCodecConfig(track, timecode, getCodecConfig(track));
				codecConfigSent = true;
			}
		}
		packet.write(track, timecode);
	}
}
