/*
 * Turns each RTP packet of an audio track into one audio packet. After the SSRC check, padding
 * removal and sequence update, the payload past the header and extensions is wrapped with trailing
 * filler bytes trimmed, then written with a timecode converted through rtcpHandler. On a normal
 * return, currentPacket and fragmentCount are reset, so each packet is written on its own. Packets
 * that arrive before RTCP time sync is ready are dropped after the missing-RTCP warning check.
 * startup registers this object as the timecode provider whose getAdjTimecode reports the last RTP
 * timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Packet under construction; null between calls unless a previous call threw before the reset.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Makes the sample-rate warning appear at most once per instance.
	 */
	private boolean sampleRateWarningPending = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDP)
	{
		super.init(rtpContext, rtpDP);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(777 / 186, ""));
		}
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String st = track.getSampleType();
			// Accepts only audio tracks whose lowercased sample type starts with a fixed prefix;
			// null is rejected.
			if (st != null && st.toLowerCase().startsWith(Base64.lastIndexOf(45 * 55, "")))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress originAddr, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		super.handleRTCPPacket(originAddr, track, dataBuffer, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);		
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(28 + 59, "")+track.getTrackId()+""+length+Base64.lastIndexOf(23 * 31, "")+DebugUtils.formatBytesShort(dataBuffer, offset, len)+"");
		}
		
		// RTCP from an unexpected SSRC is dropped before it reaches the shared handler.
		if (!checkRTCPSSRC(originAddr, track, dataBuffer, offset, length))
			return;

		// RTCP packets
		rtcpHandler.handleRTCPPacket(originAddr, track, dataBuffer, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress originAddr, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		super.handleRTPPacket(originAddr, track, dataBuffer, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);		
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(277 / 81, "")+track.getTrackId()+""+length+JSON.regionMatches("", 9 * 5)+DebugUtils.formatBytesShort(dataBuffer, offset, len)+"");
		}
		
		// The receiver report handler sees every packet, including those later rejected by the
		// SSRC check.
		receiverReportHandler.handleRTPPacket(originAddr, track, dataBuffer, offset, length);

		if (!checkRTPSSRC(originAddr, track, dataBuffer, offset, length))
			return;
		
		length = removeRTPPadding(dataBuffer, offset, length);
		
		// increment sequence number
		sequence.handleRTPPacket(track, dataBuffer, offset, length);
		
		// parse rtp time
		long timestamp = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);
		rtpTimestamp.set(timestamp);
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();

		// Audio codec 11 is set on every packet, and the same value is stored on the packet below.
		setAudioCodecId(track, 11);
		
		try
		{
			int ii = skipRTPExtensions(dataBuffer, offset, length, 12);
			int iF = 0;
			
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Frame type encodes the channel count as 2 + (channels - 1): mono gives 2, stereo
				// gives 3.
				int fVal = 2+(channels-1);
				// A timescale other than 16000 only logs a warning; the packet is still built and
				// written.
				if(timescale!=16000 && sampleRateWarningPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(55 * 63, ""));
					sampleRateWarningPending=false;
				}
				
				currentPacket.setFrameType(fVal);
				// The packet timecode is the raw extended RTP timestamp; conversion happens at
				// write time.
				currentPacket.setTimecode(rtpTimestamp.get());
			}
			
			// count trailing filler bytes (0xFF, up to a terminating 0x7F) to leave out of the payload
			int sbzLen = 0;	
			// Checks at most the last two bytes, starting from the end. A payload ending 0x7F 0xFF
			// trims 2, one ending 0xFF alone after a 0x10 trims 1, and one whose last byte is 0x10
			// trims 0.
			for(int i=1;i<3;i++)
			{
				if(	dataBuffer[offset+length-i] == -1 || dataBuffer[offset+length-i] == 127)
				{
					sbzLen++;
					if(dataBuffer[offset+length-i] == 127)
						break;
				}
				else
					break;
			}
			
			// The fragment length excludes the header, the extensions and the trimmed filler
			// bytes.
			PacketFragment fragment = new PacketFragment(dataBuffer, offset+ii+iF, length-(ii+iF+sbzLen));
			
			currentPacket.addFragment(fragment);
			
			fragmentCount++;

			// Without time sync the packet is not written, but it is still reset below.
			boolean timesyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!timesyncReady)
			{
				if (!timesyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the current packet's RTP timestamp, which here equals the timecode
				// stored at creation.
				long ts = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				
				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(track, ts);
			}
			
			// Resetting here keeps each RTP packet in its own audio packet.
			currentPacket = null;
			fragmentCount = 0;
			timecode = rtpTimestamp.get();
		}
		catch (Exception e)
		{
			// Logged only at debug level. The reset above is skipped, so a packet created in this
			// call stays and receives the next call's fragment.
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 45 * 21)+e.toString());
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet completes or while time sync is not ready; otherwise
		// returns the last RTP timestamp converted through the RTCP mapping.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
