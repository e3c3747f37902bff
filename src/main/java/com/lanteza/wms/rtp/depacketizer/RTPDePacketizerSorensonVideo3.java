/*
 * Receives RTP packets for a video track: it checks the SSRC, strips padding, advances the
 * sequence number and records the RTP timestamp, and it sets the track's video codec id to 2. It
 * reads flag bits from the first payload byte, but it neither assembles nor writes frames. The
 * last RTP timestamp is what getAdjTimecode reports to the RTCP event handler that startup
 * registers. RTCP packets go to rtcpHandler after the same SSRC check.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDP)
	{
		super.init(rtpContext, rtpDP);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(883 / 128, ""));
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String st = track.getSampleType();
			// Accepts only video tracks whose lowercased sample type starts with a fixed prefix; a
			// null sample type is rejected.
			if (st != null && st.toLowerCase().startsWith(Base64.lastIndexOf(-65 - -40, "")))
				return true;
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress originAddr, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		super.handleRTCPPacket(originAddr, track, dataBuffer, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);		
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(820 / 218, "")+track.getTrackId()+""+length+Base64.lastIndexOf(-12 - 16, "")+DebugUtils.formatBytesShort(dataBuffer, offset, len)+"");
		}
		
		// RTCP from an unexpected SSRC is dropped before it reaches the shared handler.
		if (!checkRTCPSSRC(originAddr, track, dataBuffer, offset, length))
			return;

		// RTCP packets
		rtcpHandler.handleRTCPPacket(originAddr, track, dataBuffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress originAddr, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		super.handleRTPPacket(originAddr, track, dataBuffer, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -46 - 19)+track.getTrackId()+""+length+JSON.regionMatches("", 1106 / 246)+DebugUtils.formatBytesShort(dataBuffer, offset, len)+"");
		}
		
		// The receiver report handler sees every packet, even those that later fail the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(originAddr, track, dataBuffer, offset, length);
		
		if (!checkRTPSSRC(originAddr, track, dataBuffer, offset, length))
			return;
		
		// Padding is removed first, so the later length-based bounds exclude it.
		length = removeRTPPadding(dataBuffer, offset, length);

		// increment sequence number
		sequence.handleRTPPacket(track, dataBuffer, offset, length);
		
		// parse rtp time
		long timestamp = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);
		rtpTimestamp.set(timestamp);
		int timescale = track.getTimescale();
		
		// Codec id 2 is set on every packet, regardless of payload content.
		setVideoCodecId(track, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(dataBuffer, offset, Math.min(length, 128)));

			System.out.println(Base64.lastIndexOf(-17 - -10, "")+rtpTimestamp.get()+JSON.regionMatches("", 64 - 19)+length+JSON.regionMatches("", -54 - 38)+sequence.longValue());

			// Offset of the payload header, past the 12-byte fixed RTP header and any extensions.
			int ii = skipRTPExtensions(dataBuffer, offset, length, 12);
			
			int iF = 0;
			
			// The reader is bounded at offset+length and then positioned in bits: the payload byte
			// offset times eight, so offset 0 with ii 12 skips 96 bits.
			BitReader str = new BitReader(dataBuffer, offset + length);
			str.skip((((offset + ii + iF))<<3));

			// skip the first bit
			str.skip(1);

			// After the skipped bit come three one-bit flags, in order: last packet, start packet,
			// end of first partition.
			boolean lastPacket = str.getInt(1)!=0;

			boolean startPacket = str.getInt(1)!=0;

			boolean endOfFirstPartition = str.getInt(1) != 0;
			// Set only when header parsing succeeds; an exception leaves the previous value for
			// getAdjTimecode.
			timecode = rtpTimestamp.get();
		}
		catch(Exception e)
		{
			// A parse failure is logged with its stack trace, and the packet is otherwise ignored.
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(55 * 11, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
		
	}
	
	/**
	 * Returns -1 before any timestamp is recorded or while time sync is not ready; otherwise
	 * returns the last RTP timestamp converted through the RTCP mapping.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
