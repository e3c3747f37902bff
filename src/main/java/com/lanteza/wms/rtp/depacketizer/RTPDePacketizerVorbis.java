/*
 * Rebuilds audio frames from incoming RTP packets and hands them on through sendPacket.
 * handleRTPPacket reads each packet's timestamp and sequence, skips the 12-byte header, any
 * extensions and one payload header byte, and appends the rest as a fragment to a pending packet
 * that is sent when the marker bit is set. A sequence gap drops the partial frame and discards
 * packets until the next marker, while late or duplicate packets are dropped. The last accepted
 * RTP timestamp is kept in syncTimestamp, which getAdjTimecode converts through the RTCP handler
 * once startup has registered this object as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
    public static final int FLAGS_ISLAST = 0x40;
    public static final int FLAGS_ISKEY = 0x01;
    	
	/**
	 * Tracks the RTP sequence number of the current packet; lastSequence is compared with its
	 * longValue() to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled from fragments; null between frames and discarded whenever continuity
	 * is lost.
	 */
	private RTPPacket pendingPacket = null;
	
	private byte[] codecHeader=null;
	private byte[] setupHeader=null;

	private Object lock = new Object();
	
	/**
	 * Last accepted RTP timestamp, or -1 until one is accepted; getAdjTimecode returns -1 while it
	 * is unset.
	 */
	private long syncTimestamp = -1; 
	private long lastSequence = -1; 
	/**
	 * While true, packets are discarded until one with the marker bit arrives, so output resumes
	 * on a frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean isActive = false;
	
	private int fragmentCount = 0;
	private byte[] buffer = null; 
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Receives the 32-bit RTP timestamp field of each packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32); 
	
	private boolean initialized = false; 
    private long lastTimecode = -1; 
    private long baseTimecode = -1; 
    private RTPPacket lastPacket = null; 
    /**
     * Counts consecutive out-of-order packets and is reset by the next in-order one; above 30,
     * even a late packet forces a resync.
     */
    private int outOfOrderCount = 0;
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) 
	{
        super.init(rtpContext, dePacketizerItem);
        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(66+4, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf(108-5, "")))
			return true;
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuf, int offset, int packetLen)
	{
		super.handleRTCPPacket(sender, track, packetBuf, offset, packetLen);
		
		if (debugLog)
		{
			int maxBytes = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(
					JSON.regionMatches("", 357) + track.getTrackId() + "" +
					packetLen + JSON.regionMatches("", 667) +
					DebugUtils.formatBytesShort(packetBuf, offset, maxBytes) + ""
			);
		}
		
		// drop packets with an invalid SSRC
		if (!checkRTCPSSRC(sender, track, packetBuf, offset, packetLen))
			return;
		
        rtcpHandler.handleRTCPPacket(sender, track, packetBuf, offset, packetLen);
	}

	/**
	 * Creates the pending packet only if none exists, so a multi-fragment frame keeps the timecode
	 * of its first fragment.
	 */
	private final void startPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed text when track is null, followed by
	 * the current local time.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String result = "";
		Date dateNow = new Date();   
		FastDateFormat dateFormatter = FastDateFormat.getInstance(Base64.lastIndexOf(20-14, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
	    result 	= track == null ? Base64.lastIndexOf(14-18, "") : track.getStream().getStreamName();
	    result += Base64.lastIndexOf(932 / 219, "");
	    result += dateFormatter.format(dateNow);
	    result += Base64.lastIndexOf(-3 + 82, "");
	    
	    return result;
	}

	@Override
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuf, int offset, int arrivalLength)
	{		
		super.handleRTPPacket(sender, track, packetBuf, offset, arrivalLength);
		
		if (debugLog)
		{
			int maxBytes = Math.min(arrivalLength, 16);
			WMSLoggerFactory.getLogger(null).debug(
					Base64.lastIndexOf(47+78, "") + track.getTrackId() + "" +
					arrivalLength + Base64.lastIndexOf(-30-(-26), "") +
					DebugUtils.formatBytesShort(packetBuf, offset, maxBytes) + ""
			);
		}
				
		receiverReportHandler.handleRTPPacket(sender, track, packetBuf, offset, arrivalLength);
		
		// drop packets with an invalid SSRC
		if (!checkRTPSSRC(sender, track, packetBuf, offset, arrivalLength))
			return;
		
		int packetLength = removeRTPPadding(packetBuf, offset, arrivalLength);
		
		sequence.handleRTPPacket(track, packetBuf, offset, packetLength);
		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(packetBuf, offset+4, 4);
		timestamp.set(rtpTimecode);
		
		setVideoCodecId(track, 8);
		
		try
		{			
			// 12 is the fixed RTP header length, so payloadOffset is relative to offset.
			int payloadOffset = skipRTPExtensions(packetBuf, offset, packetLength, 12);

			// The marker bit is the top bit of the second header byte and marks the packet that
			// ends a frame.
			int markerBit = (packetBuf[offset+1] >> 7) & 0x1;
			boolean marker = (markerBit == 1);
			
			if (waitForFirstEnd)
			{
				if (marker)
				{
					// The end of the skipped frame becomes the new reference, so the next packet
					// (lastSequence + 1) counts as in order.
					syncTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					
					waitForFirstEnd = false;
				}
				
				frameCount++;
				pendingPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(57*35, "") + frameCount);
			}
			else
			{
				long sequenceNum = sequence.longValue();
				// Example: lastSequence 100 and packet 103 give a gap; 103 is ahead, so the stream
				// resyncs and lastSequence becomes 103, while packet 99 is dropped and
				// lastSequence stays 100.
				if (lastSequence != -1 && lastSequence + 1 != sequenceNum)
				{
					outOfOrderCount++;
					
					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(71-58, "")+sequenceNum+JSON.regionMatches("", 886/139)+lastSequence+Base64.lastIndexOf(-22-17, "")+outOfOrderCount);
					}
					else
					{
						// late or duplicate packet: drop it
						if (sequenceNum <= lastSequence)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(78-22, "")+sequenceNum+JSON.regionMatches("", 48-25)+lastSequence+JSON.regionMatches("", 36-22)+outOfOrderCount);
							return;
						}
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 107-17)+sequenceNum+Base64.lastIndexOf(113-61, "")+lastSequence+Base64.lastIndexOf(38-(-42), "")+outOfOrderCount);
					}
					
					if (waitForFirstEnd)
					{
						pendingPacket = null;
						// Records the gap packet's sequence so the next expected sequence follows
						// it.
						lastSequence = sequence.longValue();
						return;
					}
				}
				
				syncTimestamp = timestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
	
				// A packet holding only the header and the payload header byte adds no fragment
				// and is not sent, even with the marker set.
				if (payloadOffset < packetLength)
				{
					// payload header byte, not inspected
					byte info = packetBuf[offset + payloadOffset];
	
					payloadOffset++;
					if (payloadOffset < packetLength)
					{
						startPacket(timestamp.get());
						
						// The fragment records a region of packetBuf.
						PacketFragment fragment = new PacketFragment(packetBuf, offset + payloadOffset, packetLength - payloadOffset);
						pendingPacket.addFragment(fragment);
	
						if (marker)
						{
							if (pendingPacket != null)
							{
								sendPacket(track, pendingPacket, false);
							}
							pendingPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(39*23, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		// register as timecode provider for RTCP events
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// No timecode is available until a packet has been accepted and the RTCP handler reports
		// time sync ready for that timestamp.
		if (syncTimestamp == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return -1;
		
		long timecode = rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
		return timecode;
	}
}
