/*
 * Reassembles video frames from RTP packets and writes each complete frame to the track with a
 * timecode synchronized through RTCP. Each packet's payload starts with a two-byte header that
 * carries start and end flags, a frame type and a codec id. handleRTPPacket appends each payload
 * fragment to one pending RTPPacket and writes that packet when the end flag arrives. After any
 * sequence gap, fragments are dropped until a packet with the start flag arrives. handleRTCPPacket
 * feeds rtcpHandler, whose time sync state gates every write, and startup registers this object as
 * the timecode provider for the RTCP event handler.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence number; compared with lastSequenceNumber to detect lost packets.
	 */
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	/**
	 * Frame being assembled across packets; null between frames and created lazily by
	 * getOrCreatePacket.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * -1 until a packet has been fully processed, so the first packet always counts as following a
	 * gap.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * True while fragments must be dropped because no frame has started since the last gap.
	 */
	private boolean waitingForStart = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDP)
	{
		super.init(rtpContext, rtpDP);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 35 * 53));
		}
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String st = track.getSampleType();
			// Accepts only video tracks whose lowercased sample type starts with a fixed prefix; a
			// null sample type is rejected.
			if (st != null && st.toLowerCase().startsWith(Base64.lastIndexOf(905 / 134, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(39 * 13, "")+track.getTrackId()+""+length+Base64.lastIndexOf(47 * 9, "")+DebugUtils.formatBytesShort(dataBuffer, offset, len)+"");
		}
				
		// RTCP from an unexpected SSRC is dropped before it can affect time sync.
		if (!checkRTCPSSRC(originAddr, track, dataBuffer, offset, length))
			return;
		
		// RTCP packets
		rtcpHandler.handleRTCPPacket(originAddr, track, dataBuffer, offset, length);
	}

	private final void clearCurrentPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Codec, frame type and timecode come from the first accepted fragment of a frame, and later
	 * fragments of the same frame do not change them; codec id 0 maps to packet codec 3, any other
	 * id to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timestamp, int codecId, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codecId == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timestamp);
		}
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress originAddr, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		super.handleRTPPacket(originAddr, track, dataBuffer, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(52 + 109, "")+track.getTrackId()+""+length+Base64.lastIndexOf(-18 - -10, "")+DebugUtils.formatBytesShort(dataBuffer, offset, len)+"");
		}
	
		// The receiver report handler sees every packet, including those rejected by the SSRC
		// check below.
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

		try
		{
			// Offset of the payload header, past the 12-byte fixed RTP header and any extension.
			int ii = skipRTPExtensions(dataBuffer, offset, length, 12);
			
			int iF = 0;
			// First payload-header byte: 0x40 marks a frame's first packet, 0x20 its last, bits
			// 3-4 hold the frame type and bits 1-2 the codec id; for example 0x6A gives first and
			// last set, frame type 1 and codec id 1.
			boolean firstPacket = (dataBuffer[offset+ii+iF] & 0x40) == 0x40;
			boolean lastPacket = (dataBuffer[offset+ii+iF] & 0x20) == 0x20;
			int frameType = (dataBuffer[offset+ii+iF] >> 3) & 0x03;
			int codecId = (dataBuffer[offset+ii+iF] >> 1) & 0x03;
			// The header spans two bytes, but only the first is read.
			iF+=2;

			setVideoCodecId(track, codecId == 0?3:6);
			
			// Local variable that shadows the field; it stays null when the packet is dropped, so
			// the end-flag branch below is skipped.
			RTPPacket currentPacket = null;
			
			// a gap in the sequence numbers means a lost packet: wait for the next frame start
			if (lastSequenceNumber == -1 || (lastSequenceNumber+1) != sequence.longValue())
			{
				waitingForStart = true;
			}
			
			// A start flag ends the wait in the same packet, so a gap followed directly by a frame
			// start loses nothing.
			if (waitingForStart && firstPacket)
			{
				waitingForStart = false;
			}
			
			if (waitingForStart)
			{
				// Discards the partial frame, since a gap leaves it incomplete.
				clearCurrentPacket();
			}
			else
			{
				currentPacket = getOrCreatePacket(rtpTimestamp.get(), codecId, frameType);
				// The fragment excludes the RTP header, the extensions and the two-byte payload
				// header.
				int length1 = length-(ii+iF);
				PacketFragment fragment = new PacketFragment(dataBuffer, offset+ii+iF, length1);
				currentPacket.addFragment(fragment);
			}
			
			// payload header flag indicating last packet of the frame
			if (currentPacket != null && lastPacket)
			{
				// Frames that complete before RTCP time sync is ready are discarded, not queued.
				boolean timesyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!timesyncReady)
				{
					clearCurrentPacket();

					if (!timesyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// The timestamp converted is that of the frame's last packet, not the timecode
					// stored when the frame was created.
					long ts = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
					
					if (debugLog)
						currentPacket.setDebugLog(true);
					
					currentPacket.write(track, ts);
					clearCurrentPacket();
				}
			}
			
			// Updated for dropped packets too, so the next gap check compares against this packet;
			// an exception skips it, and the next packet then counts as following a gap.
			lastSequenceNumber = sequence.longValue();
			timecode = rtpTimestamp.get();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -10 - 36), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		// Lets the RTCP event handler query getAdjTimecode on this instance.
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
		// Returns -1 until a packet has been parsed or while time sync is not ready; otherwise
		// returns the last RTP timestamp converted through the RTCP mapping.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
