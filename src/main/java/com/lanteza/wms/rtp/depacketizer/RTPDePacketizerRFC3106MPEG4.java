/*
 * Rebuilds MPEG-4 video pictures from RTP packets by appending each packet's payload after the RTP
 * header to a picture keyed by RTP timestamp. When the timestamp changes, the held picture is
 * flushed: it is formatted with the codec config and written to the track with a time-synced
 * timecode. The first picture after startup is dropped. Codec config comes from the track if it
 * has config bytes, otherwise from a flushed picture, and it is written to the track once. startup
 * registers an RTCP event handler that calls getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * 
 * MPEG4 Data Depacketizer : RFC3106
 * 
 * 
 */
public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence					sequence = new RTPSequence();
	/**
	 * Collects every packet sharing one RTP timestamp; its frame type stays at the value
	 * createPacket sets.
	 */
	private RTPPacket					currentPacket = null;
	private boolean						waitForFirstEnd = false;
	private long						lastTimecode = -1;
	private RTCPEventHandlerGeneric		timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong				timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the first, possibly partial, picture is discarded.
	 */
	private boolean						resyncNeeded = true;

	/**
	 * Once found it is cached, so rtpTrack.getConfigBytes and extraction are not consulted again.
	 */
	private byte[]						codecConfig = null;
	private boolean						codecConfigPending = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9*53,""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		// Accepts video tracks whose lowercased sample type starts with the given prefix; a null
		// sample type is rejected.
		if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("",-20-36)))
		{
			return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTCPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
		
		if (debugLog)
		{
			int dlen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",78+55)+rtpTrack.getTrackId()+""+packetLen+Base64.lastIndexOf(780/149,"")+DebugUtils.formatBytesShort(packetBuffer,packetOffset,dlen)+"");	
		}
		
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
	}
	
	
	
	/**
	 * Sets the timecode only when it creates a packet, so an existing picture keeps its original
	 * timecode.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
		
		if (debugLog)
		{
			int dlen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",57*23)+rtpTrack.getTrackId()+""+packetLen+Base64.lastIndexOf(1225/237,"")+DebugUtils.formatBytesShort(packetBuffer,packetOffset,dlen)+"");	
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;

        packetLen = removeRTPPadding(packetBuffer, packetOffset, packetLen);
       
        sequence.handleRTPPacket(rtpTrack, packetBuffer, packetOffset, packetLen);

        // RTP timestamp from the packet header
        long dataTimestamp = BufferUtils.byteArrayToLong(packetBuffer, packetOffset + 4, 4);

        // add the rolled over timestamp to our current long timestamp 
        timestamp.set(dataTimestamp);  
        
		int timeBase = rtpTrack.getTimescale();
        
        setVideoCodecId(rtpTrack, 10);

        long timecode = timestamp.get();
        
        // Example: packets stamped 3000, 3000, 6000. The 6000 packet flushes the two-packet
        // picture stamped 3000 and starts a new one.
        if (currentPacket != null && currentPacket.getTimecode() != timecode)
        {
        	if (!resyncNeeded)
        	{
            	long time = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeBase);
            	boolean packetvalid = true;
            	
            	// Track-supplied config bytes take priority, and extraction from the picture is
            	// the fallback.
            	if (codecConfig == null)
            	{
            		if (codecConfig == null)
            			codecConfig = rtpTrack.getConfigBytes();
            		
            		if (codecConfig == null)
            			codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
            		
                	if (codecConfig != null)
                	{
                		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                		if (info != null)
                			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(46+92,"")+info.toString());
                	}	
            	}
            	// codecConfigPending makes this block run at most once per instance.
            	if (codecConfig != null && codecConfigPending)
            	{
            		rtpTrack.setCodecConfig(codecConfig);
            		rtpTrack.getStream().resetSentMetadataFlag();
            		RTPUtils.writeCodecConfig(rtpTrack, 10, time, codecConfig);
            		codecConfigPending = false;
            	}
            	
            	// The picture is written only if a config is present and formatPacket accepts the
            	// picture.
            	packetvalid = MPEG4Utils.formatPacket(currentPacket, codecConfig);
            	
            	if (codecConfig != null && packetvalid)
            	{
            		currentPacket.write(rtpTrack, time);
            	}
        	}
        	
        	// Runs even when nothing was written, so the held picture is always dropped on a
        	// timestamp change.
        	resyncNeeded = false;
        	currentPacket = null;
        }
        // The new picture is opened before its payload is checked, even when time sync is not
        // ready.
        if (currentPacket == null)
        	currentPacket = createPacket(timecode);
        
        try
        {        	
			int headerSize = 12;

			headerSize = skipRTPExtensions(packetBuffer, packetOffset, packetLen, headerSize);
			
			
			// No payload header is parsed: everything after the RTP header and extensions is
			// payload, and a value of zero or less adds nothing.
			int payloadSize = packetLen - (headerSize);
			
			if (currentPacket != null)
			{
				// Before time sync is ready, payloads are not collected and a missing-RTCP warning
				// may be logged.
				boolean timesyncReady = rtcpHandler.isTimeSyncReady(rtpTrack,currentPacket.getTimecode());
				if (!timesyncReady)
        		{
        			if (!timesyncReady)
        				checkRTCPMissingWarning();
        		}
				else
				{
					if (payloadSize > 0)
						currentPacket.addFragment(new PacketFragment(packetBuffer, packetOffset + headerSize, payloadSize));
				}
			}				
			// Recorded for getAdjTimecode; it stays -1 until a packet reaches this point.
			lastTimecode = timestamp.get();
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",71-17), e);	
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}
	
	/**
	 * Converts the last recorded timestamp into the synced timeline, or returns -1 if none is
	 * recorded or time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			long timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
			return timecode;
		}
		
		return -1;
	}
	
}
